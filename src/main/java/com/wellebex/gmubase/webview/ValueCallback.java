package com.wellebex.gmubase.webview;

/** Receives a value from the web view, such as the result of a script. */
public interface ValueCallback<T> {
    /**
     * For scripts, the value is the script's result as JSON text.
     */
    void onReceiveValue(T value);
}
