/*
 * Turns one log call into a single text record for storage on disk. The record holds a timestamp,
 * a one-letter level, the tag, the message and an optional stack trace. log builds the record and
 * levelName supplies the level letter.
 */
package com.wellebex.hllog;

import android.util.Log;

import com.wellebex.hllog.save.LogFormatStrategy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DefaultLogFormatStrategy implements LogFormatStrategy {

    public static final String lineSeparator = System.getProperty("line.separator");

    public SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    public DefaultLogFormatStrategy() {
    }

    @Override
    public String log(int level, String tag, String message, Throwable t) {
        StringBuilder builder = new StringBuilder();
        // SimpleDateFormat keeps mutable state, so formatting happens under its lock when several
        // threads log at once.
        synchronized (timeFormat) {
            builder.append(timeFormat.format(new Date()));
            builder.append(",");
            builder.append(levelName(level));
            builder.append("/");
            builder.append(tag);
            builder.append(",");
            builder.append(message);

            // A throwable puts its stack trace on the lines after the message. Every record ends
            // with the platform line separator.
            if (t != null) {
                builder.append(lineSeparator);
                builder.append(Log.getStackTraceString(t));
            }
            builder.append(lineSeparator);
        }
        return builder.toString();
    }

    /**
     * Log.WARN gives W, so a warning reads "time,W/Net,timeout". Any value outside the five levels
     * listed, such as Log.ASSERT, gives U.
     */
    public final String levelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            default:
                return "U";
        }
    }
}
