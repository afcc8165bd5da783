package cn.com.brivotia.mobile.android.managers;

import static cn.com.brivotia.mobile.android.SdkTestSupport.await;
import static cn.com.brivotia.mobile.android.SdkTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.log.JSONFormatter;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GmCaHandler;

/** The certificate manager as the gm plugin drives it, against the CA of the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertManagerTest {

    private CertManager certManager;

    @Before
    public void setUp() throws Exception {
        // The SDK must be initialized before a manager is built or called.
        assertEquals("000000", initialize().getResultID());
        certManager = new CertManager(RuntimeEnvironment.getApplication());
    }

    private Result apply(String user, String pin) throws Exception {
        return await(l -> certManager.requestCertWithAuth(user, pin, "{\"mobile\":\"" + user + "\",\"custtype\":\"0\"}", l));
    }

    private Result status(String user) throws Exception {
        return await(l -> certManager.getStatusOnLine(user, l));
    }

    private Result verify(String user, String pin) throws Exception {
        return await(l -> certManager.verifyPIN(user, pin, l));
    }

    @Test
    public void appliesForACertificateAndVerifiesItsPin() throws Exception {
        String user = "13800000001";
        assertFalse(certManager.isCertExist(user));
        Result applied = apply(user, "112233");
        assertEquals("000000", applied.getResultID());
        assertTrue(certManager.isCertExist(user));
        // On success the description carries the issued certificate, the same string that getCert
        // later reads back from local storage.
        assertEquals(applied.getResultDesc(), certManager.getCert(user));
        // Field 1 is the subject common name, field 0 the whole subject DN, whose OU follows
        // custtype from the auth data, and field 3 the issuer name.
        assertEquals(user, certManager.getCertField(user, 1));
        assertEquals("C=CN,O=HTPR Fund,OU=0,CN=" + user, certManager.getCertField(user, 0));
        assertEquals("HTPR GM Test CA", certManager.getCertField(user, 3));
        assertEquals("364", certManager.getCertField(user, 7));
        JSONObject status = new JSONObject(status(user).getResultDesc());
        assertFalse(status.getBoolean("isexpired"));
        // A freshly issued certificate is reported as not expired with certstate "3".
        assertEquals("3", status.getString("certstate"));

        Result wrong = verify(user, "000000");
        // A wrong PIN gives IE1010 with the tries left as the description. The loop in the next
        // test shows PIN_TRIES is 5, so the first miss leaves 4.
        assertEquals("IE1010", wrong.getResultID());
        assertEquals("4", wrong.getResultDesc());
        assertEquals("000000", verify(user, "112233").getResultID());
        // a right PIN gives all tries back
        assertEquals("4", verify(user, "000000").getResultDesc());
    }

    @Test
    public void locksThePinAfterTheLastWrongTryUntilANewCertificate() throws Exception {
        String user = "13800000002";
        apply(user, "123456");
        // With PIN_TRIES at 5, the misses answer "4", "3", "2" and "1" in turn. The fifth miss
        // locks the PIN.
        for (int left = CertManager.PIN_TRIES - 1; left > 0; left--) {
            assertEquals(String.valueOf(left), verify(user, "654321").getResultDesc());
        }
        assertEquals("IE1045", verify(user, "654321").getResultID());
        // Once the PIN is locked, even the right PIN is refused with IE1045.
        assertEquals("IE1045", verify(user, "123456").getResultID());
        assertTrue(certManager.deleteCert(user));
        assertFalse(certManager.isCertExist(user));
        // After deletion the synchronous check answers IE1005, not a PIN error.
        assertEquals("IE1005", certManager.verifyPINSync(user, "123456").getResultID());
        // A new certificate brings a new PIN whose counter is no longer locked.
        assertEquals("000000", apply(user, "111111").getResultID());
        assertEquals("000000", verify(user, "111111").getResultID());
    }

    @Test
    public void statusFollowsTheCa() throws Exception {
        String user = "13800000003";
        // A user with no certificate at the CA gets RS0003 for the status.
        assertEquals("RS0003", status(user).getResultID());
        apply(user, "123456");
        // GmCaHandler lets the test change the state the CA reports for the user and mark the
        // user's certificate expired.
        GmCaHandler.setCertState(user, "4");
        assertEquals("4", new JSONObject(status(user).getResultDesc()).getString("certstate"));
        GmCaHandler.expire(user);
        assertTrue(new JSONObject(status(user).getResultDesc()).getBoolean("isexpired"));
        // a new certificate replaces the expired one
        apply(user, "123456");
        JSONObject renewed = new JSONObject(status(user).getResultDesc());
        assertFalse(renewed.getBoolean("isexpired"));
        assertEquals("3", renewed.getString("certstate"));
    }

    @Test
    public void theCaRefusesAuthDataOfAnotherUser() throws Exception {
        Result refused = await(l -> certManager.requestCertWithAuth("13800000004", "123456", "{\"mobile\":\"13800000005\"}", l));
        // A mobile in the auth data that differs from the user gives RS0005, and no certificate is
        // stored.
        assertEquals("RS0005", refused.getResultID());
        assertFalse(certManager.isCertExist("13800000004"));
        // auth data that is no JSON fails at the host: Volley's server error
        Result failed = await(l -> certManager.requestCertWithAuth("13800000004", "123456", "mobile=13800000004", l));
        assertEquals("IE1009", failed.getResultID());
        assertEquals("服务器返回错误的响应", failed.getResultDesc());
    }

    @Test
    public void anUnreachableHostGivesIE1023ForTheStatus() throws Exception {
        IMSSdk.networkInterface = new cn.com.brivotia.mobile.android.IMSDefaultNetworkImpl(
                RuntimeEnvironment.getApplication(), "127.0.0.1:1", "", 2000);
        Result result = status("13800000006");
        // A failed connection maps to IE1023 with its own fixed description.
        assertEquals("IE1023", result.getResultID());
        assertEquals("无法连接到服务器", result.getResultDesc());
    }

    @Test
    public void theSdkLogNamesTheUsersCertificate() throws Exception {
        String user = "13800000007";
        apply(user, "123456");
        LogRecord record = new LogRecord(Level.SEVERE, "签名失败");
        // The parameter in the form "userName:" plus the user is what the formatter uses to find
        // the certificate whose DN it writes under user.cert_dn.
        record.setParameters(new Object[] {"userName:" + user});
        JSONObject line = new JSONObject(new JSONFormatter().format(record));
        assertEquals(certManager.getCertField(user, 0), line.getJSONObject("user").getString("cert_dn"));
        assertEquals("签名失败", line.getString("message"));
    }
}
