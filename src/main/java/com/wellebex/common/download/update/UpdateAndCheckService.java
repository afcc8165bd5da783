package com.wellebex.common.download.update;

import android.content.Context;

/** The H5 update's service under the name UpdateH5 and the fuller download dialog use: one class with update.update's. */
public class UpdateAndCheckService extends com.wellebex.common.download.update.update.UpdateAndCheckService {
    /**
     * Only passes on to the parent, adding no behaviour of its own.
     */
    public UpdateAndCheckService(Context context, String h5Dir, boolean isAsset) {
        super(context, h5Dir, isAsset);
    }
}
