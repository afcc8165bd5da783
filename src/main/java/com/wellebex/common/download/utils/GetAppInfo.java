package com.wellebex.common.download.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

/** The app's and a downloaded APK's names. */
public class GetAppInfo {
    public static String getAppName(Context context) {
        // The manifest label, resolved to a string.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /** The package name inside the APK file, or null when it can't be read. */
    public static String getAPKPackageName(Context context, String apkPath) {
        // Flags 0 read only the basic package info; null for a file that isn't a readable APK.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }
}
