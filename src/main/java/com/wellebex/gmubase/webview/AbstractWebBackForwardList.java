package com.wellebex.gmubase.webview;

/** A copy of a web view's history; the current item is null before a page loads. */
public abstract class AbstractWebBackForwardList {
    /**
     * A snapshot: later navigation does not change the item returned.
     */
    public abstract AbstractWebHistoryItem getCurrentItem();
}
