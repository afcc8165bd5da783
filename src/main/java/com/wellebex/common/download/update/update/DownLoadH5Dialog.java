/*
 * Hosts the H5 download progress views and, as soon as it is created, hands the update to
 * UpdateAndCheckService.loadUpdateFile with the CRC32 from DownloadKey and an UpdateH5Listener
 * tied to this activity.
 */
package com.wellebex.common.download.update.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.htprfund.R;
import com.wellebex.common.download.update.config.DownloadKey;
import com.wellebex.common.util.GeneralUtil;

public class DownLoadH5Dialog extends Activity {
	public ProgressBar mProgressBar;
	public TextView progressText;
	/**
	 * Taken from a static field in DownloadKey when the instance is constructed.
	 */
	private Context mContext = DownloadKey.FROMACTIVITY;
	private String TAG = " DownLoadH5Dialog";
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_h5dialog);
		setFinishOnTouchOutside(false);

		preferences = getSharedPreferences("Version", MODE_PRIVATE);
		mProgressBar = findViewById(R.id.progressBar);
		progressText = findViewById(R.id.progressText);
		updateH5File(DownloadKey.androidUpdateH5PackageCrc32,preferences);
	}

	/**
	 * 升级H5文件
	 */
	private void updateH5File(String crc32,SharedPreferences preferences){
		UpdateAndCheckService updateAndCheckService = new UpdateAndCheckService(DownLoadH5Dialog.this,"hybrid/www",false);
		try {
			UpdateH5Listener uh = new UpdateH5Listener(crc32,preferences,DownLoadH5Dialog.this);
			updateAndCheckService.loadUpdateFile(DownloadKey.h5Url,null,crc32,uh);
		} catch (Exception e) {
			// Logging only happens when GeneralUtil.isPrintLog allows it.
			if(GeneralUtil.isPrintLog(DownLoadH5Dialog.this)){
				Log.e(TAG, "", e);
			}
			// Any failure while starting the update closes the dialog.
			finish();
		}
	}

	@Override
	public void onBackPressed(){}

}
