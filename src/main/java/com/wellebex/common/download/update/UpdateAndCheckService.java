package com.wellebex.common.download.update;

import android.content.Context;

import com.example.htprfund.R;
import com.wellebex.common.download.utils.PwdZipUtil;
import com.wellebex.common.util.GeneralUtil;

/**
 * The H5 update's unzip into the H5 folder; the first start's copy is the base class's. The app
 * keeps its H5 folder at files/data/www (the built-in package goes there, the main page reads it),
 * so the folder given, the framework's "hybrid/www", is that one.
 */
public class UpdateAndCheckService extends com.wellebex.common.download.update.update.UpdateAndCheckService {
    private final Context context;

    public UpdateAndCheckService(Context context, String h5Dir, boolean isAsset) {
        this.context = context;
    }

    /** Unzips the package with the password of the built-in one (appno + app version + mode); false on a failure. */
    public boolean unZipUpdateFile2(String zipFile) {
        String password = context.getString(R.string.appno) + GeneralUtil.getSysVersion(context) + context.getString(R.string.mode);
        return PwdZipUtil.unZipDir_File(zipFile, context.getFilesDir().getAbsolutePath() + "/data/", password);
    }

    public void loadUpdateFile(String url, String params, String crc32, UpdateH5Listener listener) {
        throw new UnsupportedOperationException("the H5 update is not made yet");
    }
}
