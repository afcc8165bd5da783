/*
 * Validates arguments before calling native SM4 routines: the key must be 16 bytes, the data
 * non-empty, and keyType 1 also needs a 16-byte IV. encrypt returns Base64 text while decrypt
 * takes and returns raw bytes, so encrypt's output must be Base64-decoded before decrypting.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.util.Base64;

public class SM4 {
    public byte[] generateSecretKey(byte[] seed) {
        // A null or empty seed returns null without calling native code.
        return seed != null && seed.length > 0 ? this.genSecretKeyNative(seed) : null;
    }

    public String encrypt(byte[] secretKey, byte[] iv, byte[] sourceData, int keyType) {
        if (secretKey != null && sourceData != null && secretKey.length == 16 && sourceData.length > 0) {
            // Any failed check returns null rather than throwing; for other keyType values the IV
            // is ignored and may be null.
            if (1 == keyType && (iv == null || iv.length != 16)) {
                return null;
            } else {
                // keyType 1 uses the IV (CBC), anything else uses ECB
                byte[] encStr = 1 == keyType ? this.encodeNative(secretKey, iv, sourceData) : this.encryptECBNative(secretKey, sourceData);
                return encStr != null ? Base64.encodeToString(encStr, Base64.NO_WRAP) : null;
            }
        } else {
            return null;
        }
    }

    public byte[] decrypt(byte[] secretKey, byte[] iv, byte[] encStr, int keyType) {
        if (secretKey != null && encStr != null && secretKey.length == 16 && encStr.length > 0) {
            if (1 == keyType && (iv == null || iv.length != 16)) {
                return null;
            } else {
                return 1 == keyType ? this.decodeNative(secretKey, iv, encStr) : this.decryptECBNative(secretKey, encStr);
            }
        } else {
            return null;
        }
    }

    public native byte[] genSecretKeyNative(byte[] seed);

    public native byte[] encodeNative(byte[] secretKey, byte[] iv, byte[] sourceData);

    public native byte[] decodeNative(byte[] secretKey, byte[] iv, byte[] encData);

    public native byte[] encryptECBNative(byte[] secretKey, byte[] sourceData);

    public native byte[] decryptECBNative(byte[] secretKey, byte[] encData);
}
