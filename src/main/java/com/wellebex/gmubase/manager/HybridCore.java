package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.wellebex.gmubase.utils.Encrypt3Des;

import java.util.ArrayList;
import java.util.List;

/**
 * The hybrid framework's core: started once from the Application with
 * {@link #initHybridFramework(Context)}, then reached through {@link #getInstance()}.
 * It tracks the app's activities and keeps the framework's config store.
 */
public class HybridCore {

    /** The config store: SharedPreferences of this name, each value 3DES-encrypted with CONFIG_KEY. */
    private static final String CONFIG_PREFS = "hybrid-config";
    private static final String CONFIG_KEY = "hybrid600570";

    private static HybridCore instance;

    private final Context context;

    /** The app's live activities, oldest first. */
    final List<Activity> activities = new ArrayList<>();

    private final PageManager pageManager = new PageManager(activities);

    private HybridCore(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void initHybridFramework(Context context) throws InstantiationException {
        if (context == null) {
            throw new InstantiationException("context is null");
        }
        instance = new HybridCore(context);
        AppConfig.QII_LOCAL_GMU_PATH = instance.context.getFilesDir() + "/gmu";
        AppConfig.QII_LOCAL_STREAM_PATH = instance.context.getFilesDir() + "/stream";
        if (instance.context instanceof Application) {
            ((Application) instance.context).registerActivityLifecycleCallbacks(instance.new ActivityTracker());
            instance.runInitializers((Application) instance.context);
        }
    }

    /** Creates the initializer that each GMU config names ("initializer") and runs its start hook. */
    private void runInitializers(Application app) throws InstantiationException {
        String[] names;
        try {
            names = context.getAssets().list("gmu");
        } catch (java.io.IOException e) {
            throw new InstantiationException("can't list the GMUs: " + e);
        }
        for (String name : names == null ? new String[0] : names) {
            org.json.JSONObject config = name.endsWith(".json")
                    ? GmuManager.getInstance().loadGmuConfig(name.substring(0, name.length() - 5)) : null;
            String initializer = config == null ? "" : config.optString("initializer");
            if (!initializer.isEmpty()) {
                try {
                    ((DefaultAppInitializerImpl) Class.forName(initializer).newInstance()).initOnApplicationCreate(app);
                } catch (ReflectiveOperationException e) {
                    throw new InstantiationException("can't start " + initializer + ": " + e);
                }
            }
        }
    }

    public static HybridCore getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /** The activity on top, or null when the app shows none. */
    public Activity getCurrentActivity() {
        return pageManager.getCurrentActivity();
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    /** The stored value (JSON text such as {"value": ...}), or null when none is stored. */
    public String readConfig(String key) {
        String stored = prefs().getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            return Encrypt3Des.decrypt(stored, CONFIG_KEY);
        } catch (Exception e) {
            return null;
        }
    }

    public void writeConfig(String key, String value) {
        try {
            prefs().edit().putString(key, Encrypt3Des.encrypt(value, CONFIG_KEY)).commit();
        } catch (Exception e) {
            throw new IllegalStateException("can't store config " + key, e);
        }
    }

    public void deleteConfig(String key) {
        prefs().edit().remove(key).commit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
    }

    /** Thrown when the framework can't start. */
    public static class InstantiationException extends Exception {
        public InstantiationException(String message) {
            super(message);
        }
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // the resumed activity is the current one
            activities.remove(activity);
            activities.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
