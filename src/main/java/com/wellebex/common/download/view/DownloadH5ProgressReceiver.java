package com.wellebex.common.download.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/** Hands the H5 download's progress broadcasts (REFRESH_PROGRESS) to the dialog's handler as what: 0-100, or -1. */
public class DownloadH5ProgressReceiver extends BroadcastReceiver {
    private final Handler handler;

    public DownloadH5ProgressReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The progress goes in the message's what; a broadcast without the extra arrives as -1,
        // the failure value.
        handler.sendEmptyMessage(intent.getIntExtra(DownloadH5Service.PROGRESS, -1));
    }
}
