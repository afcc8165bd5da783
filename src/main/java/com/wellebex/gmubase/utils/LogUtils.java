package com.wellebex.gmubase.utils;

import android.util.Log;

/**
 * The framework's log. Each entry goes to logcat when its level is at least the current level
 * (or when the caller forces it), and every entry goes to the log watcher, which saves it (loggmu's
 * GmuLogWatcher writes the log files).
 */
public class LogUtils {

    /** The framework's log level, an Android priority: only errors reach logcat unless forced. */
    private static final int currentLogLevel = Log.ERROR;

    private static LogWatcher logWatcher;

    /** Receives every entry, with the name of its {@link LogLevel}. */
    public interface LogWatcher {
        void onLog(String level, String tag, String msg);
    }

    public static int getCurrentLogLevel() {
        return currentLogLevel;
    }

    /**
     * Passing null stops forwarding entries.
     */
    public static void setLogWatcher(LogWatcher watcher) {
        logWatcher = watcher;
    }

    public static void d(String tag, String msg) {
        d(tag, msg, false);
    }

    /** @param force print to logcat whatever the current level */
    public static void v(String tag, String msg, boolean force) {
        log(Log.VERBOSE, LogLevel.VERBOSE, tag, msg, force);
    }

    public static void d(String tag, String msg, boolean force) {
        log(Log.DEBUG, LogLevel.DEBUG, tag, msg, force);
    }

    public static void i(String tag, String msg, boolean force) {
        log(Log.INFO, LogLevel.INFO, tag, msg, force);
    }

    public static void w(String tag, String msg, boolean force) {
        log(Log.WARN, LogLevel.WARN, tag, msg, force);
    }

    public static void e(String tag, String msg, boolean force) {
        log(Log.ERROR, LogLevel.ERROR, tag, msg, force);
    }

    private static void log(int priority, LogLevel level, String tag, String msg, boolean force) {
        // Android priorities run from VERBOSE 2 to ERROR 6, so with ERROR a d() entry (3) prints
        // only when forced.
        if (force || priority >= currentLogLevel) {
            Log.println(priority, tag, msg);
        }
        // Read once, so a concurrent setLogWatcher(null) cannot clear it between the check and the
        // call.
        LogWatcher watcher = logWatcher;
        // Watchers get every entry, whether printed or not.
        if (watcher != null) {
            watcher.onLog(level.getName(), tag, msg);
        }
    }
}
