package com.wellebex.gmubase.manager;

import android.provider.Settings;

/**
 * The app's settings as the framework holds them.
 */
public class AppConfig {

    /** This device's id: Android's ANDROID_ID. */
    public static String getDeviceID() {
        return Settings.Secure.getString(HybridCore.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
