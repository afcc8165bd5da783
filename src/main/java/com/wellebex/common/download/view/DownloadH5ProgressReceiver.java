package com.wellebex.common.download.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/** Hands the H5 download's progress broadcasts to the dialog. Not made yet: it comes with the H5-update work. */
public class DownloadH5ProgressReceiver extends BroadcastReceiver {
    public DownloadH5ProgressReceiver(Handler handler) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("the H5 update is not made yet");
    }
}
