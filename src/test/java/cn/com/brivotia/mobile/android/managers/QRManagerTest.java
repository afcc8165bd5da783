package cn.com.brivotia.mobile.android.managers;

import static cn.com.brivotia.mobile.android.SdkTestSupport.await;
import static cn.com.brivotia.mobile.android.SdkTestSupport.initialize;
import static cn.com.brivotia.mobile.android.managers.SignManagerTest.PIN;
import static cn.com.brivotia.mobile.android.managers.SignManagerTest.applyCert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import cn.com.brivotia.mobile.android.IMSOSLoginActionTest;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;

import com.example.htprfund.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GmSignHandler;

/** QR-code login of a PC (the stand-in's QR codes) with the certificate or with an OTP. */
@RunWith(RobolectricTestRunner.class)
public class QRManagerTest {

    private QRManager qrManager;

    @Before
    public void setUp() throws Exception {
        assertEquals("000000", initialize().getResultID());
        qrManager = new QRManager(RuntimeEnvironment.getApplication());
    }

    private Result byCert(String user, String qrCode) throws Exception {
        return await(l -> qrManager.qrLoginByCert(user, PIN, qrCode, 0, l));
    }

    @Test
    public void qrLoginByCertLogsInForAnIssuedChallengeAndRefusesOthers() throws Exception {
        String user = "13900000011";
        applyCert(user);
        String qrCode = GmSignHandler.issueQRCode();
        assertEquals("000000", byCert(user, qrCode).getResultID());
        assertEquals(user, GmSignHandler.qrLoginUser(qrCode));
        String forged = "qrlogin|0123456789abcdef";
        assertEquals("RS0021", byCert(user, forged).getResultID());
        assertNull(GmSignHandler.qrLoginUser(forged));
        // Text that is not in the login format at all answers IE1013 instead.
        assertEquals("IE1013", byCert(user, "not a login code").getResultID());
    }

    @Test
    public void qrLoginByTokenAnswersWithAnOtpOfTheRegisteredDevice() throws Exception {
        // an app in collaborative mode: registering the device gives it an OTP seed
        Context context = RuntimeEnvironment.getApplication();
        // Initializes again with a different app ID and secret, replacing the initialization from
        // setUp for this test only.
        assertEquals("000000", await(l -> IMSSdk.initialization(context, context.getString(R.string.GM_URL_CERTMANAGER),
                context.getString(R.string.GM_CA_ROOT),
                "htprfund-otp", "htprfund-standin-otp-secret", l)).getResultID());
        String user = "13800000101";
        applyCert(user);
        // The device has to be registered after the certificate exists and before the OTP login.
        assertEquals("000000", IMSOSLoginActionTest.register(user).getResultID());
        String qrCode = GmSignHandler.issueQRCode();
        // The OTP answer must log in the same user as the certificate path does.
        assertEquals("000000", await(l -> qrManager.qrLoginByToken(user, PIN, qrCode, l)).getResultID());
        assertEquals(user, GmSignHandler.qrLoginUser(qrCode));
    }
}
