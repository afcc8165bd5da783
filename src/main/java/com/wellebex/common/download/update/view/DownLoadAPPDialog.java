/*
 * Shows a download progress dialog that cannot be cancelled, exposes its progress bar and text as
 * public fields, and on creation passes itself to a new Download and starts it.
 */
package com.wellebex.common.download.update.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.htprfund.R;
import com.wellebex.common.download.update.config.DownloadKey;
import com.wellebex.common.download.update.module.Download;

public class DownLoadAPPDialog extends Activity {
	/**
	 * 进度条和下载的百分比
	 */
	public ProgressBar mProgressBar;
	public TextView progressText;
	private Context mContext = DownloadKey.FROMACTIVITY ;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_h5dialog);
		/** 点击dialog边缘dialog不能取消 */
		setFinishOnTouchOutside(false);
		mProgressBar = findViewById(R.id.progressBar);
		progressText = findViewById(R.id.progressText);
		new Download(this).start();
	}

	@Override
	public void onBackPressed(){}
}
