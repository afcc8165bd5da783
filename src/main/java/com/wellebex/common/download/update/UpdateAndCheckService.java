package com.wellebex.common.download.update;

import android.content.Context;

/**
 * The H5 update's download and unzip into the H5 folder. Not made yet: it comes with the H5-update
 * work; the first start's copy is the base class's.
 */
public class UpdateAndCheckService extends com.wellebex.common.download.update.update.UpdateAndCheckService {
    public UpdateAndCheckService(Context context, String h5Dir, boolean isAsset) {
    }

    public boolean unZipUpdateFile2(String zipFile) {
        throw new UnsupportedOperationException("the H5 update is not made yet");
    }

    public void loadUpdateFile(String url, String params, String crc32, UpdateH5Listener listener) {
        throw new UnsupportedOperationException("the H5 update is not made yet");
    }
}
