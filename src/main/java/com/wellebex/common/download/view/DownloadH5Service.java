package com.wellebex.common.download.view;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Downloads the H5 package in the background. Not made yet: it comes with the H5-update work. */
public class DownloadH5Service extends Service {
    public class MyBinder extends Binder {
        public DownloadH5Service getService() {
            return DownloadH5Service.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    public void startMission(String url, int maxProgress) {
        throw new UnsupportedOperationException("the H5 update is not made yet");
    }

    public void startContinueMission(String url, int maxProgress, int start) {
        throw new UnsupportedOperationException("the H5 update is not made yet");
    }

    public void pauseMission() {
        throw new UnsupportedOperationException("the H5 update is not made yet");
    }

    public void continueMission() {
        throw new UnsupportedOperationException("the H5 update is not made yet");
    }
}
