/*
 * Shows a progress dialog that cannot be cancelled while an H5 package downloads in
 * DownloadH5Service, then unpacks it. On creation it binds the service and, once connected, starts
 * a fresh download or resumes from the partial file's length, chosen by the "downloadstate" extra.
 * Progress comes in over local "REFRESH_PROGRESS" broadcasts to a receiver that is given the
 * handler, where msg.what is a percentage or -1 for an interruption. At 100 it unzips the package
 * and then either records the new version or deletes the archive, broadcasting the result both
 * ways. A connectivity receiver pauses and resumes the service, sharing isContinue and lastType
 * with the connection callback.
 */
package com.wellebex.common.download.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.htprfund.R;
import com.wellebex.common.AppManager;
import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.view.ConnectionDetector;
import com.wellebex.common.download.view.DownloadH5ProgressReceiver;
import com.wellebex.common.download.view.DownloadH5Service;
import com.wellebex.view.NoXDialog;
import com.wellebex.view.NumberProgressView;

import java.io.File;

public class DownLoadH5Dialog extends Activity {
	public ProgressBar mProgressBar;
	public TextView progressText;
	/**
	 * Action the local progress receiver is registered for.
	 */
	private final String REFRESH_PROGRESS = "REFRESH_PROGRESS";//广播中的key
	private final String url = DownloadKey.h5Url;
	private NumberProgressView npv_numberProgressBar;//进度条
	private DownloadH5ProgressReceiver downloadH5ProgressReceiver;//获取进度的广播
	private ServiceConnection conn;
	private DownloadH5Service mService;//后台下载H5文件的服务
	/**
	 * Only "start" or "continue" trigger a download on connect; any other value, including null,
	 * starts nothing.
	 */
	private String downloadstate;//下载的状态，继续或者开始
	/**
	 * Used both as the progress bar maximum and as the total passed to the service.
	 */
	private final int maxProgress = 100;//进度条的最大位移量
	/**
	 * Set true after a network loss pauses the download, so a later connect resumes instead of
	 * restarting; cleared when progress reaches 100.
	 */
	private boolean isContinue;
	private SharedPreferences preferences;
	private NetworkChangeReceiver networkChangeReceiver;//网络切换的广播
	public TextView message;
	/**
	 * -1 means the last connectivity event was "disconnected" or none has arrived yet, 1 means
	 * connected; static, so it carries over between instances of this activity.
	 */
	private static int lastType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initComponent because the service connection callback depends on it.
		downloadstate = getIntent().getStringExtra("downloadstate");
		initComponent();
		setContentView(R.layout.download_h5dialog);
		setFinishOnTouchOutside(false);
		message	= findViewById(androidx.preference.R.id.message);
		mProgressBar = findViewById(R.id.progressBar);
		mProgressBar.setMax(maxProgress);
		progressText = findViewById(R.id.progressText);
		npv_numberProgressBar=findViewById(R.id.npv_numberProgressBar);
		// The configured text holds literal backslash-n pairs; replacing them turns "a\nb" into
		// two displayed lines.
		message.setText(DownloadKey.h5UpdateMessage.replace("\\n", "\n"));

