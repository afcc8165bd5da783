package com.wellebex.native_ocr.JSAPI;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Image helpers of the OCR plugin.
 */
public class ImgUtil {

    /**
     * The bitmap as JPEG of at most maxKB kilobytes: the quality goes down by 10 from 100 until it
     * fits, or down to 10.
     */
    public static byte[] compressImage(Bitmap bitmap, int maxKB) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Integer division rounds down, so with maxKB 100 up to 103,423 bytes passes. At quality
        // 10 the bytes are returned even if still larger.
        while (out.size() / 1024 > maxKB && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }
}
