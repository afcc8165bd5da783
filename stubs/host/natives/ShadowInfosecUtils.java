// Stand-in for the SDK's native library (InfosecUtils part): a Robolectric shadow of
// cn.com.brivotia.mobile.android.InfosecUtils. deriveKeyFromPlainNative(plain, len) is the SM3 key
// derivation function of SM2 (KDF2 with SM3: SM3(plain || counter) from counter 1, cut to len bytes).
package natives;

import cn.com.brivotia.mobile.android.InfosecUtils;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InfosecUtils.class)
public class ShadowInfosecUtils {

    @Implementation
    protected static byte[] deriveKeyFromPlainNative(byte[] plain, int len) {
        KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SM3Digest());
        kdf.init(new KDFParameters(plain, null));
        byte[] key = new byte[len];
        kdf.generateBytes(key, 0, len);
        return key;
    }
}
