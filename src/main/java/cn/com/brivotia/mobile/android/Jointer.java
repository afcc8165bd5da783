/*
 * Holds per-instance state for native calls: a user name set through setUser, an in-memory
 * key–value cache, and a cached thread pool that xtsignCallback uses to fetch a server-signed
 * value over HTTP. The native methods take the user name and PIN as explicit arguments. The long
 * returned by createHomoKeyNative is the handle that deleteHomoKeyNative, signHashInitNative,
 * signPlainInitNative and signFinalNative accept.
 */
package cn.com.brivotia.mobile.android;

import android.util.Base64;

import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Jointer {
    /**
     * A cached pool reuses idle threads and creates new ones on demand, so concurrent
     * xtsignCallback calls do not wait for a free worker.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Unsynchronized map shared by writeCacheData and readCacheData; values of any type go under
     * string keys, and a repeated key replaces the old value.
     */
    private Map<String, Object> cacheMap = new HashMap();
    private String userName;
    private int errCode;

    /**
     * Runs the request on the pool but blocks the caller on get() until it completes. A failure
     * inside call() arrives as ExecutionException, and an interrupt while waiting arrives as
     * InterruptedException. The username sent is whatever setUser last stored, or null if it was
     * never called.
     */
    private String xtsignCallback(byte[] signInitData) throws InterruptedException, ExecutionException {
        return this.executorService.submit(new Callable<String>() {
            public String call() {
                Map<String, String> params = new HashMap();
                params.put("username", Jointer.this.userName);
                params.put("initdata", Base64.encodeToString(signInitData, Base64.NO_WRAP));
                params.put("imei", Util.extractUDID(IMSSdk.mContext));
                JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getSignedValNew", params);
                JSONObject result = jsonObject;
                // A null response means there is no usable reply, and the method returns null
                // instead of a data string.
                if (jsonObject == null) {
                    return null;
                } else {
                    int checkType = (
                            new IMSAction(IMSSdk.mContext))
                            .getAPICheckType();
                    // With HMAC checking configured, the response goes through
                    // handleHMacDecodeAuth before the data field is read; otherwise the raw JSON
                    // is used, and optString gives an empty string if data is absent.
                    if (NetworkInterface.API_CHECK_TYPE_HMAC == checkType) {
                       result = NetworkInterface.handleHMacDecodeAuth(jsonObject);
                    }
                    return result.optString("data");
                }
            }
        }).get();
    }

    <T> void writeCacheData(String key, T data) {
        this.cacheMap.put(key, data);
    }

    <T> T readCacheData(String key) {
        // The cast is unchecked, so a stored value of another type surfaces as ClassCastException
        // where the caller uses it; a missing key returns null.
        return (T) this.cacheMap.get(key);
    }

    public void setUser(String username) {
        this.userName = username;
    }

    public native long createHomoKeyNative(int keyType);

    public native boolean importHomoEncCertNative(String userName, String pin, String cert, String key, String keyId, byte[] data);

    public native boolean importHomoSignCertNative(String userName, String pin, String cert, String key, String keyId);

    public native String[] genHomoP10PubKeyNative(String userName, String pin);

    public native boolean deleteHomoP10KeyNative(String userName, String keyId);

    public native void deleteHomoKeyNative(long keyHandle);

    public native String signFinalNative(String userName, String pin, long keyHandle, String algorithm, byte[] data, String extra, boolean hash);

    public native byte[] cryptoEncryptWithDekNative(String userName, String pin, int algorithm, int mode, int padding, boolean encrypt, String iv, byte[] data);

    public native byte[] cryptoHmacWithDekNative(String userName, String pin, String algorithm, String key, byte[] data);

    public native byte[] PKCS7DecryptWithPINNative(String userName, String pin, String envelope, String config);

    public native String PKCS7GetC1WithEnvelopeNative(String userName, String envelope);

    public native byte[] decryptCipherNative(String userName, String pin, String algorithm, String key, byte[] cipher);

    public native String setServerKeyNative(String userName, String pin, String key);

    public native String doDecryptForServerNative(String userName, String pin, String cipher);

    public native String doSignForServerNative(String userName, String pin, String data, String algorithm);

    public native byte[][] signHashInitNative(long keyHandle, byte[] hash);

    public native byte[][] signPlainInitNative(long keyHandle, byte[] plain, String id);

    public native byte[] genSM2P10RequestInfoNative(String subject, String publicKey, boolean signKey);

    public native String makeSM2P10Native(byte[] requestInfo, String signature);
}
