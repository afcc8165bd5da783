/*
 * Chains a global crash hook in front of whatever default handler existed: the crash is logged and
 * written to file at once, then the earlier handler still runs, so normal crash handling is kept.
 */
package com.wellebex.hllog;

import com.wellebex.hllog.save.LogSaveManager;

import java.lang.Thread.UncaughtExceptionHandler;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private UncaughtExceptionHandler previousHandler;

    private CrashHandler(UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    public static void install() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogSaveManager.getInstance().e("UncaughtExceptionHandler", "APP发生崩溃", e);
        // Flushed before delegating, so the entry reaches disk even if the earlier handler ends
        // the process.
        LogSaveManager.getInstance().writeLogsToFileImmediately();
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
}
