package com.evrozo.android.cameraview;

/**
 * Defaults of the camera views.
 */
class CameraDefaults {
    /**
     * Camera2Impl starts with this until a ratio is set or chooseSizes replaces it.
     */
    static final AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio.of(4, 3);
}
