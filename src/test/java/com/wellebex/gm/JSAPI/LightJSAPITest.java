package com.wellebex.gm.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import cn.com.brivotia.mobile.android.managers.CertManager;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.base.BaseApplication;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.jsnative.JsBridge;
import com.wellebex.jsnative.JsNativeManager;
import com.wellebex.view.PinCreateDialog;
import com.wellebex.view.PinVerifyDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;
import standin.GmCaHandler;

/** The gm plugin as the main page calls it through the JS bridge, against the CA of the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LightJSAPITest {

    /**
     * The page's WebView, whose shadow gives both the bridge object and the last script evaluated.
     */
    private WebView webView;
    /**
     * Counts calls, so each call gets its own callback id.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        // The certificate requests go to this server.
        BackendServer.start();
        // a new app process: the SDK not yet started, the domestic cipher on
        BaseApplication.GM_SDK_init = false;
        BaseApplication.DOMESTICCIPHER_ENABLE = true;
        // No client certificate carries over from an earlier test.
        BaseApplication.m_cert_client = null;
        // the plugin registry, as the splash builds it, then its entry into the main page
        Application app = RuntimeEnvironment.getApplication();
        // The registry has to exist before the page's bridge can route gm calls.
        JsNativeManager.getInstance().init(app);
        GmuManager.getInstance().openGmu(app, "gmu://main", null, null);
        // openGmu starts the page as an activity; its intent is taken from the shadow and the page
        // is run through setup.
        PageBaseActivity page = Robolectric.buildActivity(PageBaseActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The WebView is the first child of the page's content frame.
        webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls gm.action as the page's LightJSBridge.call does; the call's id. */
    private String exec(String action, String param) {
        // Pre-increment, so the first call's id is hsbcb_1.
        String callbackId = "hsbcb_" + ++calls;
        ((JsBridge) shadowOf(webView).getJavascriptInterface(JsNativeManager.BRIDGE_NAME))
                .exec(webView.getUrl(), "gm." + action, callbackId, param);
        return callbackId;
    }

    /** The plugin's answer (the "data" of callbackFromNative) to that call, waiting for it. */
    private JSONObject answer(String callbackId) throws Exception {
        // The callback script reads callbackFromNative("hsbcb_1",{...},...); the text between this
        // prefix and the last comma is the result JSON.
        String prefix = "LightJSBridge.callbackFromNative(\"" + callbackId + "\",";
        // Polls every 5 ms for up to 20 s and idles the looper each time, as the answer may come
        // from other threads.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                JSONObject result = new JSONObject(script.substring(prefix.length(), script.lastIndexOf(',')));
                // A bridge-level code other than 0 fails with the whole result as its message; the
                // plugin's own outcome is in data.
                assertEquals(result.toString(), "0", result.getString("code"));
                return result.getJSONObject("data");
            }
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    private JSONObject call(String action, String param) throws Exception {
        return answer(exec(action, param));
    }

    /** The PIN dialog that the call shows, waiting for it. */
    private PinCreateDialog pinDialog() throws Exception {
        // Same polling as answer, up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog counts; a PinVerifyDialog is also a PinCreateDialog, so both
            // kinds match.
            if (dialog instanceof PinCreateDialog && dialog.isShowing()) {
                return (PinCreateDialog) dialog;
            }
        }
        throw new AssertionError("no PIN dialog");
    }

    /** Types the PIN into the dialog and presses its button (confirm, cancel or reset). */
    private static void press(PinCreateDialog dialog, String pin, int button) {
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(pin);
        dialog.getButton(button).performClick();
        // Every button pressed here closes the dialog; the refused five-digit PIN, which leaves it
        // open, is entered without this helper.
        assertFalse(dialog.isShowing());
    }

    private static void assertResult(JSONObject answer, boolean result, String error, String code) throws Exception {
        assertEquals(result, answer.getBoolean("result"));
        assertEquals(error, answer.getString("error"));
        assertEquals(code, answer.getString("errorcode"));
    }

    /** A first loginCert: PinCreate, then the certificate from the CA under that PIN. */
    private void firstLogin(String user, String pin) throws Exception {
        // A mobile with custtype 0, as a first login sends it.
        String id = exec("loginCert", "{\"mobile\":\"" + user + "\",\"custtype\":\"0\"}");
        PinCreateDialog create = pinDialog();
        // With no certificate yet the plain create dialog shows, not the verify one.
        assertFalse(create instanceof PinVerifyDialog);
        press(create, pin, AlertDialog.BUTTON_POSITIVE);
        assertResult(answer(id), true, "", "0");
    }

    private static String savedLogin() {
        return HybridCore.getInstance().readConfig("S_APP_LOGINCENT");
    }

    @Test
    public void loginCertAppliesForACertificateThenVerifiesItsPin() throws Exception {
        String user = "13900000001";
        firstLogin(user, "123456");
        assertTrue(new CertManager(webView.getContext()).isCertExist(user));
        // The saved login is user, request JSON and PIN joined by bars, the JSON being the first
        // request as sent.
        assertEquals(user + "|{\"mobile\":\"" + user + "\",\"custtype\":\"0\"}|123456", savedLogin());

        String id = exec("loginCert", "{\"mobile\":\"" + user + "\"}");
        PinCreateDialog verify = pinDialog();
        assertTrue(verify instanceof PinVerifyDialog);
        // a PIN of other than 6 digits is not taken
        ((EditText) ((ViewGroup) verify.findViewById(android.R.id.custom)).getChildAt(0)).setText("65432");
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(verify.isShowing());
        press(verify, "654321", AlertDialog.BUTTON_POSITIVE);
        // A wrong PIN answers with the tries left, one fewer than PIN_TRIES, and code IE1010.
        assertResult(answer(id), false, "证书PIN码错误,你还有" + (CertManager.PIN_TRIES - 1) + "次输入机会", "IE1010");
        id = exec("loginCert", "{\"mobile\":\"" + user + "\"}");
        press(pinDialog(), "123456", AlertDialog.BUTTON_POSITIVE);
        assertResult(answer(id), true, "", "0");
        // A verified PIN sets the static isValid flag.
        assertTrue(BaseApplication.isValid);
    }

    @Test
    public void aFrozenCertificateOrAForgottenPinGetsANewCertificate() throws Exception {
        String user = "13900000002";
        firstLogin(user, "123456");
        // With state 4 on the CA side, the next loginCert shows the create dialog rather than
        // verify.
        GmCaHandler.setCertState(user, "4");
        // Field 4 is read before and after to tell the old certificate from a new one.
        String serial = new CertManager(webView.getContext()).getCertField(user, 4);
        String id = exec("loginCert", "{\"mobile\":\"" + user + "\"}");
        PinCreateDialog frozen = pinDialog();
        assertFalse(frozen instanceof PinVerifyDialog);
        // Cancelling answers result false with an empty error and code.
        press(frozen, "", AlertDialog.BUTTON_NEGATIVE);
        assertResult(answer(id), false, "", "");

        id = exec("loginCert", "{\"mobile\":\"" + user + "\"}");
        // A PIN in the create dialog gets a new certificate and replaces the saved PIN.
        press(pinDialog(), "111111", AlertDialog.BUTTON_POSITIVE);
        assertResult(answer(id), true, "", "0");
        String renewed = new CertManager(webView.getContext()).getCertField(user, 4);
        assertNotEquals(serial, renewed);
        assertTrue(savedLogin().endsWith("|111111"));

        // PIN forgotten: reset in PinVerify, then a new certificate under a new PIN
        id = exec("loginCert", "{\"mobile\":\"" + user + "\"}");
        PinCreateDialog verify = pinDialog();
        // The neutral button in the verify dialog is the reset, which opens a new create dialog.
        press(verify, "", AlertDialog.BUTTON_NEUTRAL);
        PinCreateDialog create = pinDialog();
        assertNotEquals(verify, create);
        press(create, "222222", AlertDialog.BUTTON_POSITIVE);
        assertResult(answer(id), true, "", "0");
        assertNotEquals(renewed, new CertManager(webView.getContext()).getCertField(user, 4));
        assertTrue(savedLogin().endsWith("|222222"));
    }

    @Test
    public void certInfoAnswersTheCertificatesFields() throws Exception {
        String user = "13900000003";
        firstLogin(user, "123456");
        JSONObject info = call("certInfo", "{}");
        // Subject and issuer DNs with their CNs, and 364 days left on a certificate just issued.
        assertEquals("C=CN,O=HTPR Fund,OU=0,CN=" + user, info.getString("sdn"));
        assertEquals(user, info.getString("scn"));
        assertEquals("C=CN,O=HTPR Fund Stand-in,CN=HTPR GM Test CA", info.getString("udn"));
        assertEquals("HTPR GM Test CA", info.getString("ucn"));
        assertEquals("364", info.getString("leftdays"));
    }

    @Test
    public void autoCertLogsInSilentlyAndRenewsAnExpiredCertificate() throws Exception {
        String user = "13900000004";
        firstLogin(user, "123456");
        // The last dialog from the first login; autoCert must not show another.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertResult(call("autoCert", "{}"), true, "", "0");
        assertTrue(BaseApplication.isValid);
        assertEquals(shown, ShadowDialog.getLatestDialog());

        String serial = new CertManager(webView.getContext()).getCertField(user, 4);
        // Expires the certificate on the CA side; autoCert renews it, giving a new field 4 and 364
        // days left, with the cipher still on.
        GmCaHandler.expire(user);
        assertResult(call("autoCert", "{}"), true, "", "0");
        assertNotEquals(serial, new CertManager(webView.getContext()).getCertField(user, 4));
        assertEquals("364", new CertManager(webView.getContext()).getCertField(user, 7));
        assertTrue(BaseApplication.DOMESTICCIPHER_ENABLE);
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoCertReportsAnUnknownStateAndTurnsTheCipherOff() throws Exception {
        String user = "13900000005";
        firstLogin(user, "123456");
        // With state 2 autoCert still answers success, but turns the domestic cipher off and sends
        // an error report.
        GmCaHandler.setCertState(user, "2");
        int reports = GmCaHandler.errorLogs().size();
        assertResult(call("autoCert", "{}"), true, "", "0");
        assertFalse(BaseApplication.DOMESTICCIPHER_ENABLE);
        // The report arrives later, so this polls up to 10 s for the log count to grow.
        for (long end = System.currentTimeMillis() + 10000; GmCaHandler.errorLogs().size() == reports
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The new report sits at the index of the old count.
        String report = GmCaHandler.errorLogs().get(reports);
        assertTrue(report, report.startsWith("logScene=guomi-androind-getStatusOnLine-lostExpired&logTime="));
        assertTrue(report, report.contains("\"usr\":\"" + user + "\""));
    }

    @Test
    public void logoutCertClearsTheSavedLogin() throws Exception {
        firstLogin("13900000006", "123456");
        assertResult(call("logoutCert", "{}"), true, "", "0");
        assertNull(savedLogin());
        assertFalse(BaseApplication.isValid);
        // With the login cleared, certInfo answers an empty sdn.
        assertEquals("", call("certInfo", "{}").getString("sdn"));
        // nothing saved: autoCert has nothing to log in
        assertResult(call("autoCert", "{}"), true, "", "0");
    }

    @Test
    public void loginCertChecksTheUserAndTheSwitches() throws Exception {
        // An empty mobile gives 1000; a five-character fundacco gives 1002.
        assertResult(call("loginCert", "{\"mobile\":\"\",\"custtype\":\"0\"}"), false, "用户名为空", "1000");
        assertResult(call("loginCert", "{\"fundacco\":\"12345\",\"autoPin\":\"true\"}"), false, "用户名长度不能少于6位", "1002");
        // With the cipher off, loginCert succeeds without a dialog and without applying for a
        // certificate.
        BaseApplication.DOMESTICCIPHER_ENABLE = false;
        assertResult(call("loginCert", "{\"mobile\":\"13900000007\"}"), true, "", "0");
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new CertManager(webView.getContext()).isCertExist("13900000007"));
    }

    @Test
    public void loginCertWithAutoPinAppliesWithoutADialog() throws Exception {
        String user = "880000123456";
        // lognumber carries the user here; autoPin applies without showing a dialog.
        assertResult(call("loginCert", "{\"lognumber\":\"" + user + "\",\"autoPin\":\"true\"}"), true, "", "0");
        assertNull(ShadowDialog.getLatestDialog());
        // autoPin takes the user's last six digits as the PIN: 880000123456 gives 123456, which
        // verifies with result 000000.
        assertEquals("000000", new CertManager(webView.getContext()).verifyPINSync(user, "123456").getResultID());
        assertNotNull(savedLogin());
    }

    @Test
    public void aSecondLoginCertOnOnePluginLogsInItsOwnUser() throws Exception {
        // Thread-safe list, as the callback may be called from another thread.
        List<JSONObject> answers = new CopyOnWriteArrayList<>();
        // A plugin outside the bridge, whose callback records successes and failure messages in
        // order.
        LightJSAPI plugin = new LightJSAPI();
        plugin.setPluginCallback(new IPluginCallback() {
            @Override
            public void sendSuccessInfoJavascript(JSONObject result) {
                answers.add(result);
            }

            @Override
            public void sendFailInfoJavascript(JSONObject data, String code, String msg) {
                answers.add(new JSONObject(Collections.singletonMap("error", msg)));
            }
        });
        String[] logins = {"{\"mobile\":\"880000111111\",\"autoPin\":\"true\"}", "{\"fundacco\":\"880000222222\",\"autoPin\":\"true\"}"};
        for (int i = 0; i < logins.length; i++) {
            plugin.loginCert(new JSONObject(logins[i]));
            // Waits up to 20 s for the answer at index i, idling the looper meanwhile.
            for (long end = System.currentTimeMillis() + 20000; answers.size() <= i && System.currentTimeMillis() < end; Thread.sleep(5)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertResult(answers.get(i), true, "", "0");
        }
        // The saved login is the second user's: the request without autoPin, and PIN 222222, the
        // last six digits of 880000222222.
        assertEquals("880000222222|{\"fundacco\":\"880000222222\"}|222222", savedLogin());
    }
}
