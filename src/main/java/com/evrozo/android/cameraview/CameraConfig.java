package com.evrozo.android.cameraview;

/**
 * Which camera API the camera views use: Camera1 when useCamera1 is set or the device is older
 * than camera2MinSdkVersion, else Camera2.
 */
public class CameraConfig {
    /**
     * Static and mutable, so one setting is shared by every camera view.
     */
    public static boolean useCamera1 = false;
    public static int camera2MinSdkVersion = 21;
}
