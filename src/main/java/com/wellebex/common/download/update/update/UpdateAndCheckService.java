package com.wellebex.common.download.update.update;

import android.content.Context;

/** Installs the app's H5 resources: the built-in package on a first start. */
public class UpdateAndCheckService {

    /** Copies the built-in H5 package (assets www.zip) to files/data/www.zip, where the start unzips it. */
    public static boolean copyAssetsFile(Context context) {
        return AssetsManager.copyAssetFiles(context.getAssets(), "www.zip",
                context.getFilesDir().getAbsolutePath() + "/data/www.zip");
    }
}
