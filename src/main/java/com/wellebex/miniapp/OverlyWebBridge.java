package com.wellebex.miniapp;

import android.webkit.JavascriptInterface;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.jsnative.JsBridge;

/**
 * What an overlay's web view holds under "overlyViewBridge": {@link #exec} runs the plugins through the
 * main page's bridge and answers on the overlay's web view; the page's messages and its load are told
 * to the bound page.
 */
public class OverlyWebBridge extends JsBridge {
    /**
     * May be null. pageId then returns null and the handlers still log.
     */
    private final LMAContext bindContext;

    public OverlyWebBridge(LMAContext bindContext, IWebviewInterface webView) {
        super(webView);
        this.bindContext = bindContext;
    }

    /** The page's {@code window.parent.postMessage(message, targetOrigin)}, both as JSON text. */
    @JavascriptInterface
    public void onWebViewPostMessage(String message, String targetOrigin) {
        // Runs on a web view background thread like every JavascriptInterface method. Any view
        // work must be posted to the main thread.
        LogUtils.d("OverlyWebBridge", "message to page " + pageId() + ": " + message + " for " + targetOrigin);
    }

    /** The page's load event. */
    @JavascriptInterface
    public void onWebviewOnLoad() {
        LogUtils.d("OverlyWebBridge", "overlay of page " + pageId() + " loaded");
    }

    private String pageId() {
        // When bindContext is set, getPageInfo must not return null.
        return bindContext == null ? null : bindContext.getPageInfo().getId();
    }
}
