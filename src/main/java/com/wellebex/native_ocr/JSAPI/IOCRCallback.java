package com.wellebex.native_ocr.JSAPI;

import android.graphics.Bitmap;

/**
 * Receives a camera screen's recognition: the fields as JSON text, the card picture and the small
 * picture (either may be null).
 */
public interface IOCRCallback {
    void photoResultCallback(String resultJson, Bitmap bitmap, Bitmap smallBitmap);
}
