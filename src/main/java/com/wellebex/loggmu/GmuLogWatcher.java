/*
 * Forwards each log line reported through LogUtils to LogSaveManager, choosing the save method by
 * matching the level string against the LogLevel names.
 */
package com.wellebex.loggmu;

import com.wellebex.gmubase.utils.LogLevel;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.hllog.save.LogSaveManager;

/**
 * GMU 日志写入监听
 */
public class GmuLogWatcher implements LogUtils.LogWatcher {

    @Override
    public void onLog(String level, String tag, String msg) {
        // Matching ignores case, and a level that matches none of the five names, including null,
        // is dropped without being saved.
        if (LogLevel.VERBOSE.getName().equalsIgnoreCase(level)) {
            LogSaveManager.getInstance().v(tag, msg);
        } else if (LogLevel.DEBUG.getName().equalsIgnoreCase(level)) {
            LogSaveManager.getInstance().d(tag, msg);
        } else if (LogLevel.WARN.getName().equalsIgnoreCase(level)) {
            LogSaveManager.getInstance().w(tag, msg);
        } else if (LogLevel.ERROR.getName().equalsIgnoreCase(level)) {
            LogSaveManager.getInstance().e(tag, msg);
        } else if (LogLevel.INFO.getName().equalsIgnoreCase(level)) {
            LogSaveManager.getInstance().i(tag, msg);
        }
    }
}
