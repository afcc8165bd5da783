/*
 * Checks the SM3 digest and the SM4 cipher against fixed vectors, and the SM2 keys, signatures and
 * encryption through round trips. Each test builds its own algorithm objects. Ciphertexts and
 * signatures come back as Base64 without line breaks and are decoded before they are compared. A
 * failed decryption, or a mode and IV that do not fit together, shows up as a null return rather
 * than an exception.
 */
package cn.com.brivotia.mobile.android.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SM3 and SM4 against the published test vectors (GB/T 32905, GB/T 32907); SM2 round trips. */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmTest {

    @Test
    public void sm3DigestsTheStandardVector() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(new SM3().digest("abc".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void sm4EncryptsTheStandardVectorAndDecryptsBack() {
        byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
        SM4 sm4 = new SM4();
        // The key also serves as the 16-byte plaintext. A null IV with mode 0 is the ECB case, so
        // padding a block-aligned input adds a whole second block.
        byte[] ecb = Base64.decode(sm4.encrypt(key, null, key, 0), Base64.NO_WRAP);
        // the first block is the standard's; the second is the PKCS#7 padding block
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(ecb, 0, 16));
        assertArrayEquals(key, sm4.decrypt(key, null, ecb, 0));
        byte[] iv = new byte[16];
        byte[] cbc = Base64.decode(sm4.encrypt(key, iv, "plain".getBytes(), 1), Base64.NO_WRAP);
        assertEquals("plain", new String(sm4.decrypt(key, iv, cbc, 1)));
        // A key made from other bytes must not decrypt the CBC text, and decrypt answers null
        // rather than throwing.
        assertNull(sm4.decrypt(sm4.generateSecretKey("other".getBytes()), iv, cbc, 1));
        // Mode 1 with no IV is refused with null, unlike mode 0.
        assertNull(sm4.encrypt(key, null, key, 1));
    }

    @Test
    public void sm2SignsAndVerifies() {
        SM2 sm2 = new SM2();
        // A null seed gives a fresh random pair. Index 0 holds the 32-byte private key and index 1
        // the 65-byte public key.
        SparseArray<byte[]> pair = sm2.genKeyPair(null);
        assertEquals(32, pair.get(0).length);
        assertEquals(65, pair.get(1).length);
        byte[] msg = "to sign".getBytes();
        byte[] sign = Base64.decode(sm2.sign(msg, pair.get(0), pair.get(1)), Base64.NO_WRAP);
        assertTrue(sm2.verify(msg, pair.get(1), sign));
        assertFalse(sm2.verify("changed".getBytes(), pair.get(1), sign));
        // The signature must also fail against an unrelated public key.
        assertFalse(sm2.verify(msg, sm2.genKeyPair(null).get(1), sign));
        // a seeded pair is the same for the same seed
        assertArrayEquals(sm2.genKeyPair("seed").get(1), sm2.genKeyPair("seed").get(1));
    }

    @Test
    public void sm2EncryptsAndDecryptsBothForms() {
        SM2 sm2 = new SM2();
        SparseArray<byte[]> pair = sm2.genKeyPair(null);
        byte[] msg = "secret".getBytes();
        for (boolean asn1 : new boolean[] {false, true}) {
            byte[] cipher = Base64.decode(sm2.encode(msg, pair.get(1), asn1), Base64.NO_WRAP);
            // The ASN.1 form starts with the DER SEQUENCE tag 0x30, and the other form must not.
            assertEquals(asn1, cipher[0] == 0x30);
            assertArrayEquals(msg, sm2.decodeNative(cipher, pair.get(0)));
            // An unrelated private key makes decodeNative answer null.
            assertNull(sm2.decodeNative(cipher, sm2.genKeyPair(null).get(0)));
        }
    }
}
