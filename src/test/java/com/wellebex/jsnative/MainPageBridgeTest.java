/*
 * Opens the main page the way the app does, then drives its JavaScript bridge and web view client.
 * It checks that the bridge script is injected, that gmu links open a page, and that device info,
 * hook check and log plugins answer. A plugin call passes through the bridge's exec, and the
 * answer arrives as JavaScript that the web view evaluates on the main looper. The call helper
 * polls for that script and unwraps its JSON. Unknown plugins or methods, and a reversed log
 * range, are expected to fail with code 10004 while the page stays open.
 */
package com.wellebex.jsnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.hllog.save.LogSaveManager;
import com.wellebex.loggmu.LogTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.BackendServer;
import standin.LogServerHandler;

/** The main page's plugins, called through the page's bridge as its LightJSBridge.call does. */
@RunWith(RobolectricTestRunner.class)
public class MainPageBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PageBaseActivity page;
    private WebView webView;
    /**
     * Counts bridge calls so that each call gets its own callback id and its answer can be told
     * apart from earlier ones.
     */
    private int calls;

    @Before
    public void openMainPage() throws Exception {
        // Starts the local backend that the log uploads report to, before logging is set up.
        BackendServer.start();
        LogTestSupport.startLogging(app);
        // as the splash's nextMain does, then its entry into the main page
        JsNativeManager.getInstance().init(app);
        GmuManager.getInstance().openGmu(app, "gmu://main", null, null);
        // openGmu only starts an activity, so the page is built from the intent it sent.
        Intent main = shadowOf(app).getNextStartedActivity();
        page = Robolectric.buildActivity(PageBaseActivity.class, main).setup().get();
        // The page's web view is the first child of its content view.
        webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void loadedPageGetsTheBridgeScriptAndGmuLinksOpenTheirPage() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Finishing a page load injects the bridge script.
        client.onPageFinished(webView, webView.getUrl());
        assertEquals(JsNativeManager.BRIDGE_JS, shadowOf(webView).getLastEvaluatedJavascript());

        // An http link stays in the web view and starts no activity, while a gmu link is taken
        // over and opens a new page.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:18321/news.html"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "gmu://main"));
        assertEquals(PageBaseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getDeviceInfoAnswersBrandAndModel() throws Exception {
        JSONObject answer = call("cfnative.getDeviceInfo", new JSONObject(), 20000);

        assertEquals("0", answer.getString("code"));
        assertEquals(Build.BRAND, answer.getJSONObject("data").getString("brand"));
        assertEquals(Build.MODEL, answer.getJSONObject("data").getString("model"));
    }

    @Test
    public void isHookAnswersNothingAndKeepsTheAppWhenNotHooked() throws Exception {
        // Only a short wait is used here: no callback within it means the plugin gave no answer,
        // and no toast or closing follows.
        assertNull(call("cfsafe.isHook", new JSONObject(), 2500));

        assertNull(ShadowToast.getLatestToast());
        assertFalse(page.isFinishing());
    }

    @Test
    public void unknownPluginOrMethodFailsAndThePageStays() throws Exception {
        JSONObject noPlugin = call("nosuch.getDeviceInfo", new JSONObject(), 20000);
        JSONObject noMethod = call("cfnative.getNothing", new JSONObject(), 20000);

        assertEquals("10004", noPlugin.getString("code"));
        assertEquals("10004", noMethod.getString("code"));
        assertFalse(page.isFinishing());
        // The bridge still answers normally after the two failed calls.
        assertEquals("0", call("cfnative.getDeviceInfo", new JSONObject(), 20000).getString("code"));
    }

    @Test
    public void logInfoWritesTheDaysLogFileAndNeedsContent() throws Exception {
        JSONObject written = call("log.info", new JSONObject().put("content", "main page opened"), 20000);
        // A log.info call without content fails with 10001.
        JSONObject missing = call("log.info", new JSONObject(), 20000);

        assertEquals("0", written.getString("code"));
        assertEquals("10001", missing.getString("code"));
        // Entries sit in a buffer until they are flushed, so they are written out before the day's
        // folder is read.
        LogSaveManager.getInstance().writeLogsToFileImmediately();
        StringBuilder text = new StringBuilder();
        for (File log : new File(LogTestSupport.logDir(app), day(0)).listFiles()) {
            text.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(text.toString(), text.toString().contains(",I/Light,main page opened"));
    }

    @Test
    public void forceUploadSendsTheRangeAndRefusesStartAfterEnd() throws Exception {
        // Yesterday's folder is given one hour file before the upload, so the range has something
        // to send.
        File yesterday = new File(LogTestSupport.logDir(app), day(-1) + "/10.log");
        yesterday.getParentFile().mkdirs();
        Files.write(yesterday.toPath(), "2000-01-01 10:00:00.000,I/Light,yesterday\n".getBytes(StandardCharsets.UTF_8));

        JSONObject uploaded = call("log.forceUpload", new JSONObject().put("startDate", day(-1)).put("endDate", day(-1)), 20000);
        // A start date after the end date is refused with 10004.
        JSONObject reversed = call("log.forceUpload", new JSONObject().put("startDate", day(0)).put("endDate", day(-1)), 20000);

        assertEquals("上传成功", uploaded.getJSONObject("data").getString("result"));
        // The server keeps the tasks for each device, and the newest one belongs to the upload
        // above.
        List<LogServerHandler.Task> tasks = LogServerHandler.tasksOf(LogTestSupport.DEVICE_ID);
        LogServerHandler.Task task = tasks.get(tasks.size() - 1);
        // Entries in the uploaded zip are named by day folder and hour file.
        assertEquals(Collections.singletonList(day(-1) + "/10.log"), new ArrayList<>(task.uploadedEntries));
        assertTrue(task.uploadedZip.isFile());
        assertEquals("10004", reversed.getString("code"));
    }

    /**
     * Calls the page's bridge as the page's script does; the answer the page's callback gets, or null
     * when none comes within waitMillis.
     */
    private JSONObject call(String action, JSONObject param, long waitMillis) throws Exception {
        // The counter is incremented before use, so the first id is hsbcb_1.
        String callbackId = "hsbcb_" + ++calls;
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface(JsNativeManager.BRIDGE_NAME);
        bridge.exec(webView.getUrl(), action, callbackId, param.toString());
        String prefix = "LightJSBridge.callbackFromNative(\"" + callbackId + "\",";
        // Polls every 20 ms until waitMillis runs out, idling the main looper on each round so
        // that answers posted to it get evaluated.
        for (long end = System.currentTimeMillis() + waitMillis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                // An answer has the form LightJSBridge.callbackFromNative("hsbcb_1",{...},false).
                // The JSON is what lies between the prefix and ",false)", so {"code":"0"} comes
                // back for that script.
                assertTrue(script, script.endsWith(",false)"));
                return new JSONObject(script.substring(prefix.length(), script.length() - ",false)".length()));
            }
        }
        return null;
    }

    private static String day(int days) {
        // Moves by whole 24-hour steps of 86400000 ms from now, so day(-1) is yesterday's date as
        // yyyy-MM-dd.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis() + days * 86400000L));
    }
}
