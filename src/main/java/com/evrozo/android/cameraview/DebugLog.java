/*
 * Logs tagged messages to logcat when enabled and can also append them to rotating text files.
 * Each public level method reads its caller's class, method, file and line from a fresh stack
 * trace into shared static fields, builds the message, prints it, and hands it to log(). log()
 * drops it if the level is below the threshold or no path is set. Otherwise it queues the file
 * write on a single background thread. That thread appends each line to the newest cvlog_*.txt
 * under logPath. A new file starts once the current one reaches 1,000,000 bytes, and the oldest is
 * deleted when more than five exist.
 */
package com.evrozo.android.cameraview;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 调试日志记录工具类。
 */
public class DebugLog {
	//调试标识
	private static boolean enabled = false;
	/**
	 * Minute resolution means files created within the same minute share a name, and prepareFile
	 * then reuses the existing file. Both formatters are used only on the executor thread, which
	 * matters because SimpleDateFormat is not thread-safe.
	 */
	private static final SimpleDateFormat fileDateFormat =
			new SimpleDateFormat("MM-dd-HH-mm", Locale.CHINESE);

	private static final SimpleDateFormat logDateFormat =
			new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINESE);
	//当前调用类名
	private static String className;
	//当前调用方法名
	private static String methodName;
	//当前调用文件名
	private static String fileName;
	//当前调用行号
	private static int lineNumber;

	/**
	 * Messages whose level value is below this are not written to file. NOTSAVE (17) exceeds every
	 * message level, so it stops file output while logcat output continues.
	 */
	private static LogLevel logLevel = LogLevel.VERBOSE;
	private static String logPath;
	private static File logFile;
	/**
	 * With capacity and MAXLINES both 1, every entry is flushed to disk as soon as it is added.
	 * The queue is only touched on the executor thread.
	 */
	private static Queue<String> pendingLogs = new ArrayBlockingQueue<String>(1);
	private static final int MAXLINES = 1;
	/**
	 * A single thread keeps file writes in call order and keeps disk I/O off the logging caller.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * This 'LOGLEVEL' can determine whether to print debug information.
	 * <p/>
	 * VERBOSE = 2 默认等级：log.v()...
	 * <p/>
	 * DEBUG = 3 调试：log.d()...
	 * <p/>
	 * INFO = 4 普通：log.i()...
	 * <p/>
	 * WARN = 5 警告：log.w()...
	 * <p/>
	 * ERROR = 6 错误：log.e()...
	 * <p/>
	 * ASSERT = 7  断言： log.a()...
	 * <p/>
	 * NOTSAVE = 17 不保存：仅控制台输出
	 */
	public enum LogLevel {
		VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6), ASSERT(7), NOTSAVE(17);
		private int mValue = 0;

		private LogLevel(int value) {  //必须是private的
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * Reads the caller fields set by captureCaller, producing for example "[com.x.Foo start()
	 * line:42] --> opened".
	 */
	private static String formatMessage(String msg) {
		StringBuffer message = new StringBuffer();
		return message.append("[")
				.append(className)
				.append(" ")
				.append(methodName)
				.append("()")
				.append(" line:")
				.append(lineNumber)
				.append("] --> ")
				.append(msg).toString();
	}

	/**
	 * true sets the VERBOSE threshold so all message levels reach the file once a path is set;
	 * false sets NOTSAVE for logcat only.
	 */
	public static void configure(boolean isEnabled, boolean isSaveLog) {
		enabled = isEnabled;
		if (isSaveLog) {
			logLevel = LogLevel.VERBOSE;
		} else {
			logLevel = LogLevel.NOTSAVE;
		}
	}

	//---------------------------------------------------------------------------------------------------
	public static synchronized void debug(String msg) {
		// Returning before building a Throwable avoids the stack-walk cost when logging is off.
		if (!isEnabled())
			return;
		// Element 0 is this method, where the Throwable is created, so element 1 is the code that
		// called debug.
		captureCaller(new Throwable().getStackTrace());
		String info = formatMessage(msg);
		Log.d(fileName, info);
		log(fileName, info, LogLevel.DEBUG);
	}

	private static boolean isEnabled() {
		return enabled;
	}

	public static synchronized void info(String msg) {
		if (!isEnabled())
			return;
		captureCaller(new Throwable().getStackTrace());
		String info = formatMessage(msg);
		Log.i(fileName, info);
		log(fileName, info, LogLevel.INFO);
	}


	/**
	 * Creates the directory if it is missing. On failure, or for a null or empty path, it turns
	 * file saving off, and the error message appears in logcat only when logging is enabled.
	 */
	public static void setLogPath(String logPath) {
		if (logPath != null && logPath.length() > 0) {
			try {
				File f = new File(logPath);
				if (!f.exists() && !(f.mkdirs() && f.isDirectory())) {
					logLevel = LogLevel.NOTSAVE;
					error("Failed to set log save path");
					return;
				}
				DebugLog.logPath = logPath;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			logLevel = LogLevel.NOTSAVE;
			error("Failed to set log save path");
		}
	}

	public static synchronized void warn(String msg) {
		if (!isEnabled())
			return;
		captureCaller(new Throwable().getStackTrace());
		String info = formatMessage(msg);
		Log.w(fileName, info);
		log(fileName, info, LogLevel.WARN);
	}

	/**
	 * Picks a file when none is chosen yet or the current one has reached 1,000,000 bytes. With no
	 * usable file the message is dropped, and the choice is retried on the next write.
	 */
	private static void writeLog(String msg) {
		if (logFile == null || logFile.length() >= (1000 * 1000)) {
			logFile = createLogFile();
		}
		if (logFile == null) {
			return;
		}

		appendToFile(msg, logFile.getPath());
	}

	public static synchronized void error(String msg) {
		if (!isEnabled())
			return;
		captureCaller(new Throwable().getStackTrace());
		String info = formatMessage(msg);
		Log.e(fileName, info);
		log(fileName, info, LogLevel.ERROR);
	}
	//---------------------------------------------------------------------------------------------------

	//获取调用者信息
	private static void captureCaller(StackTraceElement[] stackTrace) {
		className = stackTrace[1].getClassName();
		// Keeps the file name up to its first dot, for example "CameraViewImpl.java" becomes
		// "CameraViewImpl", and it serves as the logcat tag.
		fileName = stackTrace[1].getFileName().split("\\.")[0];
		methodName = stackTrace[1].getMethodName();
		lineNumber = stackTrace[1].getLineNumber();
	}

	// 获取日志文件
	private static File createLogFile() {
		try {
			if (logPath == null) {
				return null;
			}

			File[] logFiles = new File(logPath).listFiles(logFileFilter);
			if (logFiles == null || logFiles.length == 0) {
				return getDefaultLogFile();
			}

			List<File> allFiles = sortByModified(logFiles);
			if (logFiles.length > 5) {
				deleteRecursively(allFiles.get(0));
			}

			File newestLogFile = allFiles.get(allFiles.size() - 1);
			if (newestLogFile.length() < (1000 * 1000)) {
				return newestLogFile;
			}

			return getDefaultLogFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 创建或追加内容到指定的文本文件中。
	 *
	 * @param message 追加的文本内容。
	 * @param path    文本文件路径。
	 */
	private static void appendToFile(String message, String path) {
		// Opens in append mode for each message and closes in finally. Any Throwable is printed
		// rather than thrown, so a failed write loses only that message and the executor keeps
		// running.
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(path, true);
			fileWriter.write(message);
			fileWriter.flush();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes depth-first and stops at the first child it fails to delete. A null or already
	 * missing path counts as success.
	 */
	private static synchronized boolean deleteRecursively(File dir) {
		if (dir == null) {
			return true;
		}

		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					boolean done = deleteRecursively(file);
					if (!done) {
						return false;
					}
				}
			}
		}

		return !dir.exists() || dir.delete();
	}

	/**
	 * 写日志操作核心。
	 *
	 * @param tag     调用类名。
	 * @param message 日志内容。
	 */
	private static void enqueue(final String tag, final String message) {
		// Because MAXLINES is 1, the add here fills the queue and the size check below triggers an
		// immediate flush of that one entry.
		try {
			String entry = formatLine(tag, message);
			if (pendingLogs.size() < MAXLINES) {
				pendingLogs.add(entry);
			}

			if (pendingLogs.size() >= MAXLINES) {
				flushPending();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an existing regular file unchanged, or creates missing parent directories and a new
	 * empty file. Returns null for an empty path, when the path is an existing directory, or when
	 * creation fails.
	 */
	private static synchronized File prepareFile(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return null;
		}

		try {
			File file = new File(filePath);
			if (file.isFile()) {
				return file;
			}

			File parentDir = file.getParentFile();
			if (parentDir != null && (parentDir.isDirectory() || parentDir.mkdirs())) {
				if (file.createNewFile()) {
					return file;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Each entry already ends with a newline from formatLine. The queue is cleared whether or not
	 * the write succeeded.
	 */
	private static void flushPending() {
		StringBuilder sb = new StringBuilder();
		for (String line : pendingLogs) {
			sb.append(line);
		}

		writeLog(sb.toString());
		pendingLogs.clear();
	}

	/**
	 * 获取日志文件。
	 * <p>
	 * 文件名：cvlog_MM-dd-HH-mm.txt
	 *
	 * @return 返回文件对象。
	 */
	private static File getDefaultLogFile() {
		return prepareFile(logPath + "/cvlog_" + fileDateFormat.format(new Date()) + ".txt");
	}

	private static List<File> sortByModified(File[] files) {
		List<File> fileList = Arrays.asList(files);
		Collections.sort(fileList, new LastModifiedComparator());

		return fileList;
	}

	/**
	 * Orders files by ascending lastModified, so the list starts with the oldest and ends with the
	 * newest.
	 */
	private static class LastModifiedComparator implements Comparator<File> {
		public int compare(File o1, File o2) {
			return o1.lastModified() < o2.lastModified() ? -1 : 1;
		}
	}

	/**
	 * The prefix and suffix test runs on the lower-cased name, so the match ignores case.
	 */
	private static FileFilter logFileFilter = new FileFilter() {

		public boolean accept(File file) {
			String name = file.getName().toLowerCase();
			return name.startsWith("cvlog_") && name.endsWith(".txt");
		}
	};

	/**
	 * tag and message are passed in as values, so later calls that overwrite the shared caller
	 * fields cannot change what gets written. The level check comes first, so NOTSAVE stops
	 * queuing even when a path is set.
	 */
	private static void log(final String tag, final String message, LogLevel logLevel) {
		if (logLevel.getValue() < DebugLog.logLevel.getValue()) {
			return;
		}

		if (logPath == null || "".equals(logPath) || logPath.length() <= 0) {
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				DebugLog.enqueue(tag, message);
			}
		});
	}

	/**
	 * Produces one line such as "<MM-dd HH:mm:ss.SSS> pid=1234 CameraViewImpl: [...] --> text"
	 * followed by a newline.
	 */
	private static String formatLine(String tag, String message) {
		int pid = android.os.Process.myPid();

		return String.format(Locale.CHINESE, "%s pid=%d %s: %s\n",
				logDateFormat.format(new Date()),
				pid, tag, message
		);
	}

}
