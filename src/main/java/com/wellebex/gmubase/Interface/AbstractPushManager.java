package com.wellebex.gmubase.Interface;

import android.app.Application;
import android.content.Context;

/**
 * The push service's entry point. Push is an outside service and the app ships none, so
 * {@link #getInstance()} stays null until a push SDK's manager is installed.
 */
public abstract class AbstractPushManager {
    /**
     * Callers must check getInstance() for null before using push.
     */
    private static AbstractPushManager instance;

    /** Called when the manifest's isOpenPush asks for push; no push SDK ships with the app. */
    public static void init(Application application) {
    }

    public static AbstractPushManager getInstance() {
        return instance;
    }

    /**
     * Takes a Context, not the Application, so any context can start it.
     */
    public abstract void initPushService(Context context);
}
