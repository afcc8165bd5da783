/*
 * Buffers formatted log entries in memory and hands them to a disk writer in batches. Each
 * v/d/i/w/e call formats through logFormatStrategy and appends to logBuffer under the instance
 * lock. The buffer is flushed when it reaches bufferSize characters, on a repeating timer on a
 * background HandlerThread, and when the started-activity count drops to zero. init must run
 * before logging: it stores the folder, registers lifecycle callbacks and calls initLogThread,
 * which installs the default strategies and queues a cleanup of old folders. Once initialized is
 * set, later init calls return without doing anything.
 */
package com.wellebex.hllog.save;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.wellebex.hllog.DefaultLogFormatStrategy;
import com.wellebex.hllog.FileDiskLogStrategy;
import com.wellebex.hllog.LogDirectory;
import com.wellebex.hllog.CrashHandler;
import com.wellebex.hllog.HllogUtils;
import com.wellebex.hllog.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LogSaveManager {
    public LogSaveManager() {
    }

    /**
     * Root folder; deleteOverdueLogFile compares the names of its children with yyyy-MM-dd dates.
     * Null until init.
     */
    public String logSaveFolderPath;

    /**
     * Bound to the LogSaveManagerThread looper; runs the periodic save messages and the startup
     * cleanup. Null until initLogThread.
     */
    public Handler handler;

    // 定时保存日志到磁盘的间隔，默认一分钟
    public int saveIntervalTimeMillis = 1000 * 60;

    // 日志积攒到该长度才会写文件
    public int bufferSize = 10240;

    // 所有日志缓存到 StringBuilder
    public StringBuilder logBuffer = new StringBuilder();

    // 格式化日志
    public LogFormatStrategy logFormatStrategy;

    // 写日志到文件
    public DiskLogStrategy diskLogStrategy;

    // 定时保存文件的消息
    private static final int WHAT_SAVE_LOG = 100;

    // 已启动 Activity 的数量
    public int activityCount = 0;

    /**
     * Gives callers a non-null string even before init.
     */
    public String getLogSaveFolderPath() {
        return logSaveFolderPath == null ? "" : logSaveFolderPath;
    }

    public void setLogSaveFolderPath(String logSaveFolderPath) {
        this.logSaveFolderPath = logSaveFolderPath;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Checked on the next append; a value of 0 or less makes every append flush, since length >=
     * bufferSize is then always true.
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getSaveIntervalTimeMillis() {
        return saveIntervalTimeMillis;
    }

    /**
     * Read each time a save message is handled, so a change applies from the next rescheduling;
     * the first delay uses the value current when initLogThread ran.
     */
    public void setSaveIntervalTimeMillis(int saveIntervalTimeMillis) {
        this.saveIntervalTimeMillis = saveIntervalTimeMillis;
    }

    public DiskLogStrategy getDiskLogStrategy() {
        return diskLogStrategy;
    }

    /**
     * initLogThread assigns a FileDiskLogStrategy unconditionally, so a strategy set before init
     * is replaced.
     */
    public void setDiskLogStrategy(DiskLogStrategy diskLogStrategy) {
        this.diskLogStrategy = diskLogStrategy;
    }

    public LogFormatStrategy getLogFormatStrategy() {
        return logFormatStrategy;
    }

    /**
     * Like the disk strategy, this is replaced by DefaultLogFormatStrategy during initLogThread.
     */
    public void setLogFormatStrategy(LogFormatStrategy logFormatStrategy) {
        this.logFormatStrategy = logFormatStrategy;
    }

    /**
     * The static field is created when this holder class is first initialized, which getInstance
     * triggers.
     */
    public abstract static class InstanceHolder {
        public static LogSaveManager instance = new LogSaveManager();
    }

    public static LogSaveManager getInstance() {
        return LogSaveManager.InstanceHolder.instance;
    }

    /**
     * Set at the end of initLogThread; init checks it so callbacks and the thread are not set up
     * twice.
     */
    public boolean initialized = false;

    /**
     * If the canonical path fails, the absolute path of the files folder is used.
     */
    public void init(Application application) {
        String fileDir;
        try {
            // getCanonicalPath resolves . and .. segments and symbolic links and may throw
            // IOException.
            fileDir = application.getFilesDir().getCanonicalPath();
        } catch (IOException e) {
            fileDir = application.getFilesDir().getAbsolutePath();
            e.printStackTrace();
        }
        // 默认的日志保存位置为 files/logs/file
        init(application, fileDir + File.separatorChar + "logs" + File.separator + "file");
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The path is stored before initLogThread because FileDiskLogStrategy and the cleanup task
     * read it; when already initialized, the first path stays in use.
     */
    public void init(Application application, String tempLogSavePath) {
        if (initialized) {
            return;
        }
        // 日志保存位置
        logSaveFolderPath = tempLogSavePath;
        // 统计 activity 的 onStart，onStop 数量判断退到后台
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counts started minus stopped activities.
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Lifecycle callbacks run on the main thread; a count of 0 after a stop means no
                // activity is started, so the buffered text is written out.
                activityCount--;
                if (activityCount == 0) {
                    flushBuffer();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        initLogThread();
    }

    public final void initLogThread() {
        HandlerThread thread = new HandlerThread("LogSaveManagerThread");
        thread.start();
        handler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Rescheduling before the flush keeps the cycle going; messages with other what
                // values are consumed and ignored.
                if (msg.what == WHAT_SAVE_LOG) {
                    // 延时后再次发消息，循环保存文件
                    handler.sendEmptyMessageDelayed(WHAT_SAVE_LOG, saveIntervalTimeMillis);
                    flushBuffer();
                }
                return true;
            }
        });
        // 启动后延时保存一次
        handler.sendEmptyMessageDelayed(WHAT_SAVE_LOG, saveIntervalTimeMillis);

        // The disk strategy is built with logSaveFolderPath, so the path must be set before this
        // runs.
        logFormatStrategy = new DefaultLogFormatStrategy();
        diskLogStrategy = new FileDiskLogStrategy(logSaveFolderPath);

        CrashHandler.install();
        // 清理多余文件
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Keeps 6 days of folders, run on the log thread instead of the caller's.
                deleteOverdueLogFile(6);
            }
        });
        // 初始化完毕
        initialized = true;
    }

    /**
     *
     * @param period 保留的日志文件刷新周期，传1保留1天，传2保留2天，以此类推
     */
    public void deleteOverdueLogFile(int period) {
        // The yyyy-MM-dd pattern makes string comparison follow date order.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        final String currentDate = format.format(Calendar.getInstance().getTime());
        Calendar calendar = Calendar.getInstance();
        // With period 6 the calendar moves back 5 days, so today and the 5 days before it are
        // kept; period 1 keeps only today, and 0 or less makes earliestDate later than today so
        // every entry matches.
        calendar.add(Calendar.DATE, -(period - 1));
        final String earliestDate = format.format(calendar.getTime());
        //找出需要删除的log文件夹
        File logFolder = new File(logSaveFolderPath);
        File[] files = logFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Any entry name, not only dates, is compared as a string; a name is selected for
                // deletion when it sorts before earliestDate or after today.
                return name.compareTo(earliestDate) < 0 || name.compareTo(currentDate) > 0;
            }
        });
        //删除保留期之外的log文件夹
        if(files!=null&&files.length>0) {
            // One IOException from getCanonicalPath ends the loop, leaving the remaining entries
            // in place.
            try {
                for (File file : files) {
                    HllogUtils.deleteDir(file.getCanonicalPath());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 判断日志总大小
        LogDirectory logDirectory = new LogDirectory(logSaveFolderPath);
        // Measured after the date cleanup, so it covers only what remains.
        long totalSize = logDirectory.getTotalSize(logDirectory.listLogFiles());

        Logger.d("LogSaveManager", "totalSize =" + totalSize);
        // Bytes to MiB: 62914560 / 1048576 = 60.0, which is not above 60, so nothing more is
        // removed.
        double totalSizeMb = totalSize / (1024.0 * 1024.0);

        Logger.d("LogSaveManager", "日志总大小 =" + totalSizeMb + "MB");

        // 日志总大小超过 60 MB，删除最久远的日志文件
        if (totalSizeMb > 60) {
            File file = logDirectory.getOldestFile(logFolder);
            Logger.d("LogSaveManager", "删除" + file.getParent() + "天的日志文件");
            // Deletes the folder that holds the returned file; only one folder goes per call even
            // if the total is still over 60 MB.
            HllogUtils.deleteDir(file.getParent());
        }
    }

    /**
     * Shares the instance lock with the buffer methods; text already in logBuffer is not cleared
     * and is written on the next flush.
     */
    public synchronized void clearAllLogFiles() {
        HllogUtils.deleteDir(logSaveFolderPath + File.separator);
    }

    /**
     * Holding the instance lock between saveLog and delete keeps an append from landing in between
     * and being discarded. Called from the log thread, the main thread and writers; an empty
     * buffer makes no saveLog call.
     */
    public final void flushBuffer() {
        synchronized (this) {
            if (logBuffer.length() > 0) {
                diskLogStrategy.saveLog(logBuffer.toString());
                logBuffer.delete(0, logBuffer.length());
            }
        }
    }

    /**
     * The level methods differ only in the android.util.Log priority they pass.
     */
    public void v(String tag, String msg) {
        writeLog(Log.VERBOSE, tag, msg, null);
    }

    public void d(String tag, String msg) {
        writeLog(Log.DEBUG, tag, msg, null);
    }

    public void w(String tag, String msg) {
        writeLog(Log.WARN, tag, msg, null);
    }

    public void i(String tag, String msg) {
        writeLog(Log.INFO, tag, msg, null);
    }

    public void e(String tag, String msg) {
        writeLog(Log.ERROR, tag, msg, null);
    }

    /**
     * The three-argument forms hand the throwable to the formatter along with the message.
     */
    public void v(String tag, String msg, Throwable tr) {
        writeLog(Log.VERBOSE, tag, msg, tr);
    }

    public void d(String tag, String msg, Throwable tr) {
        writeLog(Log.DEBUG, tag, msg, tr);
    }

    public void w(String tag, String msg, Throwable tr) {
        writeLog(Log.WARN, tag, msg, tr);
    }

    public void i(String tag, String msg, Throwable tr) {
        writeLog(Log.INFO, tag, msg, tr);
    }

    public void e(String tag, String msg, Throwable tr) {
        writeLog(Log.ERROR, tag, msg, tr);
    }

    /**
     * Formatting and appending under one lock keeps each entry whole; logFormatStrategy must be
     * set, which initLogThread does.
     */
    public final synchronized void writeLog(int logLevel, String tag, String msg, Throwable tr) {
        String logString = logFormatStrategy.log(logLevel, tag, msg, tr);
        logMessage(logString);
    }

    /**
     * Appends the text as given, without formatting. Example: with bufferSize 10240 and 10200
     * characters buffered, a 50-character message makes 10250 >= 10240 and triggers a flush.
     */
    public synchronized void logMessage(String message) {
        logBuffer.append(message);
        flushIfFull();
    }

    public final synchronized void flushIfFull() {
        if (logBuffer.length() >= bufferSize) {
            flushBuffer();
        }
    }

    /**
     * Waits (up to 2 s) until the disk thread has written what it holds, so the entries are on
     * disk when this returns, even if the process ends right after (a crash).
     */
    public synchronized void writeLogsToFileImmediately() {
        flushBuffer();
        // Other disk strategies get only the flush, with no wait.
        if (diskLogStrategy instanceof FileDiskLogStrategy) {
            CountDownLatch written = new CountDownLatch(1);
            ((FileDiskLogStrategy) diskLogStrategy).handler.post(written::countDown);
            try {
                // The instance lock is held while waiting, so other log calls block until this
                // returns; a timeout result is ignored.
                written.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
