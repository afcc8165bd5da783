package com.wellebex.gmubase.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.manager.GmuWebViewManager;
import com.wellebex.jsnative.JsBridge;
import com.wellebex.jsnative.JsNativeManager;

/**
 * A GMU page: the framework's web view that loads the page's "url" extra, titled by its "title"
 * extra, with the JS bridge to the native plugins. Activity results go to the page's
 * {@link IActivityEvent} as well.
 */
public class PageBaseActivity extends FragmentActivity {
    private final Header header = new Header();
    private IWebviewInterface webView;
    private IActivityEvent activityEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        header.setTitle(getIntent().getStringExtra("title"));
        webView = GmuWebViewManager.getInstance().createWebView(this);
        // The bridge script needs JavaScript turned on.
        webView.getWebSettings().setJavaScriptEnabled(true);
        webView.getWebSettings().setDomStorageEnabled(true);
        webView.getWebSettings().setAllowFileAccess(true);
        // Added before loadUrl, as an interface takes effect from the next page loaded.
        webView.addJavascriptInterface(new JsBridge(webView), JsNativeManager.BRIDGE_NAME);
        webView.setWebViewClient(new LightWebViewClient() {
            @Override
            public void onPageStarted(IWebviewInterface view, String url, Bitmap favicon) {
                // Injected at start and again at finish, so BRIDGE_JS must be harmless to run
                // twice on one page.
                view.evaluateJavascript(JsNativeManager.BRIDGE_JS, null);
            }

            @Override
            public void onPageFinished(IWebviewInterface view, String url) {
                view.evaluateJavascript(JsNativeManager.BRIDGE_JS, null);
            }
        });
        setContentView(webView.getInflateView());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    public Header getHeader() {
        return header;
    }

    /**
     * One listener per page. A new one replaces the last, and null stops forwarding.
     */
    public void setIActivityEvent(IActivityEvent activityEvent) {
        this.activityEvent = activityEvent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super hands results to fragments. The listener gets every result too, whatever its
        // request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (activityEvent != null) {
            activityEvent.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    /** The page's title bar. */
    public class Header {
        public void setTitle(String title) {
            PageBaseActivity.this.setTitle(title);
        }
    }

    /** Receives the page's activity results (e.g. a plugin that started an activity for a result). */
    public interface IActivityEvent {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
