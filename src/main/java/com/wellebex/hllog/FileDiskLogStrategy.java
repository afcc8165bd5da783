/*
 * Writes formatted log text to hourly files on a dedicated background thread. saveLog only queues
 * the text as a message. WriteHandler, bound to that thread's looper, handles the messages one at
 * a time in arrival order and appends each to baseDir/<day>/<hour>.log. Callers therefore never
 * wait on disk, and this instance's writes never overlap.
 */
package com.wellebex.hllog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.wellebex.hllog.save.DiskLogStrategy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileDiskLogStrategy implements DiskLogStrategy {

    public final Handler handler;

    /**
     * Each instance starts its own HandlerThread, and nothing here stops it.
     */
    public FileDiskLogStrategy(String baseDir) {
        HandlerThread ht = new HandlerThread("DiskLogStrategyThread");
        ht.start();
        handler = new WriteHandler(ht.getLooper(), baseDir);
    }

    @Override
    public void saveLog(String log) {
        // The what code 1 is never checked by the handler; only msg.obj, the text, is used.
        handler.sendMessage(handler.obtainMessage(1, log));
    }

    public static class WriteHandler extends Handler {

        public final String baseDir;
        public final SimpleDateFormat dateFormat;

        public WriteHandler(Looper looper, String baseDir) {
            super(looper);
            this.baseDir = baseDir;
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd&HH", Locale.CHINA);
        }

        @Override
        public void handleMessage(Message msg) {
            String content = (String) msg.obj;

            String dateAndHour;
            String[] date;
            synchronized (dateFormat) {
                dateAndHour = dateFormat.format(new Date());
                // The pattern yields the day and the hour, split at "&". A message handled during
                // hour 14 goes to baseDir/<day>/14.log, and the next hour starts a new file.
                date = dateAndHour.split("&");
            }

            String dateFolder = date[0];
            String dateFolder_hour = date[1];
            File dir = new File(baseDir, dateFolder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, String.format("%s.log", dateFolder_hour));
            FileWriter fileWriter = null;
            try {
                // The file is opened in append mode and closed again for each message. On an
                // IOException the trace is printed and that text is dropped.
                fileWriter = new FileWriter(file, true);

                fileWriter.append(content);
                fileWriter.flush();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
