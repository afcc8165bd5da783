package com.wellebex.jsnative;

import android.app.Application;

/** The registry of the native JS plugins that H5 pages call. */
public class JsNativeManager {
    private static final JsNativeManager instance = new JsNativeManager();
    private Application application;

    public static JsNativeManager getInstance() {
        return instance;
    }

    /** Readies the plugin registry for the app. */
    public void init(Application application) {
        this.application = application;
    }
}
