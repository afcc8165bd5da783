/*
 * Bound clients get the service through MyBinder, then start, pause or continue the download. Each
 * start runs download() on a new thread and marks that thread as the current mission. A thread
 * keeps writing only while it is still the current mission, so pausing or starting anew makes the
 * old thread stop at its next read. The last url and maximum are kept so that continueMission can
 * resume from the file's current length.
 */
package com.wellebex.common.download.view;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.common.download.config.DownloadKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the H5 package into DownloadKey.saveH5FileName in the background, from the start or,
 * with a Range request, on from a given length. Its progress (0 to the given maximum, -1 when the
 * network fails) goes out as the local broadcast REFRESH_PROGRESS, extra PROGRESS.
 */
public class DownloadH5Service extends Service {
    public static final String PROGRESS = "progress";
    /**
     * Volatile, so a running download thread sees a pause or a newer mission set from another
     * thread.
     */
    private volatile Thread mission;
    private String url;
    private int maxProgress;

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
        startContinueMission(url, maxProgress, 0);
    }

    public void startContinueMission(String url, int maxProgress, int start) {
        this.url = url;
        this.maxProgress = maxProgress;
        Thread thread = new Thread(() -> download(url, maxProgress, start), "DownloadH5Service");
        // Set before start(), so the new thread already finds itself as the current mission.
        mission = thread;
        thread.start();
    }

    /** Stops the download; the part already there stays for continueMission. */
    public void pauseMission() {
        mission = null;
    }

    public void continueMission() {
        // The resume point is the file's length on disk, so the service need not track how many
        // bytes were written.
        startContinueMission(url, maxProgress, (int) new File(DownloadKey.saveH5FileName).length());
    }

    private void download(String url, int maxProgress, long start) {
        Thread self = Thread.currentThread();
        Request.Builder request = new Request.Builder().url(url);
        if (start > 0) {
            request.header("Range", "bytes=" + start + "-");
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // Only a 206 reply continues from start; a 200 reply carries the whole file, so
            // counting starts at 0 and the file is overwritten.
            long done = response.code() == 206 ? start : 0;
            long total = done + response.body().contentLength();
            int sent = -1;
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(DownloadKey.saveH5FileName, done > 0)) {
                byte[] buffer = new byte[8192];
                // Stops once pauseMission cleared the mission or a newer thread replaced it.
                for (int n; mission == self && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Multiplying before dividing keeps precision. Example: maxProgress 100 with
                    // 500 of 2000 bytes gives 25.
                    int progress = (int) (done * maxProgress / total);
                    // Only changed values below the maximum are sent, so the maximum goes out at
                    // most once, after the loop.
                    if (progress != sent && progress < maxProgress) {
                        send(sent = progress);
                    }
                }
            }
            // Sent only when every expected byte arrived and the mission was not stopped, so a
            // paused download never reports completion.
            if (mission == self && done == total) {
                send(maxProgress);
            }
        } catch (IOException e) {
            // A stopped or replaced mission sends no failure.
            if (mission == self) {
                send(-1);
            }
        }
    }

    private void send(int progress) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REFRESH_PROGRESS").putExtra(PROGRESS, progress));
    }
}
