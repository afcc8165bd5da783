package com.wellebex.gmubase.webview;

/** One page of a web view's history. */
public abstract class AbstractWebHistoryItem {
    /**
     * Read from the history entry captured when the list was copied.
     */
    public abstract String getTitle();
}
