/*
 * Runs on its own thread and reaches DownLoadAPPDialog only through runOnUiThread: it updates the
 * dialog's progress bar and text, then finishes the dialog after success or failure. The resume
 * point comes from the file on disk, so a partial file left by an earlier run is continued.
 */
package com.wellebex.common.download.update.module;

import android.content.Context;
import android.widget.Toast;

import com.wellebex.common.download.UpdateAPP;
import com.wellebex.common.download.update.config.DownloadKey;
import com.wellebex.common.download.update.view.DownLoadAPPDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The APK download thread of the download dialog: fetches DownloadKey.apkUrl into
 * DownloadKey.saveFileName, going on from the part already there (a Range request), shows the
 * progress in the dialog, marks the APK complete (Version/appcomplete) and starts its install.
 */
public class Download extends Thread {
    private final DownLoadAPPDialog dialog;

    public Download(DownLoadAPPDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        File file = new File(DownloadKey.saveFileName);
        // The length of the partial file, or 0 when there is none, since File.length() returns 0
        // for a missing file.
        long done = file.length();
        Request.Builder request = new Request.Builder().url(DownloadKey.apkUrl);
        if (done > 0) {
            request.header("Range", "bytes=" + done + "-");
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // A server that ignores Range answers 200 with the whole file, so counting restarts at
            // 0 and the file is overwritten instead of appended to.
            if (response.code() != 206) {
                done = 0;
            }
            // The content length covers only this response, so the part already on disk is added.
            // Example: 4 MB on disk and 6 MB remaining give a total of 10 MB.
            long total = done + response.body().contentLength();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Computed as a long before the cast, so done*100 does not overflow int on
                    // large files; 5 MB of 10 MB gives 50.
                    int progress = (int) (done * 100 / total);
                    dialog.runOnUiThread(() -> {
                        dialog.mProgressBar.setProgress(progress);
                        dialog.progressText.setText(progress + "%");
                    });
                }
            }
            // commit() writes synchronously, so the flag is on disk before the install starts.
            dialog.getSharedPreferences("Version", Context.MODE_PRIVATE).edit().putString("appcomplete", "1").commit();
            dialog.runOnUiThread(() -> {
                UpdateAPP.startInstall(DownloadKey.FROMACTIVITY, DownloadKey.saveFileName);
                dialog.finish();
            });
        } catch (IOException e) {
            // Any IO failure, including a non-2xx reply, shows a toast and closes the dialog; the
            // partial file stays on disk for the next try.
            dialog.runOnUiThread(() -> {
                Toast.makeText(dialog, "下载失败，请检查网络后重试", Toast.LENGTH_LONG).show();
                dialog.finish();
            });
        }
    }
}
