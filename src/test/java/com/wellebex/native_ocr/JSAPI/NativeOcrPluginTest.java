package com.wellebex.native_ocr.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrozo.android.activity.OcrCameraTest;
import com.evrozo.android.activity.WCameraActivity;
import com.evrozo.engine.EngineConfig;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.jsnative.JsBridge;
import com.wellebex.jsnative.JsNativeManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import standin.ShadowCameraDevice;
import standin.ShadowYuvImage;

/**
 * Native graphics gives real pixels and real JPEG output. The base64 of a JPEG's leading FF D8 FF
 * bytes is "/9j/", which the assertions check for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowCameraDevice.class, ShadowYuvImage.class})
public class NativeOcrPluginTest {
    // Card texts handed to OcrCameraTest to build pictures and frames; the recognised fields are
    // compared against these values.
    private static final String ID_CARD = "{\"NAME\":\"张三\",\"SEX\":\"男\",\"FOLK\":\"汉\",\"BIRTHDAY\":\"1990-01-02\","
            + "\"ADDRESS\":\"北京市东城区1号\",\"NUM\":\"110101199001020011\"}";
    private static final String BANK_CARD = "{\"TBANK_NUM\":\"6222020200112233445\",\"TBANK_NAME\":\"工商银行\","
            + "\"TBANK_ORGCODE\":\"01020000\",\"TBANK_CLASS\":\"借记卡\",\"TBANK_CARD_NAME\":\"牡丹卡\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private PageBaseActivity page;
    private WebView webView;

    @Before
    public void openMainPage() {
        OcrCameraTest.setUpCameras(app);
        // Storage is granted so the album path runs without a prompt. Only the camera-denial test
        // denies anything.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as the splash's start of the main page does
        JsNativeManager.getInstance().init(app);
        GmuManager.getInstance().openGmu(app, "gmu://main", null, null);
        // openGmu only starts an intent, so the page activity is built from the intent it started.
        page = Robolectric.buildActivity(PageBaseActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls native_ocr through the page's bridge as the page's LightJSBridge.call does; the start dialog's second passes. */
    private void call(String method, String param) {
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface(JsNativeManager.BRIDGE_NAME);
        bridge.exec(webView.getUrl(), "native_ocr." + method, "hsbcb_1", param);
        shadowOf(Looper.getMainLooper()).idle();
        // The extra second runs work posted with a delay of up to one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The page's answer to the call: what LightJSBridge.callbackFromNative gets. */
    private JSONObject answer() throws Exception {
        JSONObject answer = reply();
        // The whole reply is the failure message, so a wrong code shows its msg.
        assertEquals(answer.toString(), "0", answer.getString("code"));
        return answer.getJSONObject("data");
    }

    /** The page's whole reply: code, msg and data. */
    private JSONObject reply() throws Exception {
        String prefix = "LightJSBridge.callbackFromNative(\"hsbcb_1\",";
        // Recognition runs off the main thread, so this polls up to 1000 × 10 ms = 10 s and drains
        // the main looper each time so a posted answer gets evaluated.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                // Strips the prefix and the trailing ",false)", leaving only the JSON argument.
                return new JSONObject(script.substring(prefix.length(), script.length() - ",false)".length()));
            }
        }
        throw new AssertionError("no answer");
    }

    private void pick(String card) throws Exception {
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(app.getCacheDir(), "card.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 800×600 picture with the card in the centred 300×300 square from (250,150) to
            // (550,450), saved as a quality-95 JPEG.
            OcrCameraTest.picture(800, 600, card, new Rect(250, 150, 550, 450)).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void albumIdCardAnswersFieldsPicturesAndStoredFiles() throws Exception {
        call("certificate_front", "{\"sourceType\":\"photo\",\"screenshot\":\"true\"}");
        pick(ID_CARD);
        OcrCameraTest.screenshot(page, "ocr_album_decoding");

        JSONObject answer = answer();
        JSONObject info = answer.getJSONObject("info");
        assertEquals("张三", info.getString("name"));
        assertEquals("110101199001020011", info.getString("num"));
        // A field the card lacks comes back as an empty string, not as a missing key.
        assertEquals("", info.getString("period"));
        assertTrue(answer.getString("image").startsWith("data:image/jpeg;base64,/9j/"));
        assertTrue(answer.getString("small_image").startsWith("data:image/jpeg;base64,/9j/"));
        assertEquals(2, answer.getJSONArray("resourcePaths").length());
        String key = answer.getJSONArray("resourcePaths").getString(1);
        // The reported size must equal the stored file's length, so sizes line up with
        // resourcePaths by index.
        assertEquals(new File(GmuUtils.getCommonFilePath(key)).length(), answer.getJSONArray("sizes").getLong(1));
        assertTrue(answer.getJSONArray("sizes").getLong(1) > 0);
    }

    @Test
    public void albumBankCardAnswersFieldsOnly() throws Exception {
        call("bankcard_front", "{\"sourceType\":\"photo\",\"ocrReturnLightResouce\":false}");
        pick(BANK_CARD);

        JSONObject answer = answer();
        assertEquals("6222020200112233445", answer.getJSONObject("info").getString("bank_num"));
        assertEquals("牡丹卡", answer.getJSONObject("info").getString("card_name"));
        // With ocrReturnLightResouce false the answer holds the recognised fields without images
        // or stored files.
        assertFalse(answer.has("image"));
        assertFalse(answer.has("resourcePaths"));
    }

    @Test
    public void cameraScanAnswersTheCardItReads() throws Exception {
        call("certificate_back", "{}");
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(WCameraActivity.class.getName(), started.getComponent().getClassName());
        // The engine config travels as a serializable extra keyed by its class's simple name.
        EngineConfig config = (EngineConfig) started.getSerializableExtra(EngineConfig.class.getSimpleName());
        assertEquals(EngineConfig.TipBitmapType.IDCARD_EMBLEM, config.getTipBitmapType());

        WCameraActivity camera = OcrCameraTest.open(WCameraActivity.class, started);
        shadowOf(OcrCameraTest.camera(camera)).invokePreviewCallback(OcrCameraTest.frameForFinder(camera, ID_CARD));
        OcrCameraTest.waitFor(camera);

        JSONObject info = answer().getJSONObject("info");
        assertEquals("张三", info.getString("name"));
        assertEquals("北京市东城区1号", info.getString("address"));
    }

    @Test
    public void deniedCameraTellsWhatWasAsked() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        call("bankcard_back", "{\"ocrScanNeedStorage\":false}");
        // With ocrScanNeedStorage false, only CAMERA may be asked for. The request fragment keeps
        // the list in its private "permissions" field.
        PermissionsHelper.RequestFragment request = (PermissionsHelper.RequestFragment) page.getFragmentManager().findFragmentByTag("gmu_permissions");
        String[] asked = ReflectionHelpers.getField(request, "permissions");
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), Arrays.asList(asked));

        request.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("需要开启摄像头权限，才能使用该功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** An engine whose start-up fails, as an expired or unlicensed one does. */
    @Implements(TRECAPIImpl.class)
    public static class ShadowEngineNotStarting {
        @Implementation
        protected TStatus TR_StartUP(Context context, String key) {
            return TStatus.TR_ENGINE_ERROR;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.idcard", shadows = ShadowEngineNotStarting.class)
    public void albumTellsThePageWhenTheEngineDoesNotStart() throws Exception {
        call("certificate_front", "{\"sourceType\":\"photo\"}");
        pick(ID_CARD);

        assertEquals("10004", reply().getString("code"));
        // A failed start must report 10004 and close the decoding dialog as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void screenshotOfPictureOverTheLimitAtAnyQualityIsStillSent() {
        Bitmap noise = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Seeded random noise barely compresses, so no JPEG quality brings it under a limit of 1.
        // An image must still come back once the quality steps run out.
        Random random = new Random(1);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                noise.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        assertTrue(LightJSAPI.bitmapToBase64(noise, 1).startsWith("data:image/jpeg;base64,/9j/"));
    }
}
