/*
 * Acts as the page that binds a mini-app overlay. It supplies an LMAContext backed by a shared tag
 * map, adds the overlay's web view to a fragment page or to a mini-app activity, and checks how
 * the overlay behaves. The checks cover its user agent, bridge, injected script and destroy, its
 * answers to plugin calls, where page titles go with their fallback, and the cache mode chosen
 * from the miniapp config and the network. The miniapp config is written to the local GMU folder
 * and reloaded, then put back afterwards.
 */
package com.wellebex.miniapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.webview.manager.GmuWebViewManager;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.jsnative.JsNativeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

/** The test is the page that binds the overlay: it hands in the LMAContext and shows the overlay's view. */
@RunWith(RobolectricTestRunner.class)
public class LMAOverlyViewTest {
    private static final String URL = "http://127.0.0.1:18321/miniapp/overlay.html";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tags the bound context hands to the overlay. Tests put entries here before binding.
     */
    private final Map<String, Object> tags = new HashMap<>();

    private LMAContext bindContext(final String pageId, final String appId) {
        return new LMAContext() {
            @Override
            public Object getTag(String key) {
                return tags.get(key);
            }

            @Override
            public PageInfo getPageInfo() {
                // PageInfo is given as a lambda that returns the page id.
                return () -> pageId;
            }

            @Override
            public String getBindAppID() {
                return appId;
            }
        };
    }

    /** A mini-app page "lma_page" shown as a fragment of the GMU page gmu://main. */
    private LMAFragment fragmentPage() {
        Intent intent = new Intent(app, PageBaseActivity.class).putExtra("url", "about:blank")
                .putExtra("title", "首页").putExtra("pageId", "gmu://main");
        PageBaseActivity activity = Robolectric.buildActivity(PageBaseActivity.class, intent).setup().get();
        LMAFragment page = new LMAFragment();
        // commitNow makes the fragment's view exist as soon as this returns, so it can be bound at
        // once.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page, "lma_page").commitNow();
        return page;
    }

    private LMAOverlyView bind(ViewGroup page, LMAContext context) {
        LMAOverlyView overlay = new LMAOverlyView(page.getContext(), null, context);
        // The web view is created before the overlay's view is added to the page and its URL
        // loaded.
        overlay.initWebView(page.getContext(), true, "#1E88E5");
        page.addView(overlay.getView());
        overlay.loadUrl(URL);
        return overlay;
    }

    /** The page's title changes: the web view's current history item (Robolectric titles it by its entry). */
    private static void receiveTitle(WebView webView, String title) {
        // The entry pushed to history makes the current history item carry the title, as a real
        // load would.
        shadowOf(webView).pushEntryToHistory(title);
        webView.getWebChromeClient().onReceivedTitle(webView, title);
        // Runs any updates the title handler posts to the main looper, before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void anOverlayShowsItsPageInTheBoundPageWithTheMiniAppUserAgentUntilDestroyed() {
        LMAFragment page = fragmentPage();
        // An ordinary GMU web view has the LightOS/web agent, which the overlay's web view below
        // must not carry.
        assertTrue(GmuWebViewManager.getInstance().createWebView(app).getWebSettings().getUserAgentString().contains("LightOS/web"));
        LMAOverlyView overlay = bind((ViewGroup) page.getView(), bindContext("lma_page", ""));

        WebView webView = (WebView) overlay.getView();
        assertSame(page.getView(), webView.getParent());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        String userAgent = webView.getSettings().getUserAgentString();
        assertTrue(userAgent.contains("LightOS/MiniApp/WebView"));
        assertFalse(userAgent.contains("LightOS/web"));
        assertTrue(shadowOf(webView).getJavascriptInterface("overlyViewBridge") instanceof OverlyWebBridge);
        // Starting a page load injects the overlay's JavaScript API.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        assertEquals(LMAOverlyView.WEBVIEW_JSAPI, shadowOf(webView).getLastEvaluatedJavascript());

        // Destroy removes the web view from the page and drops it. A second destroy is expected
        // not to throw.
        overlay.destroy();
        assertNull(webView.getParent());
        assertNull(overlay.getWebView());
        overlay.destroy();
    }

