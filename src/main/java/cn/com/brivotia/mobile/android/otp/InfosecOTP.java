package cn.com.brivotia.mobile.android.otp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.SparseArray;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.algorithm.SM2;

/**
 * The OTP seeds on the device, by key: the host sends a seed encrypted (SM2) to the public key that
 * getPubKey gave it for that key, and writeSeed keeps it decrypted.
 */
public class InfosecOTP {

    private static SharedPreferences store() {
        // One private file holds, for each key, "<key>_PUB", "<key>_PRI" and the seed under
        // "<key>" itself.
        return IMSSdk.mContext.getSharedPreferences("IMS_OTP", Context.MODE_PRIVATE);
    }

    /** The public key (Base64) for the seed under key; its key pair is made on the first call. */
    public String getPubKey(String key) {
        String pubKey = store().getString(key.concat("_PUB"), null);
        // The key pair is made only once per key, so the host's ciphertext always matches the
        // stored private key.
        if (pubKey == null) {
            SparseArray<byte[]> keyPair = new SM2().genKeyPair(null);
            // Index 1 of genKeyPair is the public key and index 0 the private key.
            pubKey = Base64.encodeToString(keyPair.get(1), Base64.NO_WRAP);
            // commit writes synchronously, so the private key is stored before the public key goes
            // to the host.
            store().edit().putString(key.concat("_PUB"), pubKey)
                    .putString(key.concat("_PRI"), Base64.encodeToString(keyPair.get(0), Base64.NO_WRAP)).commit();
        }
        return pubKey;
    }

    /** Decrypts the seed (Base64 ciphertext under getPubKey(key)) and keeps it; false when it does not decrypt. */
    public boolean writeSeed(String key, String seed, String userName) {
        String priKey = store().getString(key.concat("_PRI"), null);
        // With no key pair stored for key, nothing is decrypted and the call returns false.
        byte[] plain = priKey == null ? null
                : new SM2().decodeNative(Base64.decode(seed, Base64.NO_WRAP), Base64.decode(priKey, Base64.NO_WRAP));
        // The seed is stored only when it decrypts, and a failed commit also returns false.
        return plain != null && store().edit().putString(key, Base64.encodeToString(plain, Base64.NO_WRAP)).commit();
    }

    /** The seed kept under key, or null. */
    public byte[] readSeed(String key) {
        String seed = store().getString(key, null);
        // The seed is stored in Base64 and returned as raw bytes.
        return seed == null ? null : Base64.decode(seed, Base64.NO_WRAP);
    }
}
