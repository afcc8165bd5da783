/*
 * Handles a web view's page events for the framework: progress drives an optional thin loading
 * bar, and full-screen views are laid over the activity's whole window. onShowLightCustomView and
 * onGmuHideCustomView share customView and customViewCallback, so at most one full-screen view is
 * shown at a time.
 */
package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.chromeclient.IWebChromeClient;

/**
 * The framework's chrome client: a loading bar (drawn with {@code drawableRes} in {@code color}) at
 * the top of {@code parent} while a page loads, and full-screen (video) views over the activity.
 */
public class LightWebChromeClient implements IWebChromeClient {
    private final IWebviewInterface webView;
    private ProgressBar loadingBar;
    private View customView;
    private CustomViewCallback customViewCallback;

    public LightWebChromeClient(IWebviewInterface webView, boolean loadingBarEnabled, int drawableRes, int color,
                                ViewGroup parent) {
        this.webView = webView;
        // No bar is built when it is disabled or there is no parent, and onProgressChanged then
        // does nothing.
        if (loadingBarEnabled && parent != null) {
            loadingBar = new ProgressBar(parent.getContext(), null, android.R.attr.progressBarStyleHorizontal);
            loadingBar.setProgressDrawable(parent.getContext().getResources().getDrawable(drawableRes, null));
            loadingBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The height is 3 dp converted to pixels; at density 2.0 the bar is 6 px tall.
            parent.addView(loadingBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (3 * parent.getResources().getDisplayMetrics().density)));
        }
    }

    @Override
    public void onReceivedTitle(IWebviewInterface view, String title) {
    }

    @Override
    public void onProgressChanged(IWebviewInterface view, int newProgress) {
        if (loadingBar != null) {
            loadingBar.setProgress(newProgress);
            // Hidden once loading reaches 100, and shown again for any lower value, such as when a
            // new page starts.
            loadingBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onShowLightCustomView(View view, CustomViewCallback callback) {
        // Declined when a view is already shown or the web view does not sit in an activity; the
        // system wrapper then hides the new view right away.
        if (customView != null || !(webView.getInflateView().getContext() instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) webView.getInflateView().getContext();
        customView = view;
        customViewCallback = callback;
        ((FrameLayout) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    @Override
    public void onGmuHideCustomView() {
        if (customView != null) {
            ((ViewGroup) customView.getParent()).removeView(customView);
            customView = null;
            // The callback runs after the view is removed and customView is cleared, so a repeated
            // hide does nothing.
            customViewCallback.onCustomViewHidden();
        }
    }
}
