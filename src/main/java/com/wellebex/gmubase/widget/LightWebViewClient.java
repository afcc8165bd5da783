package com.wellebex.gmubase.widget;

import android.graphics.Bitmap;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.webview.IWebResourceRequest;
import com.wellebex.gmubase.webview.IWebviewInterface;

/**
 * The framework's page client: a {@code gmu://} link opens that GMU's page (unless
 * {@link #enableOpenGmu} is off); other links load in the web view.
 */
public class LightWebViewClient {
    protected boolean enableOpenGmu = true;
    /** Set by a page whose full-screen video turns the screen to landscape. */
    protected boolean videoRqOrientation;

    public boolean shouldOverrideUrlLoading(IWebviewInterface view, IWebResourceRequest request) {
        // Reduces to the URL, so overriding the String overload covers both.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    public boolean shouldOverrideUrlLoading(IWebviewInterface view, String url) {
        if (enableOpenGmu && url != null && url.startsWith("gmu://")) {
            // When openGmu returns false, the web view loads the link itself.
            return GmuManager.getInstance().openGmu(view.getInflateView().getContext(), url, null, null);
        }
        return false;
    }

    public void onPageStarted(IWebviewInterface view, String url, Bitmap favicon) {
    }

    public void onPageFinished(IWebviewInterface view, String url) {
    }

    public boolean isVideoRqOrientation() {
        return videoRqOrientation;
    }
}
