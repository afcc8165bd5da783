package com.wellebex.common.download.update;

import android.content.Context;
import android.content.SharedPreferences;

/** Hears the H5 package's download. Not made yet: it comes with the H5-update work. */
public class UpdateH5Listener {
    public UpdateH5Listener(String crc32, SharedPreferences preferences, Context context) {
    }
}
