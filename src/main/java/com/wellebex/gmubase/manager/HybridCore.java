package com.wellebex.gmubase.manager;

import android.content.Context;

/**
 * The hybrid framework's core: started once from the Application with
 * {@link #initHybridFramework(Context)}, then reached through {@link #getInstance()}.
 */
public class HybridCore {

    private static HybridCore instance;

    private final Context context;

    private HybridCore(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void initHybridFramework(Context context) throws InstantiationException {
        if (context == null) {
            throw new InstantiationException("context is null");
        }
        instance = new HybridCore(context);
    }

    public static HybridCore getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /** Thrown when the framework can't start. */
    public static class InstantiationException extends Exception {
        public InstantiationException(String message) {
            super(message);
        }
    }
}
