/*
 * Builds and drives a web view overlay bound to a mini-app context. initWebView creates the view,
 * configures it, installs a Java bridge named overlyViewBridge and attaches custom page and chrome
 * clients. The page client injects the WEBVIEW_JSAPI script when a page starts and when it
 * finishes, so page code can call the bridge. The chrome client feeds received titles into
 * updateTitle, which picks the page title or a stored native title and posts it to the owning
 * page's navigation bar on the main thread, and it also switches screen orientation when video
 * enters or leaves full screen. initWebView must run before getView, loadUrl or updateTitle, which
 * use the view without a null check.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.AbstractWebHistoryItem;
import com.wellebex.gmubase.webview.IWebResourceRequest;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.chromeclient.IWebChromeClient;
import com.wellebex.gmubase.webview.manager.GmuWebViewManager;
import com.wellebex.gmubase.widget.LightWebChromeClient;
import com.wellebex.gmubase.widget.LightWebViewClient;
import com.wellebex.gmubase.widget.PageBaseActivity;

import org.json.JSONObject;

public class LMAOverlyView {
    private Context mContext;
    /**
     * Null until initWebView runs, and null again after destroy.
     */
    private IWebviewInterface mWebView;
    /**
     * Supplies the page id, app id and stored native title used for the title, and is handed to
     * the JS bridge.
     */
    private LMAContext bindContext;
    private ProgressBar mProgressBar = null;
    private CustomWebviewClient webViewClient;

    /**
     * Only the two contexts are kept here; the view itself is created later in initWebView.
     */
    public LMAOverlyView(Context context, String url, LMAContext bindContext) {
        this.bindContext = bindContext;
        this.mContext = context;
    }

    public IWebviewInterface getWebView() {
        return mWebView;
    }

    public View getView() {
        return mWebView.getInflateView();
    }

    public void destroy() {
        // The view is first detached from its parent so the layout no longer holds it, then
        // loading stops and resources are released before the field is cleared; a second call does
        // nothing.
        if (mWebView != null) {
            ViewParent parent = mWebView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(mWebView.getInflateView());
            }
            mWebView.stopLoading();
            mWebView.clearCache(false);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    //初始化overlay的webView
    public void initWebView(Context context, Boolean navigationStyle, String navigationBarBackgroundColor) {
        // The bridge object is registered under the same name the injected script calls, so
        // renaming either side breaks calls from the page to native code.
        mWebView = GmuWebViewManager.getInstance().createWebView(context);
        mWebView.addJavascriptInterface(new OverlyWebBridge(bindContext, mWebView), "overlyViewBridge");

        // init webView settings
        String userAgent = mWebView.getWebSettings().getUserAgentString();
        // The user agent is rewritten through getWebUA before any page loads.
        mWebView.getWebSettings().setUserAgentString(getWebUA(userAgent));
        mWebView.getWebSettings().setJavaScriptEnabled(true);
        mWebView.getWebSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getWebSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        // Cache mode is chosen once, here: disableWebCache forces no cache; otherwise a connected
        // device uses the default mode and an offline one prefers cached content. With no config
        // object the existing cache mode is left alone.
        JSONObject config = GmuManager.getInstance().loadGmuConfig("miniapp").optJSONObject("config");
        if (config != null) {
            if (config.optBoolean("disableWebCache", false)) {
                mWebView.getWebSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            } else {
                if (NetworkManager.getInstance().isNetworkConnected()) {
                    mWebView.getWebSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                } else {
                    mWebView.getWebSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
            }
        }

        mWebView.setFocusable(true);
        mWebView.setLongClickable(true);
        // Kept in a field because the chrome client reads its video orientation flag.
        webViewClient = new CustomWebviewClient();
        mWebView.setWebViewClient(webViewClient);
        int loadingColor = 0;
        // A null or unparseable color string makes parseColor throw, and the loading color then
        // falls back to transparent.
        try {
            loadingColor = Color.parseColor(navigationBarBackgroundColor);
        } catch (Exception e) {
            loadingColor = Color.TRANSPARENT;
        }
        // mWebView must already be assigned here, because the chrome client's constructor reads it
        // to get the container view.
        mWebView.setWebChromeClient(new CustomWebChromeClient(mWebView, navigationStyle, loadingColor) {
            @Override
            public void onReceivedTitle(IWebviewInterface view, String title) {
                updateTitle();
            }
        });
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(layoutParams);
    }


    /**
     * Reads the current history entry so the title follows the page now shown; an empty page title
     * falls back to the native title saved in the bind context.
     */
    public void updateTitle() {
        //更换导航栏Title
        AbstractWebHistoryItem item = mWebView.copyWebBackForwardList().getCurrentItem();
        if (item != null) {
            String title = item.getTitle();
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            } else {
                //网页未设置标题时，使用绑定上下文中保存的原生标题
                if (bindContext != null) {
                    // String.valueOf turns a missing tag into the text null, which is why that
                    // string is rejected as well as an empty one.
                    String appName = String.valueOf(bindContext.getTag("lma_native_title"));
                    if (!TextUtils.isEmpty(appName) && !appName.equals("null")) {
                        setTitle(appName);
                    }
                }
            }
        }
    }

    private void setTitle(String title) {
        // Posting to the main looper keeps the navigation bar updates on the UI thread, whichever
        // thread calls setTitle.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String targetPageId = bindContext.getPageInfo().getId();
                PageManager pageManager = null;
                // In mini-app mode with a bound app id, that app's own page manager is used; in
                // all other cases the global one is used.
                if (HybridCore.getInstance().isMiniAppMode()) {
                    String appId = bindContext.getBindAppID();
                    if (!TextUtils.isEmpty(appId)) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(appId);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                } else {
                    pageManager = HybridCore.getInstance().getPageManager();
                }

                Object pageObj = null;
                // Without a page id, the current page is updated instead of a specific one.
                if (!TextUtils.isEmpty(targetPageId)) {
                    pageObj = pageManager.getPage(targetPageId);
                } else {
                    pageObj = pageManager.getCurrentPage();
                }

                // A fragment page stores the title under navigationBarTitleText in mini-app mode,
                // or under title otherwise, and updates the host activity's bar only if the
                // activity has the matching type. An activity page is both stored and updated
                // directly, and any other page type is left untouched.
                if (pageObj instanceof LMAFragment) {
                    FragmentActivity activity = pageManager.getContainerActivity(pageObj);
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        ((LMAFragment)pageObj).save2MiniAppConfig("navigationBarTitleText", title);
                        if (activity instanceof ILMAPage) {
                            ((ILMAPage) activity).getNavigationBar().setTitle(title);
                        }
                    } else {
                        ((LMAFragment)pageObj).save2GmuConfig("title", title);
                        if (activity instanceof PageBaseActivity) {
                            ((PageBaseActivity) activity).getHeader().setTitle(title);
                        }
                    }
                } else if (pageObj instanceof LMAActivity) {
                    ((LMAActivity)pageObj).save2MiniAppConfig("navigationBarTitleText", title);
                    ((LMAActivity)pageObj).getNavigationBar().setTitle(title);
                }
            }
        });
    }

    /**
     * The script is guarded by window.gmuJsHasLoad, so injecting it twice into one document only
     * logs and returns. LightJSBridge.call stores the callback under an id built from hsbcb_ and a
     * rising counter, then calls overlyViewBridge.exec; callbackFromNative runs the callback and
     * deletes it unless keepalive is set. The script also replaces window.parent with an object
     * whose postMessage goes to the bridge, reports the load event and runs deviceready handlers
     * at once.
     */
    public static final String WEBVIEW_JSAPI = "(function(){var url=window.location.href;if(window.gmuJsHasLoad){console.log(\"overlyViewBridge,has loaded overlyViewBridge.js!\"+url);return}else{console.log(\"overlyViewBridge,first load overlyViewBridge.js!\"+url)}window.gmuJsHasLoad=true;window.LightJSBridge={call:call,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+uniqueId++;callbacks[callbackId]=callback;overlyViewBridge.exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative(callbackid,result,keepalive){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result);if(!keepalive){delete callbacks[callbackid]}}}function pageShouldBack(){return\"true\"}function _postMessage(message,targetOrigin){message=typeof message===\"object\"?message:{};overlyViewBridge.onWebViewPostMessage(JSON.stringify(message),JSON.stringify(targetOrigin))}window.addEventListener(\"load\",function(){setTimeout(function(){overlyViewBridge.onWebviewOnLoad()},0)});setTimeout(()=>{window.parent={postMessage:_postMessage}},0);var _document_addEventListener=document.addEventListener;document.addEventListener=function(evt,handler,capture){if(evt.toLowerCase()==\"deviceready\"){if(typeof handler==\"function\"){handler()}}else{_document_addEventListener.call(document,evt,handler,capture)}};document.dispatchEvent(new CustomEvent(\"deviceready\",{}))})();";

    private void invokeJs(IWebviewInterface webView) {
        LogUtils.d("HJR", "注入JS");
        // evaluateJavascript is used from KitKat on; older versions run the script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(WEBVIEW_JSAPI, null);
        } else {
            webView.loadUrl("javascript:" + WEBVIEW_JSAPI);
        }
    }

    //替换WebView User Agent中的LightOS标识
    private String getWebUA(String defaultUA) {
        String appendUA = defaultUA;
        // Every occurrence of LightOS/web is replaced, so a user agent ending in LightOS/web ends
        // in LightOS/MiniApp/WebView instead; a user agent without the token is returned
        // unchanged.
        if (defaultUA.contains("LightOS/web")) {
            appendUA = defaultUA.replace("LightOS/web", "LightOS/MiniApp/WebView");
        }
        return appendUA;
    }

    class CustomWebviewClient extends LightWebViewClient {
        public CustomWebviewClient () {
            //禁止跳转Gmu
            enableOpenGmu = false;
        }
        @Override
        public boolean shouldOverrideUrlLoading(IWebviewInterface view, IWebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(IWebviewInterface view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Injection happens both at start and at finish, and the script's own guard keeps a second
         * run in the same document from redefining the bridge.
         */
        @Override
        public void onPageStarted(IWebviewInterface view, String url, Bitmap favicon) {
            invokeJs(view);
        }

        @Override
        public void onPageFinished(IWebviewInterface view, String url) {
            invokeJs(view);
        }
    }

    class CustomWebChromeClient extends LightWebChromeClient {

        /**
         * loadingBarEnabled comes from navigationStyle, and the container handed to the base class
         * is the overlay web view itself.
         */
        public CustomWebChromeClient(IWebviewInterface webView, boolean loadingBarEnabled, int loadingColor) {
            super(webView, loadingBarEnabled, R.drawable.hlma_progressbar_bg,
                    loadingColor, (ViewGroup) mWebView.getInflateView());
        }

        @Override
        public boolean onShowLightCustomView(View view, IWebChromeClient.CustomViewCallback callback) {
            //始终返回true，不直接返回super的返回值
            if (super.onShowLightCustomView(view, callback)) {
                //视频需要横屏时，锁定屏幕方向为横屏
                if (webViewClient != null && webViewClient.isVideoRqOrientation()) {
                    // Landscape is locked only when the base class accepted the custom view and
                    // the page client reports that the video requests an orientation.
                    HybridCore.getInstance().getPageManager().getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }

            return true;
        }


        @Override
        public void onGmuHideCustomView() {
            super.onGmuHideCustomView();

            //退出全屏后恢复为竖屏
            if (webViewClient != null && webViewClient.isVideoRqOrientation()) {
                // Portrait is restored under the same flag, on whichever activity the global page
                // manager reports as current.
                HybridCore.getInstance().getPageManager().getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
