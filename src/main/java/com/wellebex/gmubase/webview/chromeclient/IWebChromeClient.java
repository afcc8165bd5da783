package com.wellebex.gmubase.webview.chromeclient;

import android.view.View;

import com.wellebex.gmubase.webview.IWebviewInterface;

/** What the framework's web view tells about its page: title, progress, full-screen (video) views. */
public interface IWebChromeClient {

    void onReceivedTitle(IWebviewInterface view, String title);

    void onProgressChanged(IWebviewInterface view, int newProgress);

    /** True when the full-screen view was shown. */
    boolean onShowLightCustomView(View view, CustomViewCallback callback);

    /**
     * Called when the page leaves full screen; remove the view shown before.
     */
    void onGmuHideCustomView();

    /** Tells the page that its full-screen view was closed. */
    interface CustomViewCallback {
        /**
         * The system web view calls it itself when onShowLightCustomView returns false.
         */
        void onCustomViewHidden();
    }
}
