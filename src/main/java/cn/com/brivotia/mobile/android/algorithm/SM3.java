/*
 * Computes SM3 digests natively; digestString returns them as unwrapped Base64 and passes a null
 * native result through as null.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.util.Base64;

public class SM3 {
    public String digestString(byte[] msg) {
        byte[] digest = this.digestNative(msg);
        return digest != null ? Base64.encodeToString(digest, Base64.NO_WRAP) : null;
    }

    public byte[] digest(byte[] msg) {
        return this.digestNative(msg);
    }

    private native byte[] digestNative(byte[] msg);

}
