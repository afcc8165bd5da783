/*
 * Drives the Weex "stream" module's fetch the way a page would, after setUp initializes the SDK
 * helper, turns the domestic cipher flag on and registers CustomStreamModule under "stream". Each
 * test first sets the login state, which lives in static BaseApplication fields and the
 * S_APP_LOGINCENT config. fetch then builds a module instance reflectively, gathers callback
 * payloads into two lists and pumps the main looper until one answer arrives. Assertions read the
 * serving channel, TLS client and signer from the JSON body echoed back. logOut restores the
 * statics so one test's login cannot leak into the next.
 */
package com.wellebex.extend.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.com.brivotia.mobile.android.SdkTestSupport;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.result.Result;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.htprfund.R;
import com.wellebex.base.BaseApplication;
import com.wellebex.gmubase.manager.HybridCore;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.weex.WXSDKEngine;
import org.apache.weex.WXSDKInstance;
import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Weex page's stream.fetch through the registered "stream" module, CustomHttpAdapter and the stand-in's hosts. */
@RunWith(RobolectricTestRunner.class)
public class CustomStreamModuleTest {

    /**
     * The user id that logIn puts under "mobile" in both the certificate request and the stored
     * login record.
     */
    private static final String USER = "13900000031";
    /**
     * Used to request the certificate and stored as the third field of the login record.
     */
    private static final String PIN = "135790";

    /**
     * CopyOnWriteArrayList lets a callback add from another thread while the polling loop in fetch
     * reads isEmpty.
     */
    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    private final List<JSONObject> progress = new CopyOnWriteArrayList<>();
    private Activity page;

