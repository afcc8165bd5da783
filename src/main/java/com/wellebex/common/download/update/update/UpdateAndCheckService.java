package com.wellebex.common.download.update.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.htprfund.R;
import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.utils.PwdZipUtil;
import com.wellebex.common.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Installs the app's H5 resources: the built-in package on a first start, an update package into
 * the H5 folder. The app keeps its H5 folder at files/data/www (the built-in package goes there, the
 * main page reads it), so the folder given, the framework's "hybrid/www", is that one.
 */
public class UpdateAndCheckService {
    private final Context context;

    /**
     * h5Dir and isAsset aren't kept: every path here is under files/data.
     */
    public UpdateAndCheckService(Context context, String h5Dir, boolean isAsset) {
        this.context = context;
    }

    /** Copies the built-in H5 package (assets www.zip) to files/data/www.zip, where the start unzips it. */
    public static boolean copyAssetsFile(Context context) {
        return AssetsManager.copyAssetFiles(context.getAssets(), "www.zip",
                context.getFilesDir().getAbsolutePath() + "/data/www.zip");
    }

    /** Unzips the package with the password of the built-in one (appno + app version + mode); false on a failure. */
    public boolean unZipUpdateFile(String zipFile) {
        // Must match the password the package was zipped with; it changes with each app version.
        String password = context.getString(R.string.appno) + GeneralUtil.getSysVersion(context) + context.getString(R.string.mode);
        // Entries land under files/data/.
        return PwdZipUtil.unZipDir_File(zipFile, context.getFilesDir().getAbsolutePath() + "/data/", password);
    }

    /**
     * Downloads the H5 package at url into DownloadKey.saveH5FileName on a thread of its own, then
     * tells the listener on the main thread whether the whole package, with the given crc32, came.
     */
    public void loadUpdateFile(String url, String params, String crc32, UpdateH5Listener listener) {
        new Thread(() -> {
            boolean loaded = false;
            // A reply that isn't a success leaves loaded false.
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful()) {
                    File file = new File(DownloadKey.saveH5FileName);
                    // REPLACE_EXISTING: each download writes the file anew rather than appending.
                    Files.copy(response.body().byteStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    CRC32 crc = new CRC32();
                    // The whole file is read into memory for the crc.
                    crc.update(Files.readAllBytes(file.toPath()));
                    // toHexString writes no leading zeros; a null or empty crc32 never matches, so
                    // the package then counts as broken.
                    loaded = Long.toHexString(crc.getValue()).equalsIgnoreCase(crc32);
                }
            } catch (IOException e) {
                loaded = false;
            }
            boolean complete = loaded;
            // The listener is called exactly once, complete or not, always on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> listener.onLoaded(this, complete));
        }, "loadUpdateFile").start();
    }
}
