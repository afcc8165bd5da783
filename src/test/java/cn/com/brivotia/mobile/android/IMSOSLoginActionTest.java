/*
 * Runs IMSOSLoginAction's PC-login steps under Robolectric: each step builds its form with a Begin
 * method, exchange posts it to /ims/os/<path>, and the matching Final method reads the answer.
 * Both tests first register a device for a fresh user and bind a PC with a bind code from
 * GmSignHandler, and only then list PCs, fetch the password or read the login log, since those
 * steps rely on the binding.
 */
package cn.com.brivotia.mobile.android;

import static cn.com.brivotia.mobile.android.SdkTestSupport.await;
import static cn.com.brivotia.mobile.android.SdkTestSupport.initialize;
import static org.junit.Assert.assertEquals;

import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GmSignHandler;

/** The PC-login exchanges against the stand-in; the test does the PC-login manager's part (Begin, post, Final). */
@RunWith(RobolectricTestRunner.class)
public class IMSOSLoginActionTest {

    private IMSOSLoginAction action;

    @Before
    public void setUp() throws Exception {
        // Each test starts from an initialized SDK; any code other than 000000 stops the test
        // here.
        assertEquals("000000", initialize().getResultID());
        action = new IMSOSLoginAction(RuntimeEnvironment.getApplication());
    }

    /** Posts the Begin's parameters to /ims/os/path and hands the checked answer to the Final. */
    static Result exchange(String path, Map<String, String> params, Function<JSONObject, Result> finalStep) throws Exception {
        // The Result handed to listener l is what exchange returns through await; a transport
        // failure gives code IE1009 with the error text, and the Final step is skipped.
        return await(l -> IMSSdk.networkInterface.httpPost("/ims/os/" + path, params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject object) {
                // The Final step gets decodeFilter's output, not the raw answer.
                l.handleResult(finalStep.apply(decodeFilter(object)));
            }

            @Override
            public void onFailed(String errorMsg) {
                l.handleResult(new Result(Constants.LOCAL_ERROR_CODE_IE1009, errorMsg));
            }
        }));
    }

    public static Result register(String user) throws Exception {
        IMSOSLoginAction action = new IMSOSLoginAction(RuntimeEnvironment.getApplication());
        // A separate action is built here so register can be called statically; the device
        // arguments are fixed test values.
        return exchange("deviceRegiste", action.deviceRegisteBegin(user, "old-device", "PC-0", "push-1"),
                response -> action.deviceRegisteFinal(user, response));
    }

    private Result bind(String user, String pcImei, String bindCode) throws Exception {
        return exchange("bind", action.bindBegin(user, "Office PC", pcImei, bindCode), action::bindFinal);
    }

    @Test
    public void bindThenPcListShowsTheBoundPc() throws Exception {
        String user = "13800000102";
        assertEquals("000000", register(user).getResultID());
        // The bind code is issued by GmSignHandler for the same IMEI that bind sends next.
        String bindCode = GmSignHandler.issueBindCode("PC-IMEI-1");
        assertEquals("000000", bind(user, "PC-IMEI-1", bindCode).getResultID());
        // getPCListFinal returns the list as JSON text in the result description; one entry is
        // expected, with the bound IMEI and the name bindBegin sent.
        JSONArray pcs = new JSONArray(exchange("getPCList", action.getPCListBegin(user), action::getPCListFinal).getResultDesc());
        assertEquals(1, pcs.length());
        assertEquals("PC-IMEI-1", pcs.getJSONObject(0).getString("pcimei"));
        assertEquals("Office PC", pcs.getJSONObject(0).getString("pcname"));
    }

    @Test
    public void passwordExchangeDecryptsToThePasswordTheStandInHolds() throws Exception {
        String user = "13800000103";
        assertEquals("000000", register(user).getResultID());
        assertEquals("000000", bind(user, "PC-IMEI-2", GmSignHandler.issueBindCode("PC-IMEI-2")).getResultID());
        Result password = exchange("getPasswd", action.getPasswdBegin(user, "PC-IMEI-2"), action::getPasswdFinal);
        assertEquals("000000", password.getResultID());
        // The description has the form password:code, e.g. abc:123456 splits into abc and 123456;
        // the first part must match GmSignHandler's password for this user and PC, the second must
        // be 6 characters.
        String[] parts = password.getResultDesc().split(":");
        assertEquals(GmSignHandler.passwordOf(user, "PC-IMEI-2"), parts[0]);
        assertEquals(6, parts[1].length());
        // After the password fetch, exactly one login-log entry is expected for this PC.
        JSONArray log = new JSONArray(exchange("getLoginLog", action.getLoginLogBegin(user, "PC-IMEI-2"), action::getLoginLogFinal).getResultDesc());
        assertEquals(1, log.length());
    }
}
