/*
 * Static zip4j helpers that zip a file or folder, optionally with a password, extract a zip that
 * may be encrypted, and write a byte array to a file. Each reports success as a boolean and prints
 * exceptions instead of throwing them.
 */
package com.wellebex.common.download.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

/**
 * 加密生成zip文件
 */
public class PwdZipUtil {
	private static String tag = "ZIPClass";
	
	/**
	 * 压缩文件
	 * @param targetPath 原文件路径
	 * @param destZipFilePathPath 目标zip路径
	 * @return 压缩成功是否
	 */
	public static boolean zipDir_File(String targetPath, String destZipFilePathPath, String passWord) {
		File inputFile = new File(targetPath);
		ZipFile zipFile = null;
		File outFile = new File(destZipFilePathPath);
		try {
			zipFile = new ZipFile(outFile);
			// GBK entry names match the charset that unZipDir_File uses, so non-ASCII names read
			// back the same.
			zipFile.setFileNameCharset("GBK");
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(8); // deflate
			parameters.setCompressionLevel(5);
			// A null password produces an unencrypted archive.
			if (passWord != null) {
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(0); // 标准zip加密
				parameters.setPassword(passWord);
			}
			// A directory is added with its contents; anything else is added as a single entry.
			if (inputFile.isDirectory()) {
				zipFile.addFolder(inputFile, parameters);
			} else {
				zipFile.addFile(inputFile, parameters);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 解压文件
	 * @param zip 压缩包文件路径
	 * @param defaultPath 默认解压目录
	 * @return 解压成功是否
	 */
	public static boolean unZipDir_File(String zip, String defaultPath, String passWord) {
		boolean hasunzip = false;
		File zipFile = new File(zip);
		File defaultPathFile = new File(defaultPath);
		ZipFile zFile;
		try {
			zFile = new ZipFile(zipFile); // 首先创建ZipFile指向磁盘上的.zip文件
			zFile.setFileNameCharset("GBK"); // 设置文件名编码，在GBK系统中需要设置
			if (!zFile.isValidZipFile()) { // 验证.zip文件是否合法，包括文件是否存在、是否为zip文件、是否被损坏等
				throw new ZipException("压缩文件不合法,可能被损坏.");
			} 
			if (defaultPathFile.isDirectory() && !defaultPathFile.exists()) { 
				defaultPathFile.mkdir(); 
			} 
			// The password is applied only to encrypted archives and ignored otherwise.
			if (zFile.isEncrypted()) {
				zFile.setPassword(passWord); // 设置zip文件的密码
			} 
			zFile.extractAll(defaultPath); // 将文件抽出到解压目录(解压)
			hasunzip = true;
		} catch (ZipException e) {
			e.printStackTrace();
		}
		return hasunzip;
	}

	public static boolean saveBytesToFile(byte[] bytes, String filePath, String fileName) {
		boolean written = false;
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		File file = null;
		try {
			File dir = new File(filePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The path is joined by plain concatenation, so filePath needs a trailing separator:
			// "/data/x/" + "a.zip" gives "/data/x/a.zip", while "/data/x" gives "/data/xa.zip".
			file = new File(filePath + fileName);
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(bytes);
			bos.flush();
			written = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the buffered stream also closes the file stream, so the second close has no
			// further effect.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return written;
	}

}
