package org.apache.weex.crypto;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File decryption module using JNI
 *
 * This module provides decryption functionality for encrypted files
 * with in-memory caching to avoid repeated decryption.
 *
 * Key features:
 * 1. Decrypt files with RSA + AES encryption
 * 2. In-memory cache for decrypted content (one-time decryption)
 * 3. Thread-safe cache access
 */
public class WXCryptoModule {

  private static final String TAG = "WXCryptoModule";

  // In-memory cache for decrypted content (thread-safe)
  private static final ConcurrentHashMap<String, String> sDecryptCache = new ConcurrentHashMap<>();

  // Cache for AES keys (decrypted once, reused)
  private static final Object sKeyLock = new Object();
  private static byte[] sCachedAesKey = null;
  private static byte[] sCachedAesIv = null;

  // Native methods
  /**
   * Get encrypted AES key from native storage
   */
  private static native byte[] nativeGetEncryptedAESKey();

  /**
   * Get RSA private key from native storage
   */
  private static native byte[] nativeGetRSAPrivateKey();

  /**
   * Get AES IV from native storage
   */
  private static native byte[] nativeGetAESIV();

  /**
   * Decrypt file and return plaintext content
   *
   * This method will:
   * 1. Check cache first
   * 2. If not cached, decrypt the file
   * 3. Cache the result for future use
   * 4. Return the plaintext content
   *
   * @param filePath Absolute path to the encrypted file
   * @return Decrypted file content as string, or null on failure
   */
  public static String decryptFile(String filePath) {
    if (TextUtils.isEmpty(filePath)) {
      Log.e(TAG, "File path is empty");
      return null;
    }

    // Check cache first
    String cachedContent = sDecryptCache.get(filePath);
    // A cached entry is returned even if the file has since changed or been deleted. It stays
    // until clearCacheForFile or clearCache removes it.
    if (cachedContent != null) {
      Log.d(TAG, "Return cached content for: " + filePath);
      return cachedContent;
    }

    // Read and decrypt file
    File file = new File(filePath);
    if (!file.exists() || !file.isFile()) {
      Log.e(TAG, "File does not exist: " + filePath);
      return null;
    }

    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      // The whole file goes into one buffer because decryption is a single doFinal over the
      // complete ciphertext, not a stream.
      byte[] encryptedData = new byte[(int) file.length()];
      fis.read(encryptedData);

      // Decrypt data
      String plaintext = decryptData(encryptedData);

      // Failed decryptions are not cached, so a later call for the same path tries again.
      if (plaintext != null) {
        // Cache the decrypted content
        sDecryptCache.put(filePath, plaintext);
        Log.d(TAG, "Successfully decrypted and cached file: " + filePath);
      }

      return plaintext;

    } catch (IOException e) {
      Log.e(TAG, "Failed to read file: " + filePath, e);
      return null;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Check if file content is cached
   *
   * @param filePath File path
   * @return Cached content or null if not cached
   */
  public static String getCachedContent(String filePath) {
    if (TextUtils.isEmpty(filePath)) {
      return null;
    }

    String cached = sDecryptCache.get(filePath);
    if (cached != null) {
      Log.d(TAG, "Cache hit for key: " + filePath);
    }
    return cached;
  }

  /**
   * Decrypt binary data directly (without file)
   *
   * @param encryptedData Encrypted binary data
   * @return Decrypted plaintext string, or null on failure
   */
  public static String decryptData(byte[] encryptedData) {
    return decryptData(encryptedData, null);
  }

  /**
   * Decrypt binary data directly (without file) with optional cache key
   *
   * @param encryptedData Encrypted binary data
   * @param cacheKey Optional cache key for caching result
   * @return Decrypted plaintext string, or null on failure
   */
  public static String decryptData(byte[] encryptedData, String cacheKey) {
    if (encryptedData == null || encryptedData.length == 0) {
      Log.e(TAG, "Encrypted data is empty");
      return null;
    }

    // Check cache first if cache key provided
    if (!TextUtils.isEmpty(cacheKey)) {
      // Cache keys share one map with file paths, so a cacheKey equal to a path returns that
      // file's content.
      String cached = sDecryptCache.get(cacheKey);
      if (cached != null) {
        Log.d(TAG, "Return cached content for key: " + cacheKey);
        return cached;
      }
    }

    try {
      // Get AES key and IV
      byte[] aesKey = getAESKey();
      byte[] aesIv = getAESIV();

      // Both key and IV must be present; either one missing aborts without touching the cipher.
      if (aesKey == null || aesIv == null) {
        Log.e(TAG, "Failed to get AES key or IV");
        return null;
      }

      // Decrypt with AES
      SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
      IvParameterSpec ivSpec = new IvParameterSpec(aesIv);

      // A new Cipher is made on each call because Cipher instances hold state and are not shared
      // across threads.
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

      // doFinal removes the PKCS5 padding. Ciphertext must be a multiple of the 16-byte AES block,
      // so a 100-byte plaintext arrives as 112 bytes. A wrong key or damaged data throws here.
      byte[] decrypted = cipher.doFinal(encryptedData);
      // The decrypted bytes are read as UTF-8 text.
      String plaintext = new String(decrypted, "UTF-8");

      Log.d(TAG, "Successfully decrypted data: " + encryptedData.length + " bytes -> " + plaintext.length() + " bytes");

      // Cache if key provided
      if (!TextUtils.isEmpty(cacheKey)) {
        sDecryptCache.put(cacheKey, plaintext);
        Log.d(TAG, "Cached decrypted content with key: " + cacheKey);
      }

      return plaintext;

    } catch (Exception e) {
      // Every failure, including padding and key errors, becomes null for the caller.
      Log.e(TAG, "Failed to decrypt data", e);
      return null;
    }
  }

  /**
   * Clear decrypt cache
   */
  public static void clearCache() {
    sDecryptCache.clear();
    Log.d(TAG, "Cleared all decryption cache");
  }

  /**
   * Clear cache for specific file
   * @param filePath File path to clear from cache
   */
  public static void clearCacheForFile(String filePath) {
    if (TextUtils.isEmpty(filePath)) {
      return;
    }
    sDecryptCache.remove(filePath);
    Log.d(TAG, "Cleared cache for file: " + filePath);
  }

  /**
   * Get number of cached files
   * @return Cache size
   */
  public static int getCacheSize() {
    return sDecryptCache.size();
  }

  /**
   * Get AES key (with caching)
   * Decrypts the RSA-encrypted AES key on first call
   */
  private static byte[] getAESKey() {
    // Key and IV share one lock, so concurrent first calls run the native and RSA steps once.
    synchronized (sKeyLock) {
      if (sCachedAesKey != null) {
        return sCachedAesKey;
      }

      try {
        // Get encrypted AES key from native
        byte[] encryptedKey = nativeGetEncryptedAESKey();

        // Get RSA private key from native
        byte[] privateKey = nativeGetRSAPrivateKey();

        if (encryptedKey == null || privateKey == null) {
          Log.e(TAG, "Failed to get keys from native");
          return null;
        }

        // Decrypt AES key with RSA private key
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey rsaPrivateKey = keyFactory.generatePrivate(keySpec);

        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);
        // The key is stored only after RSA decryption succeeds. A failure leaves it null, so the
        // next call retries.
        sCachedAesKey = rsaCipher.doFinal(encryptedKey);

        Log.d(TAG, "Successfully decrypted AES key");
        return sCachedAesKey;

      } catch (Exception e) {
        Log.e(TAG, "Failed to decrypt AES key", e);
        return null;
      }
    }
  }

  /**
   * Get AES IV (with caching)
   */
  private static byte[] getAESIV() {
    synchronized (sKeyLock) {
      if (sCachedAesIv != null) {
        return sCachedAesIv;
      }

      // A null IV from native is stored as null, so the next call asks native again.
      sCachedAesIv = nativeGetAESIV();
      return sCachedAesIv;
    }
  }
}
