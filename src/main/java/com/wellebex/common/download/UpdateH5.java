package com.wellebex.common.download;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.config.UpdateKey;
import com.wellebex.common.download.update.DownLoadH5Dialog;
import com.wellebex.common.download.update.UpdateAndCheckService;
import com.wellebex.common.download.utils.GetAppInfo;

import java.io.File;
import java.io.IOException;

public class UpdateH5 {
	private static volatile UpdateH5 sInst = null;
	private static Thread download = null;
	public static UpdateH5 init(Context context, String h5URL,String serviceResourceVersion,String h5UpdateMessage) {
		UpdateH5 inst = sInst;
		// All three values are stored before the singleton check, so every call refreshes them.
		DownloadKey.h5Url=h5URL;
		DownloadKey.serviceResourceVersion=serviceResourceVersion;
		DownloadKey.h5UpdateMessage=h5UpdateMessage;
		if (inst == null) {
			synchronized (UpdateH5.class) {
				inst = sInst;
				if (inst == null) {
					inst = new UpdateH5(context);
					sInst = inst;
				}
			}
		}else {
			showDownloadView(context);
		}
		return inst;
	}

	private UpdateH5(Context context) {
		UpdateKey.DialogOrNotification = 1;
		DownloadKey.FROMACTIVITY = context;
		showDownloadView(context);
	}
	
	public static void showDownloadView(final Context context){
		DownloadKey.savePath = context.getApplicationContext().getFilesDir().getAbsolutePath()+"/Android/";
		DownloadKey.saveH5FileName = DownloadKey.savePath+"h5.zip";
		File file = new File(DownloadKey.savePath);
		if(!file.exists()){
			file.mkdir();
		}
		
		File h5File = new File(DownloadKey.saveH5FileName);
		SharedPreferences sp = context.getSharedPreferences("Version",Context.MODE_PRIVATE);
		String crc32 = sp.getString("androidUpdateH5PackageCrc32","");
		// Unzip or resume is chosen only when the stored and server CRC values are both non-empty
		// and equal and h5.zip exists; otherwise the download restarts.
		if (!TextUtils.isEmpty(crc32) && !TextUtils.isEmpty(DownloadKey.androidUpdateH5PackageCrc32) &&
				DownloadKey.androidUpdateH5PackageCrc32.equals(crc32) && h5File.exists()){
			String complete =sp.getString("h5complete","0");
			// h5complete defaults to "0", so a missing flag counts as an incomplete download;
			// context must be an Activity for the cast below.
			if ("0".equals(complete)){//未下载完全---继续下载
				Intent intent = new Intent();
				intent.setClass(context, DownLoadH5Dialog.class);
				intent.putExtra("downloadstate", "continue");
				((Activity)context).startActivityForResult(intent,0);
			}else {//下载完全，且crc32值不变---直接解压
				UpdateAndCheckService updateService = new UpdateAndCheckService(context,"hybrid/www",false);
				// On success it saves the server resource version, resets h5complete to "0" and
				// broadcasts UPDATE_OVER; the stored CRC and the zip file are kept.
				if(updateService.unZipUpdateFile(DownloadKey.saveH5FileName)){
					SharedPreferences.Editor sp_editor = sp.edit();
					sp_editor.putString("resourceVersion",DownloadKey.serviceResourceVersion);
					sp_editor.putString("h5complete",	"0");
					sp_editor.commit();
					Intent intent = new Intent("UPDATE_OVER");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
				else {
					// On unzip failure the zip is deleted and the stored CRC cleared, so the next
					// call starts a fresh download, and UPDATE_FAIL_UNZIP is broadcast.
					File mFile = new File(DownloadKey.saveH5FileName);
					if (mFile.exists()){
						mFile.delete();
					}
					SharedPreferences.Editor sp_editor = sp.edit();
					sp_editor.putString("androidUpdateH5PackageCrc32", "");
					sp_editor.putString("h5complete", "0");
					sp_editor.commit();
					Intent intent = new Intent("UPDATE_FAIL_UNZIP");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			}
		}else {//crc32值改变 --删除文件，重新下载
			File mFile = new File(DownloadKey.saveH5FileName);
			if (mFile.exists()){
				mFile.delete();
			}
			try {
				// An empty h5.zip is created and the new CRC stored with h5complete "0" before the
				// dialog opens. If creation fails, the CRC is cleared so the next call restarts
				// again.
				mFile.createNewFile();
				SharedPreferences.Editor sp_editor = sp.edit();
				sp_editor.putString("androidUpdateH5PackageCrc32", DownloadKey.androidUpdateH5PackageCrc32);
				sp_editor.putString("h5complete",	"0");
				sp_editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
				SharedPreferences.Editor sp_editor = sp.edit();
				sp_editor.putString("androidUpdateH5PackageCrc32", "");
				sp_editor.putString("h5complete",	"0");
				sp_editor.commit();
			}
			Intent intent = new Intent();
			intent.setClass(context, DownLoadH5Dialog.class);
			intent.putExtra("downloadstate","start");
			((Activity)context).startActivityForResult(intent,0);
		}
	}
	
	/**
	 * Builds, but does not show, a download notification whose tap reopens the same activity
	 * class.
	 */
	private static Notification.Builder notificationInit(final Context context){
		Intent intent = new Intent(context,context.getClass());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		Notification.Builder notification = new Notification.Builder(context);
		notification.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("开始下载")
				.setContentTitle(GetAppInfo.getAppName(context))
				.setContentText("正在更新")
				.setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis());
		return notification;
	}
	
	
	/**
	 * Reopens the H5 download view on resume only when TOShowDownloadView is 2.
	 */
	public static void onResume(Context context){
		if (DownloadKey.TOShowDownloadView == 2) {
			showDownloadView(context);
		}
	}
	
	/**
	 * Interrupts this class's own download thread only when both flags are 2. FROMACTIVITY, which
	 * is shared with the APK updater, is always cleared.
	 */
	public static void onStop(Context context){
		if (DownloadKey.TOShowDownloadView == 2) {
			if (UpdateKey.DialogOrNotification == 2) {
				download.interrupt();
			}
		}
		if (DownloadKey.FROMACTIVITY!=null) {
			DownloadKey.FROMACTIVITY = null;
		}
	}
}
