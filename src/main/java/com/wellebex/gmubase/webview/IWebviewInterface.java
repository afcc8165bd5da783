/*
 * Abstracts the web view that the framework draws pages with, so pages and clients work with this
 * interface instead of a concrete engine class. Page events come back through the
 * LightWebViewClient and IWebChromeClient set here.
 */
package com.wellebex.gmubase.webview;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;

import com.wellebex.gmubase.webview.chromeclient.IWebChromeClient;
import com.wellebex.gmubase.widget.LightWebViewClient;

/**
 * The framework's web view, whatever engine draws it; {@link #getInflateView()} is the view to add
 * to a layout. Made by {@link com.wellebex.gmubase.webview.manager.GmuWebViewManager}.
 */
public interface IWebviewInterface {

    View getInflateView();

    ViewParent getParent();

    void setLayoutParams(ViewGroup.LayoutParams params);

    void setFocusable(boolean focusable);

    void setLongClickable(boolean longClickable);

    void setHorizontalScrollBarEnabled(boolean enabled);

    void setVerticalScrollBarEnabled(boolean enabled);

    void removeAllViews();

    void destroy();

    void stopLoading();

    void clearCache(boolean includeDiskFiles);

    void loadUrl(String url);

    void addJavascriptInterface(Object object, String name);

    WebSettings getWebSettings();

    void setWebViewClient(LightWebViewClient client);

    void setWebChromeClient(IWebChromeClient client);

    /**
     * In the system implementation the result holds the current item as it was at the time of the
     * call.
     */
    AbstractWebBackForwardList copyWebBackForwardList();

    /**
     * The callback may be null when the caller does not need the script's result.
     */
    void evaluateJavascript(String script, ValueCallback<String> resultCallback);
}
