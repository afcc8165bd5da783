/*
 * Drives the in-app APK update. init stores the download URL, and on its first call builds a
 * singleton whose constructor opens the download view; later calls open the view directly.
 * showDownloadView compares the CRC32 kept in the "Version" preferences with
 * DownloadKey.androidPackageCrc32 and checks whether new.apk exists. From that it chooses to
 * resume a partial download, install a finished one after a package-name check, or delete the file
 * and start over in DownLoadAPPDialog. State is shared through static fields of DownloadKey and
 * UpdateKey and the preference keys androidPackageCrc32 and appcomplete.
 */
package com.wellebex.common.download;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.config.UpdateKey;
import com.wellebex.common.download.utils.GetAppInfo;
import com.wellebex.common.download.update.view.DownLoadAPPDialog;
import com.wellebex.fzfb.splash.SplashActivity;
import com.wellebex.gmubase.widget.PageBaseActivity;

import java.io.File;
import java.io.IOException;

public class UpdateAPP {
	private static volatile UpdateAPP sInst = null;
	private static Thread download = null;
	public static UpdateAPP init(Context context, String AndroidURL) {
		UpdateAPP inst = sInst;
		// The URL is stored before the singleton check, so every call refreshes it, even when the
		// instance already exists.
		DownloadKey.apkUrl=AndroidURL;
		if (inst == null) {
			synchronized (UpdateAPP.class) {
				inst = sInst;
				if (inst == null) {
					inst = new UpdateAPP(context);
					sInst = inst;
				}
			}
		}else {
			// On the first call the constructor shows the view; this branch covers later calls, so
			// each init opens it exactly once.
			showDownloadView(context);
		}
		return inst;
	}

	private UpdateAPP(Context context) {
		UpdateKey.DialogOrNotification = 1;
		DownloadKey.FROMACTIVITY = context;
		showDownloadView(context);
	}

