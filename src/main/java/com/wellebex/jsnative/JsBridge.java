package com.wellebex.jsnative;

import android.webkit.JavascriptInterface;

import com.wellebex.gmubase.webview.IWebviewInterface;

/**
 * What a page's web view holds under {@link JsNativeManager#BRIDGE_NAME}: the page's
 * {@code LightJSBridge.call} comes here and runs the plugin.
 */
public class JsBridge {
    private final IWebviewInterface webView;

    public JsBridge(IWebviewInterface webView) {
        this.webView = webView;
    }

    /**
     * Called on a web view background thread, not the main thread. The manager posts the plugin
     * call to the main thread.
     */
    @JavascriptInterface
    public void exec(String url, String action, String callbackId, String json) {
        JsNativeManager.getInstance().exec(webView, action, callbackId, json);
    }
}
