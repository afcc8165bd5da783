/*
 * Finishes every activity in HybridCore's shared activities list.
 */
package com.wellebex.common;

import android.app.Activity;

import com.wellebex.gmubase.manager.HybridCore;

import java.util.ArrayList;

/** The app's open activities, as the framework tracks them. */
public class AppManager {
    private static final AppManager instance = new AppManager();

    public static AppManager getInstance() {
        return instance;
    }

    public void finishAllActivity() {
        // Iterates over a copy, so changes to the shared list while activities finish do not break
        // the loop.
        for (Activity activity : new ArrayList<>(HybridCore.getInstance().activities)) {
            activity.finish();
        }
    }
}