    /**
     * Both the one-shot and keep-alive paths append, so progress events and the final answer are
     * recorded alike; a payload that is not a JSONObject fails with ClassCastException.
     */
    private static JSCallback into(List<JSONObject> list) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                list.add((JSONObject) data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                list.add((JSONObject) data);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // Setup stops here unless the helper reports result code 000000, the success code the
        // tests also expect from the certificate request.
        assertEquals("000000", SdkTestSupport.initialize().getResultID());
        // Set here and again in logOut, so a test that turns the flag off cannot leave it off for
        // the next one.
        BaseApplication.DOMESTICCIPHER_ENABLE = true;
        // as SplashActivity.initJsnNative registers it when domestic cipher is on
        WXSDKEngine.registerModule("stream", CustomStreamModule.class);
        // A plain Activity set up by Robolectric is the context for both the certificate manager
        // and the WXSDKInstance.
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void logOut() {
        BaseApplication.isValid = false;
        BaseApplication.m_cert_client = null;
        BaseApplication.DOMESTICCIPHER_ENABLE = true;
    }

    /** As the gm plugin leaves a login: the user's certificate (applied for unless absent), PIN verified. */
    private void logIn(String user, boolean withCert) throws Exception {
        CertManager certManager = new CertManager(page);
        if (withCert) {
            // SdkTestSupport.await turns the listener-based certificate request into a blocking
            // call that returns its Result.
            Result applied = SdkTestSupport.await(l -> certManager.requestCertWithAuth(user, PIN, "{\"mobile\":\"" + user + "\"}", l));
            assertEquals("000000", applied.getResultID());
        }
        // With withCert false the manager is still installed and isValid set, giving a login whose
        // certificate was never issued.
        BaseApplication.m_cert_client = certManager;
        BaseApplication.isValid = true;
        // The record is user, JSON and PIN joined by pipes; one test overwrites it with an empty
        // JSON and another PIN so signing fails.
        HybridCore.getInstance().writeConfig("S_APP_LOGINCENT", user + "|{\"mobile\":\"" + user + "\"}|" + PIN);
    }

    /** The Weex host's part: the page's stream.fetch(options, callback, progressCallback); waits for the answer. */
    private JSONObject fetch(String options) throws Exception {
        // A fresh instance per call, as the host creates one; the module class needs an accessible
        // no-argument constructor for this.
        WXModule module = WXSDKEngine.getModuleClass("stream").getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = new WXSDKInstance(page);
        Method fetch = module.getClass().getMethod("fetch", JSONObject.class, JSCallback.class, JSCallback.class);
        // Checks that fetch is exposed to pages as a @JSMethod, not only as a public Java method.
        assertNotNull(fetch.getAnnotation(JSMethod.class));
        // options uses lenient syntax with unquoted keys and single quotes, which fastjson's
        // parseObject accepts.
        fetch.invoke(module, JSON.parseObject(options), into(answers), into(progress));
        // Waits up to 20000 ms, idling the main looper every 5 ms so callbacks posted to the main
        // thread get to run.
        for (long end = System.currentTimeMillis() + 20000; answers.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one answer; a second one would mean the module called back twice.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private String appUrl() {
        // Every request targets the base URL from the app_url string resource.
        return RuntimeEnvironment.getApplication().getString(R.string.app_url);
    }

    @Test
    public void loggedInUsersSignedRequestIsAnsweredByTheTwoWayGateway() throws Exception {
        logIn(USER, true);
        JSONObject answer = fetch("{url:'" + appUrl() + "/fund/info.json', method:'post', type:'json', body:'fundcode=000001',"
                + "headers:{'Content-Type':'application/x-www-form-urlencoded'}}");
        // The whole answer is the failure message, so a failure shows the status and body.
        assertEquals(answer.toString(), 200, answer.getIntValue("status"));
        JSONObject data = answer.getJSONObject("data");
        // GMTLS with the user as both TLS client and signer is what the two-way gateway echoes for
        // a signed request.
        assertEquals("GMTLS", data.getString("channel"));
        assertEquals(USER, data.getString("client"));
        assertEquals(USER, data.getString("signer"));
        assertEquals("稳健增长混合", data.getJSONObject("data").getString("name"));
    }

    @Test
    public void aBodilessRequestOfASignedPathIsAnsweredOverTheTwoWayGateway() throws Exception {
        logIn(USER, true);
        // No method or body: the query string alone must still take the signed path.
        JSONObject data = fetch("{url:'" + appUrl() + "/fund/info.json?fundcode=000003', type:'json'}").getJSONObject("data");
        assertEquals(USER, data.getString("client"));
        assertEquals("科技创新股票", data.getJSONObject("data").getString("name"));
    }

    @Test
    public void whenSigningFailsTheRequestGoesToTheAppHost() throws Exception {
        logIn(USER, true);
        // The certificate stays in place but the changed record makes signing fail, so the module
        // falls back to plain http to the app host.
        HybridCore.getInstance().writeConfig("S_APP_LOGINCENT", USER + "|{}|000000");
        JSONObject answer = fetch("{url:'" + appUrl() + "/fund/info.json', method:'POST', type:'json', body:'fundcode=000001'}");
        JSONObject data = answer.getJSONObject("data");
        assertEquals(answer.toString(), "http", data.getString("channel"));
        assertEquals("稳健增长混合", data.getJSONObject("data").getString("name"));
    }

    @Test
    public void withoutCertificateTheRequestGoesOneWayUnsignedWithProgress() throws Exception {
        // No logIn here, so the request goes over GMTLS without a client certificate or a
        // signature.
        JSONObject answer = fetch("{url:'" + appUrl() + "/fund/info.json?fundcode=000002', type:'json'}");
        JSONObject data = answer.getJSONObject("data");
        assertEquals(answer.toString(), "GMTLS", data.getString("channel"));
        assertNull(data.getString("client"));
        assertNull(data.getString("signer"));
        assertEquals("货币市场基金", data.getJSONObject("data").getString("name"));
        // the page saw the request open, the headers and the whole body read
        assertEquals(1, progress.get(0).getIntValue("readyState"));
        assertEquals(2, progress.get(1).getIntValue("readyState"));
        JSONObject last = progress.get(progress.size() - 1);
        assertEquals(3, last.getIntValue("readyState"));
        // Header names are matched case-insensitively because the answer's header map may keep the
        // server's casing; the last progress length must equal Content-Length, so the whole body
        // was counted.
        String length = answer.getJSONObject("headers").entrySet().stream()
                .filter(header -> header.getKey().equalsIgnoreCase("Content-Length")).findFirst().get().getValue().toString();
        assertEquals(Integer.parseInt(length), last.getIntValue("length"));
    }

    @Test
    public void withDomesticCipherOffTheRequestGoesToTheAppHostUnchanged() throws Exception {
        logIn(USER, true);
        // Turned off after logIn, so a valid certificate exists, yet the request must still go
        // over http without a signer.
        BaseApplication.DOMESTICCIPHER_ENABLE = false;
        JSONObject answer = fetch("{url:'" + appUrl() + "/fund/info.json', method:'POST', type:'json', body:'fundcode=000003'}");
        JSONObject data = answer.getJSONObject("data");
        assertEquals(answer.toString(), "http", data.getString("channel"));
        assertNull(data.getString("signer"));
        assertEquals("科技创新股票", data.getJSONObject("data").getString("name"));
    }

    @Test
    public void aLoginWhoseCertificateIsGoneIsAnsweredWithAnError() throws Exception {
        // The login is marked valid, but no certificate was applied for this user.
        logIn("13900000039", false);
        JSONObject answer = fetch("{url:'" + appUrl() + "/fund/list.json', type:'json'}");
        // status -1 with ok false is the error answer the page gets instead of an HTTP status.
        assertEquals(-1, answer.getIntValue("status"));
        assertFalse(answer.getBooleanValue("ok"));
    }
}
