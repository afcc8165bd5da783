package com.wellebex.gmubase.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding, Base64 text) with a 24-byte key made of the two key parts that the
 * app sets and the key that each call names.
 */
public class Encrypt3Des {
    /**
     * Set by the app and joined with each call's key into the key material.
     */
    public static String sEncryptKey1 = "";
    public static String sEncryptKey2 = "";

    public static String encrypt(String data, String key) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String data, String key) throws Exception {
        // A wrong key or altered text usually fails on the padding check in doFinal.
        byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // Only the first 24 bytes count. A 30-byte join loses its last 6 bytes, and a 20-byte one
        // gets 4 zero bytes appended.
        byte[] material = (sEncryptKey1 + sEncryptKey2 + key).getBytes(StandardCharsets.UTF_8);
        // A new Cipher on each call, as Cipher objects must not be shared across threads.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(material, 24), "DESede"));
        return cipher;
    }
}
