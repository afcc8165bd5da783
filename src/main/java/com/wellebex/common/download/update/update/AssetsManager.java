/*
 * Copies an asset tree recursively: an asset path with no listed children is treated as a file and
 * streamed out, and otherwise each child is copied under the same relative path.
 */
package com.wellebex.common.download.update.update;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies the app's built-in assets to its files. */
public class AssetsManager {

    /** Copies the asset folder (or file) assetPath, with all under it, to destPath; false on a failure. */
    public static boolean copyAssetFiles(AssetManager assets, String assetPath, String destPath) {
        try {
            String[] children = assets.list(assetPath);
            // AssetManager.list gives an empty array for a file, which is how files are told apart
            // from folders; an empty folder also lands here, fails on open and returns false.
            if (children == null || children.length == 0) {
                File dest = new File(destPath);
                dest.getParentFile().mkdirs();
                try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                return true;
            }
            boolean copied = true;
            for (String child : children) {
                // &= keeps going after a failed child, so as much as possible is copied, and the
                // result is false if any child failed.
                copied &= copyAssetFiles(assets, assetPath + "/" + child, destPath + "/" + child);
            }
            return copied;
        } catch (IOException e) {
            return false;
        }
    }
}
