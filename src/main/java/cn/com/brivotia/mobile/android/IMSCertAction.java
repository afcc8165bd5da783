package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.algorithm.SM4;

/**
 * The user's certificate on the device: the certificate (Base64 DER) and its SM2 private key,
 * SM4-encrypted under a key made from the user name and PIN, in the user's store.
 */
public class IMSCertAction extends IMSAction {

    private static final String KEY_CERT = "cert";
    private static final String KEY_PRIVATE_KEY = "encPriKey";

    public IMSCertAction(Context context) {
        super(context);
    }

    public boolean certExist(String userName) {
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(getCertString(userName))
                && getUserSP(userName).contains(KEY_PRIVATE_KEY);
    }

    /** The certificate as Base64 DER, or null. */
    public String getCertString(String userName) {
        return getUserSP(userName).getString(KEY_CERT, null);
    }

    private static byte[] pinKey(String userName, String pin) {
        // The key comes from the bytes of "userName:pin" in the default charset; changing the
        // separator or charset makes stored keys unreadable.
        return new SM4().generateSecretKey(userName.concat(":").concat(pin).getBytes());
    }

    /** Stores the certificate and its private key under the PIN; true when written. */
    public boolean saveCert(String userName, String pin, String cert, byte[] priKey) {
        String encrypted = new SM4().encrypt(pinKey(userName, pin), null, priKey, 0);
        // clear() first drops everything of the earlier certificate, including CertManager's PIN
        // try count kept in this store. commit writes at once and returns whether it succeeded.
        return encrypted != null && getUserSP(userName).edit().clear()
                .putString(KEY_CERT, cert).putString(KEY_PRIVATE_KEY, encrypted).commit();
    }

    /** The private key decrypted with the PIN: null, or a wrong key, when the PIN is wrong. */
    public byte[] getPrivateKey(String userName, String pin) {
        String encrypted = getUserSP(userName).getString(KEY_PRIVATE_KEY, null);
        // What encrypt returned was stored as text, so it is Base64-decoded before decrypting.
        return encrypted == null ? null
                : new SM4().decrypt(pinKey(userName, pin), null, Base64.decode(encrypted, Base64.NO_WRAP), 0);
    }

    public boolean deleteCert(String userName) {
        // This also clears the PIN try count kept in the same store.
        return getUserSP(userName).edit().clear().commit();
    }
}
