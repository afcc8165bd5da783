// Stand-in for the SDK's native library (SM2 part): a Robolectric shadow of
// cn.com.brivotia.mobile.android.algorithm.SM2 doing the work with Bouncy Castle on curve sm2p256v1.
// Formats (the backend stand-in's CA uses the same):
// - private key: 32 bytes, big-endian d; public key: 65 bytes, 04 || X || Y (uncompressed point);
//   a generated pair is returned as private || public (97 bytes). With a seed, d = SM3(seed) mod (n-1) + 1.
// - signature: SM3withSM2 over msg with the default user ID "1234567812345678", DER SEQUENCE {r, s}.
// - ciphertext: C1 || C3 || C2 (C1 a 65-byte point); the ASN.1 form is
//   SEQUENCE {INTEGER x, INTEGER y, OCTET STRING C3, OCTET STRING C2}. decodeNative takes either form
//   and answers null when the ciphertext does not decrypt.
// - getENative(id, pub): Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), 32 bytes.
package natives;

import cn.com.brivotia.mobile.android.algorithm.SM2;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SM2.class)
public class ShadowSM2 {
    static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);
    private static final SecureRandom RANDOM = new SecureRandom();

    private static byte[] keyPair(BigInteger d) {
        byte[] pub = CURVE.getG().multiply(d).normalize().getEncoded(false);
        byte[] out = Arrays.copyOf(BigIntegers.asUnsignedByteArray(32, d), 32 + pub.length);
        System.arraycopy(pub, 0, out, 32, pub.length);
        return out;
    }

    private static ECPrivateKeyParameters privateKey(byte[] priKey) {
        return new ECPrivateKeyParameters(new BigInteger(1, priKey), DOMAIN);
    }

    private static ECPublicKeyParameters publicKey(byte[] pubKey) {
        return new ECPublicKeyParameters(CURVE.getCurve().decodePoint(pubKey), DOMAIN);
    }

    @Implementation
    protected byte[] genKeyPairNative() {
        return keyPair(BigIntegers.createRandomInRange(BigInteger.ONE, CURVE.getN().subtract(BigInteger.ONE), RANDOM));
    }

    @Implementation
    protected byte[] genKeyPairWithSeedNative(byte[] seed) {
        BigInteger n1 = CURVE.getN().subtract(BigInteger.ONE);
        return keyPair(new BigInteger(1, ShadowSM3.sm3(seed)).mod(n1).add(BigInteger.ONE));
    }

    @Implementation
    protected byte[] signNative(byte[] msg, byte[] priKey, byte[] pubKey) {
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(true, new ParametersWithRandom(privateKey(priKey), RANDOM));
            signer.update(msg, 0, msg.length);
            return signer.generateSignature();
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected boolean verifyNative(byte[] msg, byte[] pubKey, byte[] sign) {
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(false, publicKey(pubKey));
            signer.update(msg, 0, msg.length);
            return signer.verifySignature(sign);
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected byte[] encodeNative(byte[] msg, byte[] pubKey) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(publicKey(pubKey), RANDOM));
            return engine.processBlock(msg, 0, msg.length);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected byte[] ans1EncodeNative(byte[] msg, byte[] pubKey) {
        byte[] raw = encodeNative(msg, pubKey);
        if (raw == null) {
            return null;
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))));
        v.add(new DEROctetString(Arrays.copyOfRange(raw, 65, 97)));
        v.add(new DEROctetString(Arrays.copyOfRange(raw, 97, raw.length)));
        try {
            return new DERSequence(v).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected byte[] decodeNative(byte[] msg, byte[] priKey) {
        try {
            byte[] raw = msg;
            if (msg[0] == 0x30) {
                ASN1Sequence seq = ASN1Sequence.getInstance(msg);
                byte[] c3 = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
                byte[] c2 = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
                raw = new byte[97 + c2.length];
                raw[0] = 4;
                System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()), 0, raw, 1, 32);
                System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()), 0, raw, 33, 32);
                System.arraycopy(c3, 0, raw, 65, 32);
                System.arraycopy(c2, 0, raw, 97, c2.length);
            }
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, privateKey(priKey));
            return engine.processBlock(raw, 0, raw.length);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected byte[] getENative(byte[] id, byte[] pubKey) {
        int bits = id.length * 8;
        byte[] g = CURVE.getG().normalize().getEncoded(false);
        byte[] q = CURVE.getCurve().decodePoint(pubKey).normalize().getEncoded(false);
        return ShadowSM3.sm3(org.bouncycastle.util.Arrays.concatenate(new byte[][] {
                {(byte) (bits >> 8), (byte) bits}, id,
                CURVE.getCurve().getA().getEncoded(), CURVE.getCurve().getB().getEncoded(),
                Arrays.copyOfRange(g, 1, 65), Arrays.copyOfRange(q, 1, 65)}));
    }
}
