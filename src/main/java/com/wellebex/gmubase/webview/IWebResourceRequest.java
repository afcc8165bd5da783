package com.wellebex.gmubase.webview;

import android.net.Uri;

/** A request that a web view is about to load. */
public interface IWebResourceRequest {
    /**
     * Must not return null, because LightWebViewClient calls toString on it.
     */
    Uri getUrl();
}
