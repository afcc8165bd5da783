package com.wellebex.gmubase.webview.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.gmubase.webview.AbstractWebBackForwardList;
import com.wellebex.gmubase.webview.AbstractWebHistoryItem;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.ValueCallback;
import com.wellebex.gmubase.webview.chromeclient.IWebChromeClient;
import com.wellebex.gmubase.widget.LightWebViewClient;

/** Makes the framework's web views: the system's {@link WebView} behind {@link IWebviewInterface}. */
public class GmuWebViewManager {
    private static final GmuWebViewManager instance = new GmuWebViewManager();

    public static GmuWebViewManager getInstance() {
        return instance;
    }

    public IWebviewInterface createWebView(Context context) {
        return new SystemWebView(context);
    }

    /** The system web view, handing its page events to the framework's clients. */
    static class SystemWebView extends WebView implements IWebviewInterface {
        SystemWebView(Context context) {
            super(context);
        }

        @Override
        public View getInflateView() {
            return this;
        }

        @Override
        public WebSettings getWebSettings() {
            return getSettings();
        }

        @Override
        public void setWebViewClient(final LightWebViewClient client) {
            setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                    return client.shouldOverrideUrlLoading(SystemWebView.this, request::getUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return client.shouldOverrideUrlLoading(SystemWebView.this, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    client.onPageStarted(SystemWebView.this, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    client.onPageFinished(SystemWebView.this, url);
                }
            });
        }

        @Override
        public void setWebChromeClient(final IWebChromeClient client) {
            setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    client.onReceivedTitle(SystemWebView.this, title);
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    client.onProgressChanged(SystemWebView.this, newProgress);
                }

                @Override
                public void onShowCustomView(View view, final CustomViewCallback callback) {
                    if (!client.onShowLightCustomView(view, callback::onCustomViewHidden)) {
                        callback.onCustomViewHidden();
                    }
                }

                @Override
                public void onHideCustomView() {
                    client.onGmuHideCustomView();
                }
            });
        }

        @Override
        public AbstractWebBackForwardList copyWebBackForwardList() {
            final WebHistoryItem item = copyBackForwardList().getCurrentItem();
            return new AbstractWebBackForwardList() {
                @Override
                public AbstractWebHistoryItem getCurrentItem() {
                    return item == null ? null : new AbstractWebHistoryItem() {
                        @Override
                        public String getTitle() {
                            return item.getTitle();
                        }
                    };
                }
            };
        }

        @Override
        public void evaluateJavascript(String script, final ValueCallback<String> resultCallback) {
            super.evaluateJavascript(script, resultCallback == null ? null : resultCallback::onReceiveValue);
        }
    }
}
