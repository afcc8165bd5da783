/*
 * Static helpers: one reads the camera permission state, the other asks the system for a
 * permission.
 */
package com.evrozo.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Camera permission check and request; the answer comes to the activity's
 * onRequestPermissionsResult.
 */
public class PermissionUtils {

    public static boolean isCameraGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkPermission(Activity activity, String permission, int requestCode) {
        // Shows the system prompt without first checking the grant, and requestCode comes back to
        // onRequestPermissionsResult to match the answer.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
