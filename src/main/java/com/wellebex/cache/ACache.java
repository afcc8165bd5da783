package com.wellebex.cache;

import android.content.Context;

import java.io.File;

/** A file cache under the app's cache folder, one file a key. */
public class ACache {
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        // Makes the folder at once, so entries can be written without checking for it.
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    /** Drops the key's entry; false when there was none. */
    public boolean remove(String key) {
        // The file is named after key.hashCode(), as a decimal number.
        return new File(dir, String.valueOf(key.hashCode())).delete();
    }
}