	public static void showDownloadView(final Context context){
		// Files go under an Android folder in the app's internal files directory; mkdir creates
		// only that last level.
		DownloadKey.savePath = context.getApplicationContext().getFilesDir().getAbsolutePath()+"/Android/";
		DownloadKey.saveFileName = DownloadKey.savePath+"new.apk";
		File file = new File(DownloadKey.savePath);
		if(!file.exists()){
			file.mkdir();
		}

		File apkFile = new File(DownloadKey.saveFileName);
		SharedPreferences sp = context.getSharedPreferences("Version",Context.MODE_PRIVATE);
		String crc32 = sp.getString("androidPackageCrc32","");
		// Resume or install is chosen only when both CRC values are non-empty and equal and
		// new.apk exists. For example, stored "abc", server "abc" and the file present takes this
		// branch. An empty stored value, a changed server value or a missing file falls to the
		// restart branch.
		if (!TextUtils.isEmpty(crc32) && !TextUtils.isEmpty(DownloadKey.androidPackageCrc32) &&
				DownloadKey.androidPackageCrc32.equals(crc32) && apkFile.exists()){
			// appcomplete defaults to "0", so a missing flag counts as an incomplete download;
			// context must be an Activity, as it is cast for startActivityForResult.
			String complete =sp.getString("appcomplete","0");
			if ("0".equals(complete)){//未下载完全---继续下载
				Intent intent = new Intent();
				intent.setClass(context, DownLoadAPPDialog.class);
				intent.putExtra("downloadstate", "continue");
				((Activity)context).startActivityForResult(intent,0);
			}else {//下载完全，且crc32值不变---直接安装
				//本地验证本地下载的apk与现apk包名不一致问题
				if(checkApk(context)){
					startInstall(context,DownloadKey.saveFileName);
				}
				else {
					// On a package-name mismatch or an unreadable APK, the file is deleted and the
					// stored CRC cleared, so the next call restarts. No view is opened in this
					// case.
					File mFile = new File(DownloadKey.saveFileName);
					if (mFile.exists()){
						mFile.delete();
					}
					SharedPreferences.Editor sp_editor = sp.edit();
					sp_editor.putString("androidPackageCrc32", "");
					sp_editor.putString("appcomplete", "0");
					sp_editor.commit();
				}
			}
		}else {//crc32值改变 --删除文件，重新下载
			File mFile = new File(DownloadKey.saveFileName);
			if (mFile.exists()){
				mFile.delete();
			}
			try {
				// An empty file is created and the new CRC stored with appcomplete "0" before the
				// dialog starts. If creation fails, the CRC is cleared instead, so the next call
				// restarts as well.
				mFile.createNewFile();
				SharedPreferences.Editor sp_editor = sp.edit();
				sp_editor.putString("androidPackageCrc32", DownloadKey.androidPackageCrc32);
				sp_editor.putString("appcomplete",	"0");
				sp_editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
				SharedPreferences.Editor sp_editor = sp.edit();
				sp_editor.putString("androidPackageCrc32", "");
				sp_editor.putString("appcomplete",	"0");
				sp_editor.commit();
			}
			Intent intent = new Intent();
			intent.setClass(context, DownLoadAPPDialog.class);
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
	 * Reopens the download view on resume only when TOShowDownloadView is 2.
	 */
	public static void onResume(Context context){
		if (DownloadKey.TOShowDownloadView == 2) {
			showDownloadView(context);
		}
	}
	
	/**
	 * The download thread is interrupted only when both TOShowDownloadView and
	 * DialogOrNotification are 2. FROMACTIVITY is always cleared so the stopped activity is no
	 * longer held.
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

	/**
	 * 本地验证本地下载的apk与现apk包名不一致问题
	 * @param context
	 * @return 包名一致返回true
	 */
	private static boolean checkApk(Context context){
		// Compares the package name read from the downloaded file with the running app's. An empty
		// name on either side, or a mismatch, shows a toast and returns false.
		String packagename_apk = GetAppInfo.getAPKPackageName(context,DownloadKey.saveFileName);
		String packageName_app = GetAppInfo.getAppPackageName(context);
		if(TextUtils.isEmpty(packagename_apk)){
			Toast.makeText(context, "下载的安装包损坏，请重新打开APP下载", Toast.LENGTH_LONG).show();
			return false;
		}
		if(TextUtils.isEmpty(packageName_app)){
			Toast.makeText(context, "获取老包名失败", Toast.LENGTH_LONG).show();
			return false;
		}
		if(packageName_app.equals(packagename_apk)){//是
			Log.i("UpdateFun TAG", "apk检验:包名相同,安装apk");
			return true;
		}else{				//否
			Log.i("UpdateFun TAG", String.format("apk检验:包名不同。该app包名:%s，下载的包名:%s"
					,packageName_app,packagename_apk));
			Toast.makeText(context, "apk检验:新包名与老包名不同,不能进行安装", Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * 安装apk接口，安卓7.0及以上通过FileProvider提供文件Uri
	 * @param context
	 * @param fileSaveLoc
	 */
	public static void startInstall(Context context,String fileSaveLoc) {
		File file = new File(fileSaveLoc);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// From API 24 a content Uri from the "<package>.provider" FileProvider authority is used,
		// with read permission granted, because file Uris cannot be passed to other apps there.
		// Older versions pass the file Uri directly.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
			Uri apkUri = FileProvider.getUriForFile(context,
					context.getPackageName() + ".provider", file);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}
		// The installer is started only from SplashActivity or PageBaseActivity, with request code
		// 10000. Any other context builds the intent but starts nothing.
		if(context instanceof SplashActivity){
			((SplashActivity)context).startActivityForResult(intent,10000);
		}
		else if(context instanceof  PageBaseActivity){
			((PageBaseActivity)context).startActivityForResult(intent,10000);
		}
	}
}
