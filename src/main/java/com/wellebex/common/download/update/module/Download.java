package com.wellebex.common.download.update.module;

import android.app.Activity;

/** The APK download thread of the download dialog. Not made yet: it comes with the app-update work. */
public class Download extends Thread {
    public Download(Activity activity) {
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("the APK download is not made yet");
    }
}
