package com.wellebex.gmubase.utils;

import com.wellebex.gmubase.manager.HybridCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The framework's common file store: data that a plugin hands to the pages, kept under the app's
 * files directory and named to the page by a key.
 */
public class GmuUtils {

    /** Writes data as the file name of the given type; the key that names it is "type/name". */
    public static String saveToCommonFileData(String name, String type, byte[] data) throws IOException {
        // The key is also the path under files/common: type "image" and name "a.png" give key
        // "image/a.png" and file <filesDir>/common/image/a.png.
        String key = type + "/" + name;
        File file = new File(getCommonFilePath(key));
        // The result is not checked; a failure shows when the stream opens.
        file.getParentFile().mkdirs();
        // An existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return key;
    }

    /** The absolute path of the file that key names. */
    public static String getCommonFilePath(String key) {
        return new File(HybridCore.getInstance().getContext().getFilesDir(), "common/" + key).getAbsolutePath();
    }
}
