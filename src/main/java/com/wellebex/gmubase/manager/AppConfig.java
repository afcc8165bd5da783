package com.wellebex.gmubase.manager;

import android.content.Context;
import android.provider.Settings;

/**
 * The app's settings as the framework holds them.
 */
public class AppConfig {

    /** Where the built-in GMU configs and stream scripts are copied (set when the framework starts). */
    public static String QII_LOCAL_GMU_PATH;
    /**
     * Set together with QII_LOCAL_GMU_PATH by HybridCore.initHybridFramework. Both are null before
     * that runs.
     */
    public static String QII_LOCAL_STREAM_PATH;

    /** Whether the app is on a page that comes before the privacy consent (the splash). */
    public static boolean isPrivacyPage;

    /** This device's id: Android's ANDROID_ID. */
    public static String getDeviceID() {
        // Needs HybridCore to be started, or getInstance() is null.
        return Settings.Secure.getString(HybridCore.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /** Keeps a framework setting (SharedPreferences "app-config"). */
    public static void setConfig(String key, String value) {
        // apply() writes asynchronously. Values here are plain strings, unlike HybridCore's
        // encrypted store.
        HybridCore.getInstance().getContext().getSharedPreferences("app-config", Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }

    public static void setPrivacyPage(boolean privacyPage) {
        isPrivacyPage = privacyPage;
    }
}
