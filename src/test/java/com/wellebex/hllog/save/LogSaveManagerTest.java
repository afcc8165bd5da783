/*
 * Tests LogSaveManager on disk in two ways. The first checks that its crash handler has the crash
 * entry in the day's log files before it hands the crash on to the handler that was installed
 * earlier. The second checks that pruning removes day folders that are too old or dated in the
 * future, then removes the oldest remaining days once the total size passes sixty megabytes. Files
 * directly in the log folder are left in place.
 */
package com.wellebex.hllog.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.wellebex.hllog.FileDiskLogStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogSaveManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void crashIsOnDiskBeforeThePreviousHandlerRuns() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<String> seenByPrevious = new ArrayList<>();
        File logDir = new File(dir());
        // The earlier handler records whatever log text is on disk at the moment it is called, so
        // the test can see what was written before the hand-off.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seenByPrevious.add(readLogs(logDir)));
        try {
            // A fresh singleton makes init install its handler on top of the recording one, rather
            // than reuse state from another test.
            LogSaveManager.InstanceHolder.instance = new LogSaveManager();
            LogSaveManager.getInstance().init(app);
            // The disk thread is still busy with an earlier write when the app crashes.
            ((FileDiskLogStrategy) LogSaveManager.getInstance().getDiskLogStrategy()).handler.post(() -> pause(300));

            // This calls the handler that init made the default, not the recording one.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            // The JVM-wide default handler is restored even if the calls above throw, so later
            // tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        // The earlier handler is expected to run once, with the crash entry and the exception
        // already on disk.
        assertEquals(1, seenByPrevious.size());
        assertTrue(seenByPrevious.get(0), seenByPrevious.get(0).contains(",E/UncaughtExceptionHandler,APP发生崩溃"));
        assertTrue(seenByPrevious.get(0), seenByPrevious.get(0).contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void oldAndFutureDaysGoAndOverSixtyMegabytesTheOldestDayGoes() throws Exception {
        LogSaveManager manager = new LogSaveManager();
        manager.setLogSaveFolderPath(dir());
        File tooOld = log(-6, 1);
        File future = log(1, 1);
        File oldestKept = log(-5, 40);
        File yesterday = log(-1, 25);
        File uploadZip = new File(dir(), "1001.zip");
        Files.write(uploadZip.toPath(), new byte[]{1});

        // Day -6 falls outside six days and day +1 lies in the future, so both go. That leaves 40
        // + 25 = 65 MB, which is over sixty, so the oldest day (-5) goes and yesterday's 25 MB
        // stays. The zip file beside the day folders is not touched.
        manager.deleteOverdueLogFile(6);

        assertFalse(tooOld.getParentFile().exists());
        assertFalse(future.getParentFile().exists());
        assertFalse(oldestKept.getParentFile().exists());
        assertTrue(yesterday.exists());
        assertTrue(uploadZip.exists());
    }

    private String dir() throws Exception {
        return app.getFilesDir().getCanonicalPath() + "/logs/file";
    }

    /** A log file of the day {@code days} from today, of the given size in MB. */
    private File log(int days, int megabytes) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // Each day is a yyyy-MM-dd folder, and the file is named for an hour of that day.
        File file = new File(dir(), new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(day.getTime()) + "/09.log");
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Setting the length gives the file its exact size in bytes without writing any
            // content.
            out.setLength(megabytes * 1024L * 1024L);
        }
        return file;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String readLogs(File dir) {
        StringBuilder text = new StringBuilder();
        // listFiles returns null when the folder does not exist yet, which is treated as no days.
        File[] days = dir.listFiles(File::isDirectory);
        try {
            for (File day : days == null ? new File[0] : days) {
                for (File log : day.listFiles()) {
                    text.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // A read failure becomes part of the text, so it shows in the assertion message
            // instead of escaping from the handler.
            text.append(e);
        }
        return text.toString();
    }
}
