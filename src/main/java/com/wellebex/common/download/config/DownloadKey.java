package com.wellebex.common.download.config;

import android.content.Context;

/** What the app and H5 downloads share: the update's URLs, crc values and local files. */
public class DownloadKey {
    /**
     * Held statically; Download starts the APK install from it.
     */
    public static Context FROMACTIVITY;
    public static String apkUrl;
    public static String h5Url;
    /**
     * Recorded as Version/resourceVersion once the H5 package unzips.
     */
    public static String serviceResourceVersion;
    public static String h5UpdateMessage;
    public static String savePath;
    public static String saveFileName;
    public static String saveH5FileName;
    /** The crc of the offered APK and H5 package, from the version info. */
    public static String androidPackageCrc32;
    public static String androidUpdateH5PackageCrc32;
    public static int TOShowDownloadView;
}