		// The "Version" store is where the handler writes h5complete, resourceVersion and the
		// cleared CRC value.
		preferences = getSharedPreferences("Version", MODE_PRIVATE);
	}

	/**
	 * 升级H5文件
	 */
	private void updateH5File(String crc32, SharedPreferences preferences){
		UpdateAndCheckService updateAndCheckService = new UpdateAndCheckService(DownLoadH5Dialog.this,"hybrid/www",false);
		try {
			UpdateH5Listener uh = new UpdateH5Listener(crc32,preferences,DownLoadH5Dialog.this);
			updateAndCheckService.loadUpdateFile(DownloadKey.h5Url,null,crc32,uh);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化所有的组件
	 */
	private void initComponent() {
		/**绑定service */
		Intent serviceIntent = new Intent(this, DownloadH5Service.class);
		conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = ((DownloadH5Service.MyBinder)service).getService();
				/**根据下载状态开始下载或从已下载的长度继续下载*/
				if(!isContinue){
					if("start".equals(downloadstate)){
						mService.startMission(url, maxProgress);
					}else if("continue".equals(downloadstate)){
						File file = new File(DownloadKey.saveH5FileName);
						if(file.exists()){
							// The resume offset is the number of bytes already on disk, e.g. a
							// 2,048,000-byte partial file resumes at 2048000.
							int start = (int) file.length();
							mService.startContinueMission(url, maxProgress,start);
						}else{
							// No partial file exists, so a "continue" falls back to a full
							// download.
							mService.startMission(url, maxProgress);
						}
					}
				}
			}
		};
		// BIND_AUTO_CREATE creates the service if needed; mService stays null until
		// onServiceConnected runs later.
		bindService(serviceIntent, conn, BIND_AUTO_CREATE);
		/**动态的注册广播*/
		downloadH5ProgressReceiver = new DownloadH5ProgressReceiver(handler);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(REFRESH_PROGRESS);
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadH5ProgressReceiver, intentFilter);
		//动态注册网络变化广播
		IntentFilter networkChangeFilter = new IntentFilter();
		networkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkChangeReceiver = new NetworkChangeReceiver();
		// CONNECTIVITY_ACTION is sticky, so the receiver usually fires right after registration,
		// often before the service is connected.
		registerReceiver(networkChangeReceiver, networkChangeFilter);
	}

	@Override
	protected void onDestroy() {
		// Undoes the three registrations made in initComponent.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadH5ProgressReceiver);
		unbindService(conn);
		super.onDestroy();
		unregisterReceiver(networkChangeReceiver);
	}

	@Override
	public void onBackPressed(){}

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// -1 signals an interrupted download and shows a notice instead of updating progress.
			if(msg.what==-1){
				final NoXDialog mDialog = new NoXDialog(DownLoadH5Dialog.this);
				/**默认状态为单按钮*/
				mDialog.setNoShow(false);
				mDialog.setContent("网络不佳，下载中断，请检查网络");
				mDialog.setSubmitTxt("确定");
				mDialog.setListener(new NoXDialog.DialogListener() {
			        @Override
			        public void onDlgEvent(NoXDialog dialog, int eventId, int event, Object... parameters) {
			          // Event 2, the confirm button, finishes every tracked activity and ends the
			          // process; 1 and 3 only close the notice.
			          switch (event) {
			          /**取消*/
			          case 1:
			             mDialog.dismiss();
			            break;
			          /**确认按钮*/
			          case 2:
			            DownLoadH5Dialog.this.finish();
			            AppManager.getInstance().finishAllActivity();
			            System.exit(0);
			            mDialog.dismiss();
			            break;
			          /**不需要显示按钮*/
			          case 3:
			            mDialog.dismiss();
			            break;
			          }
			        }
			      });
				mDialog.show();
			}else {
				mProgressBar.setProgress(msg.what);
				progressText.setText(msg.what+"%");
				npv_numberProgressBar.setProgress(msg.what);
				// Completion handling runs on the first progress value of 100 or more.
				if (msg.what >= 100) {
					isContinue = false;
					SharedPreferences.Editor editor = preferences.edit();
					// The completion flag is written before unzipping and reset to "0" if
					// unzipping fails.
					editor.putString("h5complete","1");
					editor.commit();

					/**下载完成后，解压并判断文件是否完整*/
					UpdateAndCheckService updateAndCheckService = new UpdateAndCheckService(DownLoadH5Dialog.this,"hybrid/www",false);
					boolean updateForUzip = updateAndCheckService.unZipUpdateFile(DownloadKey.saveH5FileName);
					/**解压失败时H5文件不完整，需要重新下载*/
					if(updateForUzip){
						/**修改版本号*/
						SharedPreferences.Editor editor2 = preferences.edit();
						// The server's resource version is stored only after a successful unzip.
						editor2.putString("resourceVersion", DownloadKey.serviceResourceVersion);
						editor2.commit();
						/**更新H5升级框*/
						Intent intent = new Intent("UPDATE_OVER");
						LocalBroadcastManager.getInstance(DownLoadH5Dialog.this).sendBroadcast(intent);
						/**销毁当前界面*/
						DownLoadH5Dialog.this.finish();
					}else{
						File file=new File(DownloadKey.saveH5FileName);
						if(file.exists()){
							// The bad archive is removed so the next attempt does not resume from
							// its length.
							file.delete();
						}

						/**清除校验值和下载完成标记*/
						SharedPreferences.Editor editor2 = preferences.edit();
						// Clearing the stored CRC and the completion flag marks the package as not
						// downloaded.
						editor2.putString("androidUpdateH5PackageCrc32", "");
						editor2.putString("h5complete","0");
						editor2.commit();
						/**更新H5升级框*/
						Intent intent = new Intent("UPDATE_FAIL_UNZIP");
						LocalBroadcastManager.getInstance(DownLoadH5Dialog.this).sendBroadcast(intent);
						/**销毁当前界面*/
						DownLoadH5Dialog.this.finish();
					}
				}
			}
		}
	};

	/**
	 * Reacts only to changes of connectivity state recorded in lastType, not to repeated events of
	 * the same state.
	 */
	class NetworkChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectionDetector cd = new ConnectionDetector(context);
			boolean isConnected = cd.isConnectingToInternet();
			if(!isConnected){
				// Pauses only when the previous state was connected.
				if(lastType != -1){
					try {
						mService.pauseMission();
						isContinue = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				lastType = -1;
			}else{
				if(lastType != 1){
					try {
						// The service is not bound yet; recording "connected" leaves the start to
						// onServiceConnected.
						if(mService==null){
							lastType = 1;
							return;
						}
						// A paused download resumes; otherwise a new one starts.
						if(!isContinue){
							mService.startMission(url, maxProgress);
						}else{
							mService.continueMission();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				lastType = 1;
			}
		}
	}

}
