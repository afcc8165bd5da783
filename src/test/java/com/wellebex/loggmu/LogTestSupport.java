/*
 * Starts logging the way the app does. It replaces the log save, upload and uploader singletons
 * with fresh instances and sets the device id, then runs the framework start and the initializer
 * named in the log GMU's config, in its two stages. Helpers give the log folder and all saved text
 * after a flush. Reply collects one plugin answer, success or failure, behind a latch that tests
 * wait on.
 */
package com.wellebex.loggmu;

import android.app.Application;
import android.provider.Settings;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.DefaultAppInitializerImpl;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.hllog.LogUploader;
import com.wellebex.hllog.save.LogSaveManager;
import com.wellebex.hllog.upload.LogUploadManager;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts logging as the app does, on a fresh application: the singletons outlive each test's app. */
public final class LogTestSupport {

    /**
     * Written as the device's ANDROID_ID, and the key under which the log server's tasks are
     * looked up.
     */
    public static final String DEVICE_ID = "robolectric-device-1";

    private LogTestSupport() {
    }

    public static void startLogging(Application app) throws Exception {
        LogSaveManager.InstanceHolder.instance = new LogSaveManager();
        LogUploadManager.InstanceHolder.instance = new LogUploadManager();
        // LogUploader's holder and constructor cannot be reached directly, so reflection puts a
        // new instance in place.
        Field uploader = Class.forName("com.wellebex.hllog.LogUploader$InstanceHolder").getDeclaredField("instance");
        uploader.setAccessible(true);
        Constructor<LogUploader> constructor = LogUploader.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        uploader.set(null, constructor.newInstance());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);

        // As the framework's start does: the log GMU's config names its initializer.
        HybridCore.initHybridFramework(app);
        String initializer = GmuManager.getInstance().loadGmuConfig("log").getString("initializer");
        DefaultAppInitializerImpl gmuInit = (DefaultAppInitializerImpl) Class.forName(initializer).newInstance();
        // The two stages run in the app's order: application create first, then the setup done
        // once privacy is accepted.
        gmuInit.initOnApplicationCreate(app);
        gmuInit.initAfterPrivacy();
    }

    public static File logDir(Application app) throws Exception {
        return new File(app.getFilesDir().getCanonicalPath(), "logs/file");
    }

    /** All saved log text, once the buffer is on disk. */
    static String savedLogs(Application app) throws Exception {
        // Flushes the buffer first, so text not yet written to disk is included.
        LogSaveManager.getInstance().writeLogsToFileImmediately();
        StringBuilder text = new StringBuilder();
        // A missing log folder gives null and is read as no saved text.
        File[] days = logDir(app).listFiles(File::isDirectory);
        for (File day : days == null ? new File[0] : days) {
            for (File log : day.listFiles()) {
                text.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    /** A page call's callback: keeps its one reply. */
    static final class Reply implements IPluginCallback {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * The fields are volatile because the plugin may answer on another thread than the one
         * that reads them.
         */
        volatile JSONObject success;
        volatile String failCode;
        volatile String failMessage;

        @Override
        public void sendSuccessInfoJavascript(JSONObject result) {
            // A null success result is stored as an empty object, so a non-null success marks that
            // the call succeeded.
            success = result == null ? new JSONObject() : result;
            done.countDown();
        }

        @Override
        public void sendFailInfoJavascript(JSONObject data, String code, String msg) {
            failCode = code;
            failMessage = msg;
            done.countDown();
        }

        Reply await() throws InterruptedException {
            // Waits at most 20 seconds. On timeout it returns anyway, with the fields still null.
            done.await(20, TimeUnit.SECONDS);
            return this;
        }
    }
}
