/*
 * Formats log entries with DefaultLogFormatStrategy and checks their text: a millisecond
 * timestamp, the level letter and tag, the message, and a line break. When a throwable is passed,
 * its stack trace follows on the next lines.
 */
package com.wellebex.hllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultLogFormatStrategyTest {

    private final DefaultLogFormatStrategy format = new DefaultLogFormatStrategy();

    @Test
    public void entryHoldsTimeLevelTagAndMessage() {
        String entry = format.log(Log.WARN, "Light", "page opened", null);
        // An entry is "date time.millis,level/tag,message" followed by a line break, with WARN
        // written as W.
        assertTrue(entry, entry.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3},W/Light,page opened\\R"));
        // The ASSERT level is written with the letter U.
        assertTrue(format.log(Log.ASSERT, "t", "m", null).contains(",U/t,m"));
    }

    @Test
    public void stackTraceGoesOnTheNextLine() {
        String[] lines = format.log(Log.ERROR, "Crash", "boom", new IllegalStateException("bad")).split("\\R");
        assertTrue(lines[0].endsWith(",E/Crash,boom"));
        // Line two is the throwable's toString and line three is its first stack frame.
        assertEquals("java.lang.IllegalStateException: bad", lines[1]);
        assertTrue(lines[2].trim().startsWith("at "));
    }
}
