/*
 * Static logging front end. A call whose level passes logLevel goes to Android's Log, and also to
 * LogSaveManager's saved log once that manager is initialized.
 */
package com.wellebex.hllog;

import android.util.Log;

import com.wellebex.hllog.save.LogSaveManager;

public class Logger {

    /**
     * A call passes when its Android level number is at least this value. With the default ERROR
     * (6), d, i, v and w do nothing and only e is output; setting Log.VERBOSE (2) enables all
     * five.
     */
    public static int logLevel = Log.ERROR;

    public static void d(String tag, String msg) {
        if (Log.DEBUG >= logLevel) {
            Log.d(tag, msg);
            // Calls made before LogSaveManager is initialized go only to Log and are never saved.
            if (LogSaveManager.getInstance().isInitialized()) {
                LogSaveManager.getInstance().d(tag, msg);
            }
        }
    }

    public static void e(String tag, String msg) {
        if (Log.ERROR >= logLevel) {
            Log.e(tag, msg);
            if (LogSaveManager.getInstance().isInitialized()) {
                LogSaveManager.getInstance().e(tag, msg);
            }
        }
    }

    public static void i(String tag, String msg) {
        if (Log.INFO >= logLevel) {
            Log.i(tag, msg);
            if (LogSaveManager.getInstance().isInitialized()) {
                LogSaveManager.getInstance().i(tag, msg);
            }
        }
    }

    public static void v(String tag, String msg) {
        if (Log.VERBOSE >= logLevel) {
            Log.v(tag, msg);
            if (LogSaveManager.getInstance().isInitialized()) {
                LogSaveManager.getInstance().v(tag, msg);
            }
        }
    }

    public static void w(String tag, String msg) {
        if (Log.WARN >= logLevel) {
            Log.w(tag, msg);
            if (LogSaveManager.getInstance().isInitialized()) {
                LogSaveManager.getInstance().w(tag, msg);
            }
        }
    }
}
