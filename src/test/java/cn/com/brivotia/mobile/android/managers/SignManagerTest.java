package cn.com.brivotia.mobile.android.managers;

import static cn.com.brivotia.mobile.android.SdkTestSupport.await;
import static cn.com.brivotia.mobile.android.SdkTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import cn.com.brivotia.mobile.android.result.Result;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing with the certificate from the CA stand-in, and verifying locally and at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignManagerTest {

    /**
     * The PIN is shared with QRManagerTest, which gets its certificates through applyCert.
     */
    static final String PIN = "246810";
    private static final String USER = "13900000001";
    /**
     * PLAIN and CHANGED differ in one digit and have the same UTF-8 length. changeContent relies
     * on this to overwrite content inside the DER without changing any length field.
     */
    private static final String PLAIN = "转账 100 元至 6222";
    private static final String CHANGED = "转账 900 元至 6222";

    private SignManager signManager;
    private String cert;

    /** Applies for the user's certificate at the CA stand-in under PIN. */
    static String applyCert(String user) throws Exception {
        CertManager certManager = new CertManager(RuntimeEnvironment.getApplication());
        Result applied = await(l -> certManager.requestCertWithAuth(user, PIN, "{\"mobile\":\"" + user + "\"}", l));
        assertEquals("000000", applied.getResultID());
        // The issued certificate is returned because raw verification needs it explicitly.
        return applied.getResultDesc();
    }

    @Before
    public void setUp() throws Exception {
        assertEquals("000000", initialize().getResultID());
        signManager = new SignManager(RuntimeEnvironment.getApplication());
        cert = applyCert(USER);
    }

    /**
     * signAlgo 0 is the raw form, which needs the certificate. Form 1 is attached and carries the
     * content itself, so it takes no plain bytes. Any other value is detached.
     */
    private boolean verifiesLocally(int signAlgo, String signed, String plain) {
        byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
        return signAlgo == 0 ? signManager.rawVerifyLocal(signed, bytes, cert)
                : signAlgo == 1 ? signManager.attachVerifyLocal(signed) : signManager.detachVerifyLocal(signed, bytes);
    }

    private String verifiedOnline(int signAlgo, String signed, String plain) throws Exception {
        return await(l -> {
            if (signAlgo == 0) {
                signManager.rawVerifyOnLine(signed, plain, cert, l);
            } else if (signAlgo == 1) {
                signManager.attachVerifyOnLine(signed, l);
            } else {
                signManager.detachVerifyOnLine(signed, plain, l);
            }
        }).getResultID();
    }

    /** The attached PKCS#7 with its content changed from PLAIN to CHANGED. */
    private static String changeContent(String signed) {
        byte[] der = Base64.decode(signed, Base64.NO_WRAP);
        byte[] plain = PLAIN.getBytes(StandardCharsets.UTF_8);
        byte[] changed = CHANGED.getBytes(StandardCharsets.UTF_8);
        // Checks every offset for the PLAIN bytes and overwrites each match with CHANGED. The
        // signature bytes stay untouched, so verifying the result must fail.
        for (int i = 0; i + plain.length <= der.length; i++) {
            if (Arrays.areEqual(plain, Arrays.copyOfRange(der, i, i + plain.length))) {
                System.arraycopy(changed, 0, der, i, changed.length);
            }
        }
        return Base64.encodeToString(der, Base64.NO_WRAP);
    }

    @Test
    public void rawAttachedAndDetachedSignaturesVerifyLocallyAndAtTheStandInAndFailForChangedData() throws Exception {
        for (int signAlgo = 0; signAlgo < 3; signAlgo++) {
            final int algo = signAlgo;
            Result signed = await(l -> signManager.sign(USER, PIN, PLAIN.getBytes(StandardCharsets.UTF_8), algo, l));
            assertEquals("000000", signed.getResultID());
            String signature = signed.getResultDesc();
            assertTrue(verifiesLocally(algo, signature, PLAIN));
            assertEquals("000000", verifiedOnline(algo, signature, PLAIN));

            // Raw and detached signatures hold no content, so the unchanged signature is checked
            // against CHANGED. The attached one must have its embedded content changed instead.
            String forged = algo == 1 ? changeContent(signature) : signature;
            assertFalse("algo " + algo, verifiesLocally(algo, forged, CHANGED));
            assertEquals("RS0011", verifiedOnline(algo, forged, CHANGED));
        }
    }

    @Test
    public void signSyncAnswersThePinErrorForAWrongPin() {
        // signSync answers directly without a listener, and a wrong PIN gives the same IE1010 as
        // verifyPIN.
        assertEquals("IE1010", signManager.signSync(USER, "135790", PLAIN.getBytes(StandardCharsets.UTF_8), 0).getResultID());
    }
}
