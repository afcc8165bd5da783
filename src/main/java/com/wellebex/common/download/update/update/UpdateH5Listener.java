package com.wellebex.common.download.update.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.common.download.config.DownloadKey;

import java.io.File;

/**
 * Hears the H5 package's download (UpdateAndCheckService.loadUpdateFile): a complete package is
 * unzipped into the H5 folder and its version recorded (Version/resourceVersion), a broken one is
 * dropped; the start page hears UPDATE_OVER or UPDATE_FAIL_UNZIP and the download screen closes.
 */
public class UpdateH5Listener {
    private final SharedPreferences preferences;
    private final Context context;

    public UpdateH5Listener(String crc32, SharedPreferences preferences, Context context) {
        this.preferences = preferences;
        this.context = context;
    }

    public void onLoaded(UpdateAndCheckService service, boolean loaded) {
        // && skips the unzip when the package didn't come complete.
        boolean unzipped = loaded && service.unZipUpdateFile(DownloadKey.saveH5FileName);
        // h5complete goes back to "0" on either outcome.
        SharedPreferences.Editor editor = preferences.edit().putString("h5complete", "0");
        if (unzipped) {
            editor.putString("resourceVersion", DownloadKey.serviceResourceVersion);
        } else {
            // A broken package is deleted and its stored crc cleared, so nothing of it is kept.
            new File(DownloadKey.saveH5FileName).delete();
            editor.putString("androidUpdateH5PackageCrc32", "");
        }
        // commit writes at once, so the broadcast's receivers already see the new resourceVersion.
        editor.commit();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(unzipped ? "UPDATE_OVER" : "UPDATE_FAIL_UNZIP"));
        // Only an Activity context is finished; any other context is left as it is.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
