/*
 * Drives the OCR camera screens under Robolectric with shadowed cameras and native graphics. Test
 * cards are drawn as real QR codes holding JSON, and those pictures are fed in as preview frames,
 * as taken pictures, or as chosen photo files. Each test then reads the outcome in two places. One
 * is the static gmuCallback, which the test points at its own answers list. The other is the
 * result intent the screen finishes with. Several helpers are public static, so the camera view
 * tests can reuse the camera setup, the screen opening and the private camera lookup.
 */
package com.evrozo.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.SurfaceView;
import android.view.View;

import com.evrozo.android.cameraview.R;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.idcard.TFieldID;
import com.idcard.TRECAPIImpl;
import com.idcard.TengineID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.ShadowCameraDevice;
import standin.ShadowYuvImage;

/**
 * Native graphics mode gives Bitmap real pixels, so QR codes drawn here can be read back. The two
 * shadows replace the camera device and YuvImage for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowCameraDevice.class, ShadowYuvImage.class})
public class OcrCameraTest {
    // Encoded into QR codes by picture(); the name, number and address asserted below come
    // straight from this text.
    private static final String ID_CARD = "{\"NAME\":\"张三\",\"SEX\":\"男\",\"FOLK\":\"汉\",\"BIRTHDAY\":\"1990-01-02\","
            + "\"ADDRESS\":\"北京市东城区1号\",\"NUM\":\"110101199001020011\"}";
    // Read only by the bank card engine. The ID card test feeds it to show that a card of the
    // wrong kind does not end the scan.
    private static final String BANK_CARD = "{\"TBANK_NUM\":\"6222020200112233445\",\"TBANK_NAME\":\"工商银行\","
            + "\"TBANK_ORGCODE\":\"01020000\",\"TBANK_CLASS\":\"借记卡\",\"TBANK_CARD_NAME\":\"牡丹卡\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the page would get: JSON text, card picture, small picture. */
    private final List<Object[]> answers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        setUpCameras(app);
        // The callback is static, so each test points it at its own fresh list. Otherwise answers
        // would go to a list left over from an earlier test instance.
        CameraActivity.gmuCallback = (json, bitmap, small) -> answers.add(new Object[]{json, bitmap, small});
    }

    /** Two cameras (back at 90, front at 270) with a usable preview size, flash, and the permission. */
    public static void setUpCameras(Application app) {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 gets facing 0 (back) and id 1 gets facing 1 (front), matching the CameraInfo
            // facing constants.
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // The camera is opened only to reach its shadowed parameters. It is released so that
            // the screen can open it later.
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            shadowOf(parameters).addSupportedPreviewSize(1280, 720);
            shadowOf(parameters).setSupportedFlashModes("auto", "on", "off", "torch");
            // Raw parameter key for the supported picture sizes, given as comma-separated WxH
            // pairs.
            parameters.set("picture-size-values", "1280x720,800x600");
            camera.release();
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Without this feature flag the flash button test could not expect torch and off modes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    private static EngineConfig config(TengineID engineId, boolean started) {
        TRECAPIImpl engine = new TRECAPIImpl();
        if (started) {
            // When started is false the engine is never started up, which the code-700 test relies
            // on.
            engine.TR_StartUP(null, engine.TR_GetEngineTimeKey());
        }
        EngineConfig config = new EngineConfig(engine, engineId);
        config.setMakeMeasureSpec(true); // as the native_ocr plugin sets it
        return config;
    }

    private <T extends CameraActivity> T open(Class<T> type, EngineConfig config) {
        // The config travels under the key "EngineConfig", the simple class name, so the screen
        // must read it under that same key.
        return open(type, new Intent(app, type).putExtra(EngineConfig.class.getSimpleName(), config));
    }

    /** The screen that intent starts, its preview surface ready. */
    public static <T extends CameraActivity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so views are laid
        // out before the surface event below.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        // The fake holder does not report a surface by itself. This emits a change at the view's
        // laid-out size, as a real holder would once the surface exists.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        return activity;
    }

    public static Camera camera(CameraActivity activity) {
        // Reads the private field named "camera" from the view implementation, so renaming that
        // field breaks every test that calls this.
        return ReflectionHelpers.getField(activity.cameraView.getCameraViewImpl(), "camera");
    }

    /** A white w x h picture with the card's QR code filling `where`. */
    public static Bitmap picture(int w, int h, String card, Rect where) throws Exception {
        // The UTF-8 hint keeps the Chinese field values intact. The matrix is asked for exactly
        // the size of `where`.
        BitMatrix code = new QRCodeWriter().encode(card, BarcodeFormat.QR_CODE, where.width(), where.height(),
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Each dark module is offset by the rectangle's top-left corner; everything
                    // else stays white.
                    bitmap.setPixel(where.left + x, where.top + y, Color.BLACK);
                }
            }
        }
        return bitmap;
    }

    /** A 1280x720 preview frame whose code, once turned upright (sensor at 90), is inside the finder. */
    public static byte[] frameForFinder(CameraActivity activity, String card) throws Exception {
        // The finder frame's bounds, in view pixels.
        Rect finder = activity.cameraView.calculationRect(false, false).getBounds();
        // The code's side is four fifths of the finder's shorter edge; for a 600x380 finder that
        // is 380 * 4 / 5 = 304.
        int side = Math.min(finder.width(), finder.height()) * 4 / 5;
        // Maps the finder centre from the upright view into the landscape sensor frame, using view
        // pixels unscaled. A sensor at 90 is turned clockwise for display, so view (cx, cy) comes
        // from frame (cy, 720 - cx). For example, centre (360, 500) becomes frame point (500,
        // 360).
        int x = finder.centerY();
        int y = 720 - finder.centerX();
        // Centres the square code on that frame point and turns the picture into the bytes the
        // preview callback delivers.
        return ShadowCameraDevice.frameOf(picture(1280, 720, card, new Rect(x - side / 2, y - side / 2, x + side / 2, y + side / 2)));
    }

    public static void waitFor(Activity activity) throws InterruptedException {
        // Idles the main looper so results posted from background decoding are delivered. The wait
        // is capped at 500 rounds of 10 ms, about 5 seconds. It ends early once the screen
        // finishes and never fails on timeout, so callers assert afterwards.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void waitForFrameDone(CameraActivity activity) throws InterruptedException {
        // The implementation's private flag stays set while a preview frame is being handled.
        // Tests that expect the screen to stay open wait on this flag, because waitFor would spin
        // its full 5 seconds.
        AtomicBoolean busy = ReflectionHelpers.getField(activity.cameraView.getCameraViewImpl(), "processingFrame");
        for (int i = 0; i < 500 && busy.get(); i++) {
            Thread.sleep(10);
        }
        // One idle after the flag clears runs whatever the frame posted to the main thread, such
        // as the mode change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        v.draw(canvas);
        // A dialog has its own window, outside the activity's decor view, so it must be drawn onto
        // the same canvas separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            // Measured at most the screen size, then laid out at its measured size, because the
            // dialog's window is never laid out under the test.
            d.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.AT_MOST));
            d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            // Centres the dialog: on a 1080x1920 screen a 600x400 dialog is drawn at offset (240,
            // 760).
            canvas.translate((v.getWidth() - d.getWidth()) / 2f, (v.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // mkdirs is harmless when the folder exists. PNG quality 100 is lossless.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static InfoCollection resultInfo(Activity activity) {
        // Every result that carries an info object is expected with code 601, whether the info
        // reports success (200) or a failure such as 700 or 802.
        assertEquals(601, shadowOf(activity).getResultCode());
        return (InfoCollection) shadowOf(activity).getResultIntent().getSerializableExtra("info");
    }

    @Test
    public void scanReadsIdCardFromPreviewFrameAndAnswers() throws Exception {
        EngineConfig config = config(TengineID.TIDCARD2, true);
        config.setTipBitmapType(EngineConfig.TipBitmapType.IDCARD_PORTRAIT);
        WCameraActivity activity = open(WCameraActivity.class, config);
        // Taken before any frame arrives, so the picture shows the idle scan screen with its
        // portrait tip.
        screenshot(activity, "ocr_scan");

        // A single frame with the card in the finder must be enough to finish the scan.
        shadowOf(camera(activity)).invokePreviewCallback(frameForFinder(activity, ID_CARD));
        waitFor(activity);

        assertTrue(activity.isFinishing());
        assertEquals(1, answers.size());
        JSONObject json = new JSONObject((String) answers.get(0)[0]);
        assertEquals("张三", json.getString("name"));
        assertEquals("110101199001020011", json.getString("num"));
        // The answer JSON includes issue as an empty string, although the card text has no such
        // field.
        assertEquals("", json.getString("issue"));
        // The second and third entries are the card picture and the small picture, both required
        // to be present.
        assertNotNull(answers.get(0)[1]);
        assertNotNull(answers.get(0)[2]);
        InfoCollection info = resultInfo(activity);
        assertEquals(200, info.getCode());
        assertEquals("北京市东城区1号", info.getFieldString(TFieldID.ADDRESS));
    }

    @Test
    public void frameWithoutCardKeepsScanningUntilOneHasIt() throws Exception {
        WCameraActivity activity = open(WCameraActivity.class, config(TengineID.TIDCARD2, true));
        // An opaque white frame with no code at all.
        Bitmap blank = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        shadowOf(camera(activity)).invokePreviewCallback(ShadowCameraDevice.frameOf(blank));
        // waitForFrameDone rather than waitFor, because the screen is expected to stay open.
        waitForFrameDone(activity);
        assertFalse(activity.isFinishing());
        assertTrue(answers.isEmpty());

        shadowOf(camera(activity)).invokePreviewCallback(frameForFinder(activity, BANK_CARD));
        waitForFrameDone(activity);
        // The bank card's code is readable but of the wrong kind, so the scan goes on.
        assertFalse("an ID card engine does not read a bank card", activity.isFinishing());

        shadowOf(camera(activity)).invokePreviewCallback(frameForFinder(activity, ID_CARD));
        // The third frame finishes the screen, and only one answer is given for all three frames.
        waitFor(activity);
        assertTrue(activity.isFinishing());
        assertEquals(1, answers.size());
    }

    @Test
    public void takeModeReadsBankCardFromTakenPicture() throws Exception {
        EngineConfig config = config(TengineID.TIDBANK, true);
        config.setEngingModeType(EngineConfig.EngingModeType.TAKE);
        WCameraActivity activity = open(WCameraActivity.class, config);
        // Take mode shows the capture button from the start, unlike scan mode.
        assertEquals(View.VISIBLE, activity.captureButton.getVisibility());
        // The picture the capture hands back: a 300x300 code centred in the 1280x720 scene (490 +
        // 150 = 640, 210 + 150 = 360).
        ShadowCameraDevice.scene = picture(1280, 720, BANK_CARD, new Rect(490, 210, 790, 510));

        activity.captureButton.performClick();
        waitFor(activity);

        assertTrue(activity.isFinishing());
        JSONObject json = new JSONObject((String) answers.get(0)[0]);
        assertEquals("6222020200112233445", json.getString("bank_num"));
        assertEquals("牡丹卡", json.getString("card_name"));
        // For a bank card the third entry is the picture of the card number.
        assertNotNull("the card number's picture", answers.get(0)[2]);
        assertEquals("工商银行", resultInfo(activity).getFieldString(TFieldID.TBANK_NAME));
    }

    @Test
    public void takenPictureWithoutCardFinishesWithoutAnswer() throws Exception {
        EngineConfig config = config(TengineID.TIDBANK, true);
        config.setEngingModeType(EngineConfig.EngingModeType.TAKE);
        WCameraActivity activity = open(WCameraActivity.class, config);
        // A fresh bitmap is fully transparent, so the taken picture holds nothing to read.
        ShadowCameraDevice.scene = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);

        activity.captureButton.performClick();
        waitFor(activity);

        // Unlike scan mode, a failed taken picture still ends the screen, but the callback is
        // never given an answer.
        assertTrue(activity.isFinishing());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void modeChangeSwitchesBetweenScanAndTake() throws Exception {
        EngineConfig config = config(TengineID.TIDCARD2, true);
        config.setShowModeChange(true);
        WCameraActivity activity = open(WCameraActivity.class, config);
        // Scan mode keeps the capture button invisible rather than gone.
        assertEquals(View.INVISIBLE, activity.captureButton.getVisibility());

        activity.tv_mode_change.performClick();
        // The switch into take mode waits for the next processed frame, so the button stays hidden
        // until one arrives.
        assertEquals("scan mode switches at the next frame", View.INVISIBLE, activity.captureButton.getVisibility());
        Bitmap blank = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        shadowOf(camera(activity)).invokePreviewCallback(ShadowCameraDevice.frameOf(blank));
        waitForFrameDone(activity);
        assertEquals(View.VISIBLE, activity.captureButton.getVisibility());
        // The mode flag and the button change together.
        assertTrue(activity.abCurrentModeIsTaken.get());

        // Switching back to scan mode takes effect at once, with no frame needed.
        activity.tv_mode_change.performClick();
        assertEquals(View.INVISIBLE, activity.captureButton.getVisibility());
        assertFalse(activity.abCurrentModeIsTaken.get());
    }

    @Test
    public void closeFinishesWithoutAnswer() {
        WCameraActivity activity = open(WCameraActivity.class, config(TengineID.TIDCARD2, true));
        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
        // Closing never reaches the callback.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void flashAndSwitchCameraChangeTheCamera() {
        WCameraActivity activity = open(WCameraActivity.class, config(TengineID.TIDCARD2, true));
        // The first press turns the torch on and the second press turns the flash off.
        activity.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        activity.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());

        activity.turnButton.performClick();
        // The turn button reopens the camera as id 1, the front camera set up with orientation
        // 270.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Front cameras are mirrored, so with the display unrotated the view is turned by (360 -
        // 270) % 360 = 90.
        assertEquals("front camera at 270 shows at 90", 90, shadowOf(camera(activity)).getDisplayOrientation());
    }

    @Test
    public void engineThatDidNotStartEndsWithCode700() {
        // Uses the base CameraActivity with an engine that was never started.
        Intent intent = new Intent(app, CameraActivity.class)
                .putExtra(EngineConfig.class.getSimpleName(), config(TengineID.TIDCARD2, false));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // The screen finishes during setup itself, with no frame or click needed.
        assertTrue(activity.isFinishing());
        assertEquals(700, resultInfo(activity).getCode());
    }

    @Test
    public void deniedCameraPermissionEndsTheScreen() {
        // Denial is set before the screen is built, so the screen has to ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        WCameraActivity activity = Robolectric.buildActivity(WCameraActivity.class, new Intent(app, WCameraActivity.class)
                .putExtra(EngineConfig.class.getSimpleName(), config(TengineID.TIDCARD2, true))).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Robolectric does not answer permission requests, so the denial is delivered by hand with
        // request code 3002.
        activity.onRequestPermissionsResult(3002, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // The toast text must match this Chinese message exactly.
        assertEquals("没有获得相关权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoActivityReadsChosenPhoto() throws Exception {
        WCameraPhotoActivity activity = open(WCameraPhotoActivity.class, config(TengineID.TIDCARD2, true));
        File photo = new File(app.getCacheDir(), "card.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300x300 code centred in an 800x600 photo, saved as JPEG at quality 95.
            picture(800, 600, ID_CARD, new Rect(250, 150, 550, 450)).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        activity.findViewById(R.id.tv_custom_view_photo).performClick();
        // The chooser intent the click started is answered with the file's URI, as a gallery
        // would.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Taken right after the photo arrives, while decoding is still under way.
        screenshot(activity, "ocr_photo_decoding");
        waitFor(activity);

        assertTrue(activity.isFinishing());
        InfoCollection info = resultInfo(activity);
        assertEquals(200, info.getCode());
        assertEquals("张三", info.getFieldString(TFieldID.NAME));
    }

    @Test
    public void decodeReportsEachFailureWithItsCode() throws Exception {
        EngineConfig started = config(TengineID.TIDCARD2, true);
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Each failure has its own code: 801 for an engine that was never started, 802 for a null
        // picture, and 800 for a picture with nothing to read.
        assertEquals(801, CustomOcrDecode.decode(started, blank, new TRECAPIImpl(), TengineID.TIDCARD2).getCode());
        assertEquals(802, CustomOcrDecode.decode(started, null, started.getEngine(), TengineID.TIDCARD2).getCode());
        assertEquals(800, CustomOcrDecode.decode(started, blank, started.getEngine(), TengineID.TIDCARD2).getCode());
    }

    /** The photo screen, given the picked photo's URI as the gallery answers. */
    private WCameraPhotoActivity choosePhoto(Uri photo) {
        WCameraPhotoActivity activity = open(WCameraPhotoActivity.class, config(TengineID.TIDCARD2, true));
        // Clicking the photo view must start an activity for result, or the lookup on the next
        // line finds nothing.
        activity.findViewById(R.id.tv_custom_view_photo).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        return activity;
    }

    @Test
    public void photoActivityEndsOnPhotoItCannotReadOrOpen() throws Exception {
        File note = new File(app.getCacheDir(), "note.jpg");
        try (FileOutputStream out = new FileOutputStream(note)) {
            // A file named like a JPEG but holding plain text.
            out.write("not a picture".getBytes());
        }
        WCameraPhotoActivity activity = choosePhoto(Uri.fromFile(note));
        waitFor(activity);
        // The text file yields code 802, the same code decode gives for a null picture.
        assertEquals("TR_LoadImage Fail", 802, resultInfo(activity).getCode());

        // A file that does not exist: the screen still finishes, and its tip dialog must not be
        // left showing.
        activity = choosePhoto(Uri.fromFile(new File(app.getCacheDir(), "gone.jpg")));
        waitFor(activity);
        assertTrue(activity.isFinishing());
        assertFalse(activity.tipDialog.isShowing());
    }

    @Test
    public void photoActivityTakesDownloadByPathAndProviderWithoutPath() throws Exception {
        String authority = "com.android.providers.downloads.documents";
        // Registers a downloads documents provider, so that DocumentsContract can treat URIs under
        // its authority as document URIs.
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = authority;
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "DownloadStorageProvider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        File photo = new File(app.getCacheDir(), "card.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture(800, 600, ID_CARD, new Rect(250, 150, 550, 450)).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The document id is "raw:" followed by the file path. The card is still read, so this
        // form resolves to the cache file.
        WCameraPhotoActivity activity = choosePhoto(DocumentsContract.buildDocumentUri(authority, "raw:" + photo.getPath()));
        waitFor(activity);
        assertEquals("张三", resultInfo(activity).getFieldString(TFieldID.NAME));

        // A cursor that has only a display name column and no path column.
        RoboCursor noPath = new RoboCursor();
        noPath.setColumnNames(Collections.singletonList("_display_name"));
        noPath.setResults(new Object[][]{{"card.jpg"}});
        Uri cloud = Uri.parse("content://cloud.photos/1");
        shadowOf(app.getContentResolver()).setCursor(cloud, noPath);
        activity = choosePhoto(cloud);
        // The cloud URI gives no path, yet the screen stays open, and the cursor it queried must
        // be closed.
        assertFalse(activity.isFinishing());
        assertTrue(noPath.isClosed());
    }
}
