/*
 * Writes a set of files and directories into one zip archive. zipFiles opens the output and hands
 * each item to zipEntry, which sends directories to zipDirectory and files to zipFile.
 * zipDirectory recurses, passing a growing "parent/" prefix that becomes part of each entry name.
 * All three write into the same open ZipOutputStream, and only zipFiles closes it.
 */
package com.wellebex.hllog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class ZipUtils {
    /**
     * Entries are placed at the archive root. Subdirectories keep their relative paths. The
     * streams are closed whether or not an exception occurs.
     */
    public static void zipFiles(final String zipFilePath, File[] files) throws IOException {
        FileOutputStream fos = new FileOutputStream(zipFilePath);
        CheckedOutputStream cos = new CheckedOutputStream(fos, new CRC32());
        ZipOutputStream zos = new ZipOutputStream(cos);

        try {
            for (int i = 0; i < files.length; i++) {
                zipEntry(files[i], zos, "");
            }
        } finally {
            // Closing the ZipOutputStream finishes the archive and closes the wrapped
            // CheckedOutputStream and FileOutputStream with it.
            zos.close();
        }
    }

    /**
     * 压缩文件夹里的文件
     */
    public static void zipDirectory(File fileToZip, ZipOutputStream zos, String dir) throws IOException {
        if (!fileToZip.exists()) {
            return;
        }

        File[] files = fileToZip.listFiles();
        // An unreadable directory returns a null listFiles result, which fails the zip.
        if (files == null) {
            throw new IOException("cannot list " + fileToZip);
        }
        for (int i = 0; i < files.length; i++) {
            // The prefix grows by one folder per level: dir "" and folder logs turn a.txt into
            // "logs/a.txt". An empty folder adds no entry at all.
            zipEntry(files[i], zos, dir + fileToZip.getName() + "/");
        }
    }

    /**
     * 将文件写入到zip文件中
     */
    public static void zipFile(File inputFile, ZipOutputStream zos, String dir) throws IOException {
        // A file that has vanished is skipped silently and adds no entry.
        if (!inputFile.exists()) {
            return;
        }

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inputFile));

        ZipEntry entry = new ZipEntry(dir + inputFile.getName());

        try {
            // 设置压缩包中对应文件的名称
            zos.putNextEntry(entry);

            byte[] cache = new byte[1024 * 8];
            int nRead = 0;

            while ((nRead = bis.read(cache, 0, cache.length)) != -1) {
                zos.write(cache, 0, nRead);
            }
        } finally {
            bis.close();
        }
    }

    /**
     * 将文件或文件夹放到压缩包中
     */
    private static void zipEntry(File fileToZip, ZipOutputStream zos, String dir) throws IOException {
        if (fileToZip.isDirectory()) {
            zipDirectory(fileToZip, zos, dir);
        } else {
            zipFile(fileToZip, zos, dir);
        }
    }

}
