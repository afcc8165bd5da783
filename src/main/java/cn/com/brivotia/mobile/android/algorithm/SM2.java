/*
 * Wraps native SM2 routines. genKeyPair splits one native buffer into a private and a public key.
 * sign, getE, encode and decode return the native output as Base64 without line wraps, and verify
 * passes the native boolean through.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import java.util.Arrays;

public class SM2 {
    public SparseArray<byte[]> genKeyPair(String seed) {
        byte[] byteData;
        // A null or empty seed uses the unseeded native generator; otherwise the seed's bytes in
        // the platform default charset are passed.
        if (TextUtils.isEmpty(seed)) {
            byteData = this.genKeyPairNative();
        } else {
            byteData = this.genKeyPairWithSeedNative(seed.getBytes());
        }

        // Null or empty native output gives null. Otherwise the first 32 bytes become the private
        // key at index 0 and the rest become the public key at index 1, so 96 bytes split as 32
        // and 64.
        if (byteData != null && byteData.length > 0) {
            byte[] priKey = Arrays.copyOf(byteData, 32);
            byte[] pubKey = Arrays.copyOfRange(byteData, 32, byteData.length);
            SparseArray<byte[]> result = new SparseArray<>(2);
            result.put(0, priKey);
            result.put(1, pubKey);
            return result;
        } else {
            return null;
        }
    }

    public String sign(byte[] msg, byte[] priKey, byte[] pubKey) {
        return Base64.encodeToString(this.signNative(msg, priKey, pubKey), Base64.NO_WRAP);
    }

    public boolean verify(byte[] msg, byte[] pubKey, byte[] sign) {
        return this.verifyNative(msg, pubKey, sign);
    }

    public String getE(byte[] id, byte[] pubKey) {
        return Base64.encodeToString(this.getENative(id, pubKey), Base64.NO_WRAP);
    }

    public native byte[] parseEncryptedPrivateKeyNative(String encryptedKey, int type, String password);

    public String encode(byte[] msg, byte[] pubKey, boolean isAsn1) {
        // isAsn1 selects the ASN.1-encoding native routine instead of the plain one.
        return Base64.encodeToString(isAsn1 ? this.ans1EncodeNative(msg, pubKey) : this.encodeNative(msg, pubKey), Base64.NO_WRAP);
    }

    public String decode(byte[] msg, byte[] priKey) {
        return Base64.encodeToString(this.decodeNative(msg, priKey), Base64.NO_WRAP);
    }

    private native byte[] genKeyPairNative();

    private native byte[] genKeyPairWithSeedNative(byte[] seed);

    private native byte[] encodeNative(byte[] msg, byte[] pubKey);

    private native byte[] ans1EncodeNative(byte[] msg, byte[] pubKey);

    public native byte[] decodeNative(byte[] msg, byte[] priKey);

    private native byte[] signNative(byte[] msg, byte[] priKey, byte[] pubKey);

    private native boolean verifyNative(byte[] msg, byte[] pubKey, byte[] sign);

    private native byte[] getENative(byte[] id, byte[] pubKey);
}
