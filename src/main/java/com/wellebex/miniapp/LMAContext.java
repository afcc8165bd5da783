package com.wellebex.miniapp;

/**
 * What a mini-app page that binds an overlay hands to it: the page's tags (such as
 * "lma_native_title", the page's native title), the page it stands for and the mini-app it belongs to.
 * The binding page implements it.
 */
public interface LMAContext {

    /** The value tagged {@code key} on the page, or null. */
    Object getTag(String key);

    /**
     * Must not be null: OverlyWebBridge reads its id without a check.
     */
    PageInfo getPageInfo();

    /** The id of the mini-app the page belongs to; empty outside a mini-app. */
    String getBindAppID();

    /** The bound page. */
    interface PageInfo {
        /** The page's id in its page manager; empty for the current page. */
        String getId();
    }
}
