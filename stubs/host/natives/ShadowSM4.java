// Stand-in for the SDK's native library (SM4 part): a Robolectric shadow of
// cn.com.brivotia.mobile.android.algorithm.SM4 doing the work with Bouncy Castle's SM4Engine.
// Formats: keys and IVs are 16 bytes; CBC (encodeNative/decodeNative) and ECB both pad with PKCS#7;
// a decryption that fails (wrong key, bad padding) answers null. genSecretKeyNative(seed) is the
// first 16 bytes of SM3(seed).
package natives;

import cn.com.brivotia.mobile.android.algorithm.SM4;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SM4.class)
public class ShadowSM4 {

    static byte[] crypt(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        BlockCipher engine = iv == null ? new SM4Engine() : CBCBlockCipher.newInstance(new SM4Engine());
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine);
        KeyParameter keyParameter = new KeyParameter(key);
        cipher.init(encrypt, iv == null ? keyParameter : new ParametersWithIV(keyParameter, iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            length += cipher.doFinal(out, length);
            return Arrays.copyOf(out, length);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected byte[] genSecretKeyNative(byte[] seed) {
        return Arrays.copyOf(ShadowSM3.sm3(seed), 16);
    }

    @Implementation
    protected byte[] encodeNative(byte[] secretKey, byte[] iv, byte[] sourceData) {
        return crypt(true, secretKey, iv, sourceData);
    }

    @Implementation
    protected byte[] decodeNative(byte[] secretKey, byte[] iv, byte[] encData) {
        return crypt(false, secretKey, iv, encData);
    }

    @Implementation
    protected byte[] encryptECBNative(byte[] secretKey, byte[] sourceData) {
        return crypt(true, secretKey, null, sourceData);
    }

    @Implementation
    protected byte[] decryptECBNative(byte[] secretKey, byte[] encData) {
        return crypt(false, secretKey, null, encData);
    }
}