    @Test
    public void aPluginCallThroughTheOverlaysBridgeIsAnsweredOnTheOverlay() {
        // Plugins become available once JsNativeManager is set up, so the device info call below
        // gets an answer.
        JsNativeManager.getInstance().init(app);
        LMAOverlyView overlay = bind((ViewGroup) fragmentPage().getView(), bindContext("lma_page", ""));
        WebView webView = (WebView) overlay.getView();

        ((OverlyWebBridge) shadowOf(webView).getJavascriptInterface("overlyViewBridge"))
                .exec(URL, "cfnative.getDeviceInfo", "hsbcb_1", "{}");
        // The answer is posted to the main looper and evaluated on the overlay's own web view.
        shadowOf(getMainLooper()).idle();
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("LightJSBridge.callbackFromNative(\"hsbcb_1\","));
        assertTrue(answer, answer.contains("\"brand\":\"" + Build.BRAND + "\""));
    }

    @Test
    public void thePageTitleBecomesTheGmuPageHeaderOrElseTheNativeTitle() {
        LMAFragment page = fragmentPage();
        // The native title tag is the fallback used when the page's title is empty.
        tags.put("lma_native_title", "基金小程序");
        WebView webView = (WebView) bind((ViewGroup) page.getView(), bindContext("lma_page", "")).getView();

        // A title on a GMU page becomes the activity title and is also stored in the fragment's
        // gmuConfig bundle.
        receiveTitle(webView, "活动详情");
        assertEquals("活动详情", page.getActivity().getTitle().toString());
        assertEquals("活动详情", page.getArguments().getBundle("gmuConfig").getString("title"));

        receiveTitle(webView, "");
        assertEquals("基金小程序", page.getActivity().getTitle().toString());
    }

    @Test
    public void inAMiniAppThePageTitleGoesToItsNavigationBar() {
        // A mini-app activity for app fund01, with a context bound to the same page and app.
        Intent intent = new Intent(app, LMAActivity.class).putExtra("pageId", "pages/index").putExtra("appId", "fund01");
        LMAActivity page = Robolectric.buildActivity(LMAActivity.class, intent).setup().get();
        WebView webView = (WebView) bind(page.findViewById(R.id.lma_content), bindContext("pages/index", "fund01")).getView();

        receiveTitle(webView, "我的持仓");
        assertEquals("我的持仓", page.getNavigationBar().getText().toString());
        // The title is also stored as navigationBarTitleText in the intent's miniAppConfig bundle.
        assertEquals("我的持仓", page.getIntent().getBundleExtra("miniAppConfig").getString("navigationBarTitleText"));
    }

    @Test
    public void theCacheModeFollowsTheMiniappConfigAndTheNetwork() throws Exception {
        ViewGroup page = (ViewGroup) fragmentPage().getView();
        // With no active network, the overlay reads from the cache before the network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, ((WebView) bind(page, bindContext("", "")).getView()).getSettings().getCacheMode());

        try {
            // With disableWebCache set, the overlay skips the cache even though the network is
            // still down.
            writeCopiedMiniappConfig(true);
            assertEquals(WebSettings.LOAD_NO_CACHE, ((WebView) bind(page, bindContext("", "")).getView()).getSettings().getCacheMode());
        } finally {
            // The config is rewritten with caching allowed, so later tests do not inherit the
            // disabled cache.
            writeCopiedMiniappConfig(false);
        }
    }

    /** The miniapp GMU config as the first start copies it (GmuManager keeps what it read). */
    private static void writeCopiedMiniappConfig(boolean disableWebCache) throws Exception {
        File file = new File(AppConfig.QII_LOCAL_GMU_PATH, "miniapp.json");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"name\":\"miniapp\",\"config\":{\"disableWebCache\":" + disableWebCache + "}}");
        }
        // GmuManager keeps the configs it has read, so init is called again to pick up the file
        // just written.
        GmuManager.getInstance().init();
    }
}
