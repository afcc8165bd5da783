package com.wellebex.common.download.update;

import android.content.Context;
import android.content.SharedPreferences;

/** The H5 download's listener under the name the fuller download dialog uses: one class with update.update's. */
public class UpdateH5Listener extends com.wellebex.common.download.update.update.UpdateH5Listener {
    /**
     * Only passes on to the parent; same behaviour under another name.
     */
    public UpdateH5Listener(String crc32, SharedPreferences preferences, Context context) {
        super(crc32, preferences, context);
    }
}
