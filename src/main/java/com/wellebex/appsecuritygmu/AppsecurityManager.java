package com.wellebex.appsecuritygmu;

import android.os.Debug;
import android.widget.Toast;

import com.wellebex.gmubase.manager.HybridCore;

/** Checks the app's run-time safety at start: a debugger attached to the app is warned of. */
public class AppsecurityManager {
    /**
     * Created with the class, so every caller gets this same instance.
     */
    private static final AppsecurityManager instance = new AppsecurityManager();

    public static AppsecurityManager getInstance() {
        return instance;
    }

    /** False, after a warning, when a debugger is attached. */
    public boolean checkAppsecurity() {
        // Only the moment of the call counts: a debugger attached later goes unseen until the next
        // check.
        if (Debug.isDebuggerConnected()) {
            Toast.makeText(HybridCore.getInstance().getContext(), "检测到调试器，当前运行环境存在安全风险", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
