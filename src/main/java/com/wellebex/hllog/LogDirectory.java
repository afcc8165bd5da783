/*
 * Walks a log folder tree on disk. listLogFiles and findLargestFile recurse into subfolders and
 * keep their results in fields shared across calls. getTotalSize sums the lengths of a given list,
 * and getOldestFile looks only at the day folders.
 */
package com.wellebex.hllog;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;


public class LogDirectory {
    public File dir;
    public long maxSize = 0;
    public File largestFile = null;
    public ArrayList files;

    public LogDirectory(String path) {
        dir = new File(path);
        files = new ArrayList();
    }

    /**
     * Files collect in the shared files list, so a second call appends them again. dir is replaced
     * by each subfolder before recursing and is not restored afterwards.
     */
    public ArrayList listLogFiles() {
        File filelist[] = dir.listFiles();
        if (filelist != null) {
            for (int i = 0; i < filelist.length; i++) {
                if (filelist[i].isDirectory()) {
                    dir = filelist[i];
                    listLogFiles();
                } else {
                    files.add(filelist[i]);
                }
            }
        }
        return files;
    }

    public long getTotalSize(ArrayList list) {
        long size = 0;
        Log.d("HSL", "文件数:" + list.size());
        for (int i = 0; i < list.size(); i++) {
            File file = (File) list.get(i);
            size += file.length();
        }
        return size;
    }

    /**
     * A log file of the oldest day folder (yyyy-MM-dd, so name order is date order) that holds one;
     * files at the top of dir, such as upload zips, are never picked. Null when there is none.
     */
    public File getOldestFile(File dir) {
        File[] days = dir.listFiles(File::isDirectory);
        if (days != null) {
            Arrays.sort(days);
            for (File day : days) {
                File[] logs = day.listFiles(File::isFile);
                if (logs != null && logs.length > 0) {
                    return logs[0];
                }
            }
        }
        return null;
    }

    /**
     * maxSize and largestFile carry over between calls. Only a strictly longer file replaces the
     * current pick, so ties keep the first file found, and a tree holding only empty files gives
     * null.
     */
    public File findLargestFile(File dir) {
        File filelist[] = dir.listFiles();
        if (filelist != null) {
            for (File file : filelist) {
                if (file.isDirectory()) {
                    findLargestFile(file);
                } else {
                    if (maxSize < file.length()) {
                        largestFile = file;
                        maxSize = file.length();
                    }
                }
            }
        }
        return largestFile;
    }
}
