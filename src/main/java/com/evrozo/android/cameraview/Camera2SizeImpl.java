/*
 * Adds the camera's high-resolution JPEG output sizes to the size map and uses the superclass size
 * collection as a fallback.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

class Camera2SizeImpl extends Camera2Impl{


    Camera2SizeImpl(Preview preview, Context context) {
        super(preview, context);
    }

    @Override
    protected void collectSizes(SizeMap sizes, StreamConfigurationMap map) {
        if (map.getHighResolutionOutputSizes(ImageFormat.JPEG) != null) {
            for (Size size : map.getHighResolutionOutputSizes(ImageFormat.JPEG)) {
                sizes.add(new CameraSize(size.getWidth(), size.getHeight()));
            }
        }
        // The fallback runs only when the map is still empty. A map that already held sizes on
        // entry also skips it.
        if (sizes.isEmpty()) {//传统方案
            super.collectSizes(sizes, map);
        }
    }
}
