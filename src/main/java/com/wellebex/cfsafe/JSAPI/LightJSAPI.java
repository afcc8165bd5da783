/*
 * isHook checks the current activity for a hooking environment. If it finds one, it shows a long
 * toast and schedules exitApp two seconds later on the main looper. exitApp clears all hybrid
 * pages on the UI thread and then ends the process.
 */
package com.wellebex.cfsafe.JSAPI;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.gmubase.manager.HybridCore;

import org.json.JSONObject;

public class LightJSAPI {
    private static IPluginCallback mPluginCallback;

    public void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    /**
     * Does nothing when HybridCore or its current activity is null, and it never reports a result
     * through the plugin callback.
     */
    public void isHook(final JSONObject data) {

        if (HybridCore.getInstance() != null) {
            Activity activity = HybridCore.getInstance().getCurrentActivity();
            if (activity != null) {
                if (GeneralUtil.isHook(activity)) {
                    Toast.makeText(activity, "禁止在Xposed环境运行，存在被Hook风险!", Toast.LENGTH_LONG).show();
                    //延迟退出应用
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            exitApp(data);
                        }
                    }, 2000);
                }
            }
        }

    }


    public void exitApp(JSONObject data) {

        if (HybridCore.getInstance() != null) {
            Activity activity = HybridCore.getInstance().getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pages are cleared first; System.exit(0) then ends the whole process with
                        // status 0.
                        HybridCore.getInstance().getPageManager().clearAllPages();
                        System.exit(0);
                    }
                });

            }
        }
    }
}
