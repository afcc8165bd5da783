/*
 * Static helpers for the upload code: AES/CBC encryption returned as Base64 text, query-string
 * building, Wi-Fi detection, recursive file and directory deletion, and selection of log files
 * whose names are calendar days in a time range. A file-type sniffer formats a file's first bytes
 * as colon-separated hex and matches them against a lazily built table of known prefixes. That
 * table is the only state any method keeps.
 */
package com.wellebex.hllog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class HllogUtils {
    public static String encryptAes(String src, String appSecret, String iv)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The plaintext is encoded as UTF-8, but the key and IV use the platform default charset.
        // Base64.DEFAULT breaks the output into lines, which is why callers that put it in a
        // header strip the newlines.
        return Base64.encodeToString(aesEncrypt(
                src.getBytes("utf-8"),
                appSecret.getBytes(),
                iv.getBytes()
        ), Base64.DEFAULT);
    }

    /**
     * Encrypts like encryptAes, using the first 16 chars of key as IV. A key shorter than
     * 16 chars throws before the try block. Any crypto failure returns "".
     */
    public static String encryptAesWithKeyIv(String src, String appSecret, String key) {
        String result = "";
        String iv = key.substring(0, 16);

        try {
            result = encryptAes(src, appSecret, iv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static byte[] aesEncrypt(byte[] src, byte[] key, byte[] iv)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // AES needs key bytes 16, 24 or 32 long and CBC needs a 16-byte IV; otherwise init throws
        // InvalidKeyException or InvalidAlgorithmParameterException, which propagate to the
        // caller.
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);

        // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input gives 32 bytes of ciphertext
        // and a 16-byte input also gives 32.
        return cipher.doFinal(src);
    }

    /**
     * 删除单个文件
     *
     * @param filePath
     *            被删除文件的文件名
     * @return 是文件时尝试删除并返回true，否则返回false
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            file.delete();
            return true;
        }

        return false;
    }

    /**
     * Appends each entry as key=value& after a leading '?', then drops the last character. For
     * {client_type=0, task_id=7} this gives "?client_type=0&task_id=7" in the map's iteration
     * order; an empty map drops the '?' itself and yields "". Keys and values go in as their
     * toString text, without encoding.
     */
    public static String buildQuery(Map map) {
        if (map == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("?");
        for (Object entry : map.entrySet()) {
            builder.append(((Map.Entry) entry).getKey());
            builder.append("=");
            builder.append(((Map.Entry) entry).getValue());
            builder.append("&");
        }

        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * 判断当前网络是否为Wifi
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, giving false; mobile and any
        // other network type also give false.
        NetworkInfo networkINfo = cm.getActiveNetworkInfo();

        if (networkINfo != null && networkINfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * 获取文件类型
     */
    public static String getFileExtension(File file) {
        String type = "";

        // Returns "" for a null, missing or directory file, when no prefix matches, and when
        // reading fails.
        if (file != null && file.exists() && !file.isDirectory()) {
            // The table is built once, on the first call that gets past the checks above, and
            // reused afterwards.
            if (fileSignatures == null) {
                fileSignatures = new HashMap();
                fileSignatures.put("FF:D8:FF", "jpg");
                fileSignatures.put("89:50:4E:47", "png");
                fileSignatures.put("47:49:46:38", "gif");
                fileSignatures.put("49:49:2A:00", "tif");
                fileSignatures.put("42:4D", "bmp");
                fileSignatures.put("41:43:31:30", "dwg");
                fileSignatures.put("38:42:50:53", "psd");
                fileSignatures.put("7B:5C:72:74:66", "rtf");
                fileSignatures.put("3C:3F:78:6D:6C", "xml");
                fileSignatures.put("68:74:6D:6C:3E", "html");
                fileSignatures.put("44:65:6C:69:76:65:72:79:2D:64:61:74:65:3A", "eml");
                fileSignatures.put("D0:CF:11:E0", "doc");
                fileSignatures.put("53:74:61:6E:64:61:72:64:20:4A", "mdb");
                fileSignatures.put("25:21:50:53:2D:41:64:6F:62:65", "ps");
                fileSignatures.put("25:50:44:46:2D:31:2E", "pdf");
                fileSignatures.put("50:4B:03:04", "zip");
                fileSignatures.put("52:61:72:21", "rar");
                fileSignatures.put("57:41:56:45", "wav");
                fileSignatures.put("41:56:49:20", "avi");
                fileSignatures.put("2E:52:4D:46", "rm");
                fileSignatures.put("00:00:01:BA", "mpg");
                fileSignatures.put("00:00:01:B3", "mpg");
                fileSignatures.put("6D:6F:6F:76", "mov");
                fileSignatures.put("00:00:00:18:66:74:79:70:6D:70:34:32", "mp4");
                fileSignatures.put("30:26:B2:75:8E:66:CF:11", "asf");
                fileSignatures.put("4D:54:68:64", "mid");
                fileSignatures.put("1F:8B:08", "gz");
            }

            // Fourteen bytes covers the longest prefix in the table. Bytes past the end of a
            // shorter file stay 0 in the buffer and are formatted as "00".
            byte[] b = new byte[14];
            try {
                InputStream inputStream = new FileInputStream(file);
                inputStream.read(b, 0, b.length);
                // Produces text with one upper-case hex pair per byte joined by ':', the same form
                // as the table keys, so startsWith compares whole bytes.
                String fileCode = bytesToHex(b);
                // The first key, in the map's iteration order, that prefixes the header decides
                // the type and ends the loop.
                for (Object entry : fileSignatures.entrySet()) {
                    if (fileCode.startsWith((String) ((Entry) entry).getKey())) {
                        type = (String) ((Entry) entry).getValue();
                        break;
                    }
                }

                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return type;
    }

    public static boolean deleteDir(String dir) {
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }

        // Starts true so an empty directory goes straight to the final delete.
        boolean flag = true;
        File[] files = dirFile.listFiles();
        // listFiles returns null when the directory cannot be listed, for example when it is
        // unreadable; then nothing is deleted.
        if (files == null) {
            return false;
        }
        try {
            // Stops at the first child that fails to delete, returning false and leaving the
            // remaining children and this directory in place.
            for (int i = 0; i < files.length; i++) {
                // 删除子文件
                if (files[i].isFile()) {
                    // Recursion is depth-first, so each subdirectory is emptied before its own
                    // delete is attempted.
                    flag = deleteFile(files[i].getCanonicalPath());
                    if (!flag) {
                        break;
                    }
                }
                // 删除子目录
                else {
                    flag = deleteDir(files[i].getCanonicalPath());
                    if (!flag) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!flag) {
            return false;
        }

        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps hex prefix text to an extension name; null until getFileExtension first needs it.
     */
    private static HashMap fileSignatures;

    /**
     * Formats each byte as two upper-case hex digits joined by ':'. toHexString sign-extends
     * negative bytes, so -1 becomes "ffffffff" and only the last two characters are kept; 5
     * becomes "5" and gets a leading zero. {5, -1} therefore gives "05:FF".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder buff = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i]);
            int len = hex.length();
            if (len == 1) {
                hex = "0" + hex;
            }
            if (len > 2) {
                hex = hex.substring(len - 2, len);
            }
            buff.append(hex.toUpperCase());
            if (i < (bytes.length - 1)) {
                buff.append(':');
            }
        }
        return buff.toString();
    }

    /**
     * Returns files named exactly by date, such as "2024-01-05", for each calendar day from start's
     * day to end's day. Returns null if pth is not a readable directory.
     */
    public static File[] listFilesInRange(long start, long end, String pth) {
        // Both calendars use the default time zone, so day names follow the device's local date.
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTimeInMillis(start);
        // From the start of start's day, so that end's day counts whatever its time of day.
        startCal.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE), 0, 0, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        endCal.setTimeInMillis(end);

        final List<String> dateRange = new ArrayList<>();
        // Each pass adds one day name and moves one day on. With start at 15:00 on day D and end
        // at 09:00 on day D+2, the start moves back to 00:00 on D, and D, D+1 and D+2 are all
        // listed. An end before the start gives an empty list, and so an empty array.
        while (startCal.compareTo(endCal) <= 0) {
            dateRange.add(DateFormat.format("yyyy-MM-dd", startCal).toString());
            startCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Only names equal to a listed day match, so other files in the folder, such as archives
        // named by task id, are never selected.
        return new File(pth).listFiles((dir, name) -> dateRange.contains(name));
    }

}
