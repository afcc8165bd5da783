// Stand-in for the SDK's native library (SM3 part): a Robolectric shadow of
// cn.com.brivotia.mobile.android.algorithm.SM3 whose native digest is Bouncy Castle's SM3Digest.
package natives;

import cn.com.brivotia.mobile.android.algorithm.SM3;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SM3.class)
public class ShadowSM3 {

    /** The 32-byte SM3 digest of msg. */
    static byte[] sm3(byte[] msg) {
        SM3Digest digest = new SM3Digest();
        digest.update(msg, 0, msg.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    @Implementation
    protected byte[] digestNative(byte[] msg) {
        return msg == null ? null : sm3(msg);
    }
}
