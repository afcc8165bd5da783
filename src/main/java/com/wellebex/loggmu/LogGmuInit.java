/*
 * Sets up logging at application start: copies the current GMU log level into Logger, initialises
 * local log saving and routes GMU logs into it. When the log GMU config carries a nested config
 * object, it also initialises upload with that object's server, appKey, appSecret and
 * useV2ParamKey plus the current uid. initAfterPrivacy later hands the device id to the upload
 * manager.
 */
package com.wellebex.loggmu;

import android.app.Application;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.DefaultAppInitializerImpl;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.hllog.Logger;
import com.wellebex.hllog.save.LogSaveManager;
import com.wellebex.hllog.upload.LogUploadManager;

import org.json.JSONObject;

/**
 * GMU Init: named as the "initializer" of the log GMU's config (assets gmu/log.json), which the
 * framework's start runs (see DefaultAppInitializerImpl).
 */
public class LogGmuInit extends DefaultAppInitializerImpl {

    @Override
    public boolean initOnApplicationCreate(Application app) {

        Logger.logLevel = LogUtils.getCurrentLogLevel();

        // 设置gmu日志的监听接口
        LogSaveManager.getInstance().init(app);
        // The watcher is installed only after LogSaveManager.init, so the lines it forwards reach
        // a saver that is already initialised.
        LogUtils.setLogWatcher(new GmuLogWatcher());

        // 获取配置的日志上报server等信息
        JSONObject config = GmuManager.getInstance().loadGmuConfig("log");
        // Upload is configured only when both the config and its nested config object exist;
        // otherwise start-up still returns true without upload.
        if (config != null && config.has("config")) {
            JSONObject sdkConfig = config.optJSONObject("config");
            if (sdkConfig != null) {
                String apikey = sdkConfig.optString("appKey");
                String signkey = sdkConfig.optString("appSecret");
                String servername = sdkConfig.optString("server");
                boolean useV2ParamKey = sdkConfig.optBoolean("useV2ParamKey");
                LogUploadManager.getInstance().init(app);
                LogUploadManager.getInstance().configLogServer(servername, apikey, signkey,
                        UserManager.getUid(), "", useV2ParamKey);
                registerUserIdChangeListener();
            }
        }


        return true;
    }

    private void registerUserIdChangeListener() {
    }

    @Override
    public boolean initAfterPrivacy() {
        LogUploadManager.getInstance().setDeviceId(AppConfig.getDeviceID());
        return true;
    }

}
