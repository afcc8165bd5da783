package com.wellebex.common.JSAPI;

/** What the opener of the in-app browser is told: the return URL that ends a payment page. */
public interface CommonCallback {
    /**
     * Called with the return URL the payment page went to.
     */
    void unionPayCallback(String url);
}
