/*
 * Drives the log plugin's upload calls against the local log server. A forced upload sends the
 * files of a date range with a description, and its zip is then deleted. A server-pulled task
 * uploads its own time range once. Bad dates, and ranges without files, fail before any task is
 * created. Day folders are written directly, and each plugin call is made by reflection with a
 * Reply as its callback. Missing appKey or appSecret is checked through LogUploadManager itself.
 */
package com.wellebex.loggmu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.wellebex.hllog.upload.LogServiceCallback;
import com.wellebex.hllog.upload.LogUploadManager;
import com.wellebex.loggmu.JSAPI.LogJSAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.BackendServer;
import standin.LogServerHandler;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    private static final long HOUR = 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startLogServer() throws Exception {
        // Runs before each test, so every test has the server available.
        BackendServer.start();
    }

    @Test
    public void forceUploadSendsTheRangesFilesAndDeletesTheZip() throws Exception {
        LogTestSupport.startLogging(app);
        // Writes day folders for four days before today, three days before, yesterday and today,
        // with one hour file each.
        writeLogs(-4, -3, -1, 0);

        // The range covers days -3 to -1, but only days -3 and -1 have files, so those two are
        // expected and day -2 adds nothing.
        LogTestSupport.Reply reply = call("forceUpload", new JSONObject()
                .put("startDate", day(-3)).put("endDate", day(-1)).put("desc", "app froze"));

        assertEquals("上传成功", reply.success.getString("result"));
        LogServerHandler.Task task = lastTask();
        assertEquals("app froze", task.description);
        // The order of entries in the zip is not fixed, so the list is sorted before comparing.
        assertEquals(List.of(day(-3) + "/10.log", day(-1) + "/10.log"), sorted(task.uploadedEntries));
        // The zip may be deleted after the reply, so this polls up to 40 × 50 ms = 2 s for it to
        // go.
        for (int i = 0; i < 40 && LogTestSupport.logDir(app).list((dir, name) -> name.endsWith(".zip")).length > 0; i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(new String[0], LogTestSupport.logDir(app).list((dir, name) -> name.endsWith(".zip")));
    }

    @Test
    public void forceUploadOfDaysWithoutLogsFindsNoFiles() throws Exception {
        LogTestSupport.startLogging(app);
        writeLogs(-1);

        LogTestSupport.Reply reply = call("forceUpload", new JSONObject().put("startDate", day(-3)).put("endDate", day(-2)));

        // A range whose days have no log files fails with 10003.
        assertEquals("10003", reply.failCode);
        assertEquals("没有符合条件的数据", reply.failMessage);
    }

    @Test
    public void forceUploadRefusesBadDatesBeforeAskingTheServer() throws Exception {
        LogTestSupport.startLogging(app);
        // The server's task count is taken first, so the last check shows that no bad call reached
        // the server.
        int tasks = LogServerHandler.tasksOf(LogTestSupport.DEVICE_ID).size();

        // A numeric date is refused with 10002, as is a date that does not exist (month 13). A
        // start after the end is refused with 10004.
        LogTestSupport.Reply notString = call("forceUpload", new JSONObject().put("startDate", 20240101));
        LogTestSupport.Reply noSuchDay = call("forceUpload", new JSONObject().put("endDate", "2024-13-01"));
        LogTestSupport.Reply reversed = call("forceUpload", new JSONObject().put("startDate", day(0)).put("endDate", day(-1)));

        assertEquals("10002", notString.failCode);
        assertEquals("10002", noSuchDay.failCode);
        assertEquals("10004", reversed.failCode);
        assertEquals(tasks, LogServerHandler.tasksOf(LogTestSupport.DEVICE_ID).size());
    }

    @Test
    public void serverPulledTaskUploadsItsRangeOnce() throws Exception {
        LogTestSupport.startLogging(app);
        writeLogs(-3, -2, -1);
        // The task runs from 10:00 two days ago to 09:00 yesterday, and the two hour files dated
        // in those days are expected, while the older day -3 is not.
        LogServerHandler.Task task = LogServerHandler.addTask(LogTestSupport.DEVICE_ID, midnight(-2) + 10 * HOUR, midnight(-1) + 9 * HOUR, "pull");

        LogTestSupport.Reply reply = call("upload", new JSONObject());
        // The second call finds the task already done and fails with 10003.
        LogTestSupport.Reply again = call("upload", new JSONObject());

        assertEquals("上传成功", reply.success.getString("result"));
        assertEquals(List.of(day(-2) + "/10.log", day(-1) + "/10.log"), sorted(task.uploadedEntries));
        assertTrue(task.uploadedZip.isFile());
        assertEquals("10003", again.failCode);
        assertEquals("没有日志拉取任务", again.failMessage);
    }

    @Test
    public void missingAppKeyOrAppSecretIsRefused() throws Exception {
        LogTestSupport.startLogging(app);
        List<String> errors = new ArrayList<>();
        LogServiceCallback callback = new LogServiceCallback() {
            @Override
            public void onSuccess(String filePath) {
                errors.add("success");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                errors.add(errorCode + " " + errorMsg);
            }
        };

        // An empty appKey is refused first. The second configuration has a key but an empty
        // appSecret, and each is reported with -50.
        LogUploadManager.getInstance().configLogServer("http://127.0.0.1:18321", "", "b7Qm2xLp9vRt4nWe", "", LogTestSupport.DEVICE_ID, true);
        LogUploadManager.getInstance().uploadAppLogs(callback);
        LogUploadManager.getInstance().configLogServer("http://127.0.0.1:18321", "htprfund-android-log", "", "", LogTestSupport.DEVICE_ID, true);
        LogUploadManager.getInstance().uploadAppLogs(callback);

        // Only the two errors are recorded, in order, and no success arrives.
        assertEquals(List.of("-50 参数缺失【appKey】", "-50 参数缺失【appSecret】"), errors);
    }

    private static LogTestSupport.Reply call(String action, JSONObject args) throws Exception {
        LogTestSupport.Reply reply = new LogTestSupport.Reply();
        LogJSAPI.setPluginCallback(reply);
        // The plugin method is looked up by its action name and called with the JSON arguments.
        LogJSAPI.class.getMethod(action, JSONObject.class).invoke(new LogJSAPI(), args);
        return reply.await();
    }

    private static LogServerHandler.Task lastTask() {
        List<LogServerHandler.Task> tasks = LogServerHandler.tasksOf(LogTestSupport.DEVICE_ID);
        return tasks.get(tasks.size() - 1);
    }

    private void writeLogs(int... days) throws Exception {
        for (int day : days) {
            File file = new File(LogTestSupport.logDir(app), day(day) + "/10.log");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("2000-01-01 10:00:00.000,I/Light,day " + day + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Start of the day, days days from today, in local time.
     */
    private static long midnight(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private static String day(int days) {
        // Formats that midnight as yyyy-MM-dd, the day folder name.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(midnight(days));
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy, so the list passed in is left unchanged.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }
}
