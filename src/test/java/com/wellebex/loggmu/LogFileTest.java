/*
 * Sends entries through the log plugin and the framework's LogUtils, then reads the saved text
 * back from disk. Both kinds of entry are expected in the current day's single hour file, in
 * order, each on its own line. Page entries without string content are refused with distinct
 * codes, and nothing is written for them.
 */
package com.wellebex.loggmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.loggmu.JSAPI.LogJSAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pageAndFrameworkEntriesReachTheHourFile() throws Exception {
        LogTestSupport.startLogging(app);
        LogTestSupport.Reply reply = new LogTestSupport.Reply();
        // The plugin callback is set statically, so each call's reply goes to the callback set
        // most recently before it.
        LogJSAPI.setPluginCallback(reply);

        new LogJSAPI().info(new JSONObject().put("content", "page opened"));
        // A framework entry goes to the same hour file as the page entry, after it.
        LogUtils.d("HJR", "注入JS");

        // The test waits for the plugin's reply before reading the saved text.
        assertNotNull(reply.await().success);
        String text = LogTestSupport.savedLogs(app);
        assertTrue(text, text.matches("\\d{4}-\\d{2}-\\d{2} [\\d:.]{12},I/Light,page opened\\R"
                + "\\d{4}-\\d{2}-\\d{2} [\\d:.]{12},D/HJR,注入JS\\R"));
        File day = new File(LogTestSupport.logDir(app), new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
        // A single hour file is expected for today, named by a two-digit hour.
        String[] hours = day.list();
        assertEquals(1, hours.length);
        assertTrue(hours[0], hours[0].matches("\\d{2}\\.log"));
    }

    @Test
    public void pageEntryWithoutStringContentIsRefused() throws Exception {
        LogTestSupport.startLogging(app);
        LogTestSupport.Reply missing = new LogTestSupport.Reply();
        LogJSAPI.setPluginCallback(missing);
        new LogJSAPI().warn(new JSONObject());
        // A new callback is set before the second call, so each call's failure code is kept apart.
        LogTestSupport.Reply number = new LogTestSupport.Reply();
        LogJSAPI.setPluginCallback(number);
        new LogJSAPI().warn(new JSONObject().put("content", 42));

        // Missing content fails with 10001, and content that is a number fails with 10002.
        assertEquals("10001", missing.await().failCode);
        assertEquals("10002", number.await().failCode);
        assertEquals("", LogTestSupport.savedLogs(app));
    }
}
