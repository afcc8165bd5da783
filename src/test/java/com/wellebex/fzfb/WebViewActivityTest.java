/*
 * Tests WebViewActivity started with url, pageUrl, title and isSplash extras. Ordinary links load
 * in place, while a URL starting with pageUrl goes to the static gmuCallback and closes the
 * activity. Other tests cover JavaScript alert and confirm, the file chooser's popup with its
 * camera, album and cancel paths, the camera permission dialog, browse-only refusal set through
 * S_PRIVACY_BROWSE_ONLY, and back from the splash. Every chooser outcome is observed in chosen,
 * which collects the Uri arrays passed to the page's callback. tearDown clears gmuCallback and the
 * browse-only setting, both of which outlive an activity.
 */
package com.wellebex.fzfb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.htprfund.R;
import com.wellebex.gmubase.manager.HybridCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The in-app browser as a caller starts it: its intent's extras, after setting gmuCallback. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per chooser answer; an empty array means the page got no file.
     */
    private final List<Uri[]> chosen = new ArrayList<>();

    /** FileProvider keeps each authority's folders for the process; every test here has a new data folder. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // Reads FileProvider's private static sCache by reflection; clearing it makes the provider
        // read its folders again.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Static, so a callback left here would receive the next test's redirects.
        WebViewActivity.gmuCallback = null;
        // Removes the browse-only flag that some tests write, so later tests start with full
        // access.
        HybridCore.getInstance().deleteConfig("S_PRIVACY_BROWSE_ONLY");
    }

    private WebViewActivity start(boolean isSplash) {
        Intent intent = new Intent(app, WebViewActivity.class)
                .putExtra("url", "https://pay.example/order?id=7")
                .putExtra("pageUrl", "https://shop.example/payresult")
                .putExtra("title", "支付")
                .putExtra("isSplash", isSplash);
        // setup() brings the activity to resumed, so the page has loaded by the time this returns.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The page asks for a file of the given type; the popup that offers the choice, if any. */
    private PopupWindow chooseFile(WebViewActivity activity, String acceptType) {
        // Calls the activity's own WebChromeClient directly, with params that report a single
        // accept type.
        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity),
                value -> chosen.add(value), new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{acceptType}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
        return shadowOf(app).getLatestPopupWindow();
    }

    private static void click(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
        // Idled so click handlers posted to the main looper finish before the assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void thePageLoadsUnderItsTitleOtherLinksStayAndTheReturnUrlCallsBackAndCloses() {
        List<String> returned = new ArrayList<>();
        WebViewActivity.gmuCallback = returned::add;
        WebViewActivity activity = start(false);
        WebView webView = webView(activity);
        assertEquals("https://pay.example/order?id=7", shadowOf(webView).getLastLoadedUrl());
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals("支付", title.getText().toString());
        assertTrue(title.isShown());
        assertTrue(activity.findViewById(R.id.ly_back).isShown());

        // true means the activity took over the navigation and loaded the URL in the same WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://pay.example/confirm"));
        assertEquals("https://pay.example/confirm", shadowOf(webView).getLastLoadedUrl());
        assertTrue(returned.isEmpty());
        assertFalse(activity.isFinishing());

        // the payment's redirect begins with the return address
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/payresult?code=00");
        // The callback gets the full redirect URL, query included, and the WebView does not load
        // it.
        assertEquals(List.of("https://shop.example/payresult?code=00"), returned);
        assertTrue(activity.isFinishing());
        assertEquals("https://pay.example/confirm", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aJsConfirmAsksAndItsButtonsConfirmOrCancelWhileAnAlertIsConfirmedAtOnce() {
        WebViewActivity activity = start(false);
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // Records each JsResult outcome: true for confirm.
        JsResult.ResultReceiver receiver = result -> answers.add(result.getResult());

        // An alert returns true and confirms at once, so answers gets true and no dialog is shown.
        assertTrue(chrome.onJsAlert(webView, "https://pay.example/", "hello", new JsResult(receiver)));
        assertEquals(List.of(true), answers);
        assertNull(ShadowDialog.getLatestDialog());

        chrome.onJsConfirm(webView, "https://pay.example/", "确认支付?", new JsResult(receiver));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认支付?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true, true), answers);
        // the host's JsResult records a cancel instead of answering its receiver
        JsResult second = new JsResult(receiver);
        chrome.onJsConfirm(webView, "https://pay.example/", "放弃?", second);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("放弃?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(second).wasCancelled());
        assertEquals(List.of(true, true), answers);
    }

    @Test
    public void theFileChooserOffersPhotoAlbumAndCancelAndTheAlbumPickReachesThePage() {
        // Storage permissions are granted here, unlike the camera test, which goes through the
        // request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebViewActivity activity = start(false);
        PopupWindow popup = chooseFile(activity, "image/*");
        assertTrue(popup.isShowing());
        assertEquals("拍照", ((TextView) popup.getContentView().findViewById(R.id.take_photo)).getText().toString());
        assertEquals("从相册选择", ((TextView) popup.getContentView().findViewById(R.id.select_photo)).getText().toString());
        click(popup, R.id.cancel);
        assertFalse(popup.isShowing());
        assertEquals(1, chosen.size());
        // Cancel answers the page with an empty array instead of leaving the callback unanswered.
        assertEquals(0, chosen.get(0).length);

        popup = chooseFile(activity, "image/*");
        click(popup, R.id.select_photo);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick intent's type matches the accept type the page passed.
        assertEquals("image/*", pick.getType());
        Uri photo = Uri.parse("content://media/external/images/media/42");
        // The picker's data Uri reaches the page as a one-element array.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(2, chosen.size());
        assertArrayEquals(new Uri[]{photo}, chosen.get(1));
    }

    @Test
    public void takingAPhotoAsksForTheCameraAndTheCapturedFileReachesThePage() {
        WebViewActivity activity = start(false);
        click(chooseFile(activity, "image/*"), R.id.take_photo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The camera permission is not granted here, so taking a photo first shows this
        // explanation.
        assertEquals("开启相机权限后才能拍照上传照片，是否立即启用", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button starts the runtime permission request, which Robolectric records as
        // a for-result intent naming the permissions.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Answering with CAMERA granted lets the activity go on to the capture intent.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));

        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri comes from the app's FileProvider with an IMG_ file name under miniweb,
        // which is why @Before clears the provider's cache.
        assertEquals("com.example.htprfund.provider", output.getAuthority());
        assertTrue(output.getPath().startsWith("/miniweb/IMG_"));
        // The capture returns no data Intent; the page gets the output Uri the activity chose
        // beforehand.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[]{output}, chosen.get(0));
    }

    @Test
    public void inBrowseOnlyModeTheChooserIsRefusedAndThePageGetsNoFile() {
        // The value is JSON with value "1"; a later test writes it after start and it still
        // applies, so it is read when an action is chosen.
        HybridCore.getInstance().writeConfig("S_PRIVACY_BROWSE_ONLY", "{\"value\":\"1\"}");
        WebViewActivity activity = start(false);
        click(chooseFile(activity, "image/*"), R.id.take_photo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("仅浏览模式下不支持使用该功能,请登录后使用", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No camera or permission intent starts, and the page still gets one empty answer.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, chosen.size());
        assertEquals(0, chosen.get(0).length);
    }

    @Test
    public void closingThePermissionOrTheBrowseOnlyNoticeAnswersThePageWithNoFile() {
        WebViewActivity activity = start(false);
        click(chooseFile(activity, "image/*"), R.id.take_photo);
        // Cancelling the camera permission dialog answers the page with no file.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        HybridCore.getInstance().writeConfig("S_PRIVACY_BROWSE_ONLY", "{\"value\":\"1\"}");
        // With browse-only now on, even the album choice brings up the refusal notice, and
        // cancelling it also answers empty.
        click(chooseFile(activity, "image/*"), R.id.select_photo);
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(2, chosen.size());
        assertEquals(0, chosen.get(0).length);
        assertEquals(0, chosen.get(1).length);
    }

    @Test
    public void backFromTheSplashOpensTheGuideOnAFirstStartAndTheConfigStillReads() {
        HybridCore.getInstance().writeConfig("S_PRIVACY_BROWSE_ONLY", "{\"value\":\"1\"}");
        // With isSplash true, back finishes the activity and opens GuardActivity.
        WebViewActivity activity = start(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(GuardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The config written before start is still unchanged after the splash exits.
        assertEquals("{\"value\":\"1\"}", HybridCore.getInstance().readConfig("S_PRIVACY_BROWSE_ONLY"));
    }
}
