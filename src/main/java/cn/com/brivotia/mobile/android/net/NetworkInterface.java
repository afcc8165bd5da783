package cn.com.brivotia.mobile.android.net;

import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.Constants;
import cn.com.brivotia.mobile.android.IMSAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's network layer. Every request is a form POST to getExactHost() + suffixURI that also
 * names the app (appid). Answers come back as sent; in the HMAC check mode (API check type 3) the
 * host wraps each answer as {"data": Base64(answer JSON), "mac": Base64(HMAC-SM3(appSecret, data))},
 * which decodeFilter / decodeData / handleHMacDecodeAuth check and unwrap.
 */
public abstract class NetworkInterface {

    /** The HMAC check mode of IMSAction.getAPICheckType. */
    public static final int API_CHECK_TYPE_HMAC = 3;

    protected abstract void doDownload(String suffixURI, String fileName, File saveFile, NetworkDownloadCallback callback);

    protected abstract void doHTTPGet(String suffixURI, Map<String, String> params, NetworkCallback<JSONObject> callback);

    protected abstract void doHTTPPost(String suffixURI, Map<String, String> params, NetworkCallback<JSONObject> callback);

    protected abstract JSONObject doHTTPPost(String suffixURI, Map<String, String> params);

    protected abstract Result doHTTPPostSync(String suffixURI, Map<String, String> params);

    protected abstract void doUpload(String suffixURI, String fileName, File srcFile, Map<String, String> params, NetworkUploadCallback callback);

    public abstract String getClientIP();

    public abstract String getExactHost();

    public abstract String getSSLTrustCert();

    public abstract void setTimeout(int mills);

    private static Map<String, String> withApp(Map<String, String> params) {
        // Copies the params so the caller's map is left untouched. params must not be null. The
        // caller's own appid is overwritten.
        Map<String, String> all = new LinkedHashMap<>(params);
        all.put("appid", IMSSdk.appId());
        return all;
    }

    /** Asynchronous POST; the callback runs on the main thread with the answer as sent. */
    public void httpPost(String suffixURI, Map<String, String> params, NetworkCallback<JSONObject> callback) {
        doHTTPPost(suffixURI, withApp(params), callback);
    }

    /** Blocking POST: the answer as sent, or null when it fails. */
    public JSONObject httpPost(String suffixURI, Map<String, String> params) {
        return doHTTPPost(suffixURI, withApp(params));
    }

    /** Blocking POST: "000000" with the answer's text, or IE1009 with the reason. */
    public Result httpPostSync(String suffixURI, Map<String, String> params) {
        return doHTTPPostSync(suffixURI, withApp(params));
    }

    /** The answer text of httpPostSync as JSON, checked and unwrapped in the HMAC mode. */
    public JSONObject decodeData(String data) {
        try {
            // The text must be a JSON object.
            return decode(new JSONObject(data));
        } catch (JSONException e) {
            // Unparsable text gives the same IE1008 shape as a host answer, not an exception.
            return failed("响应数据解析失败");
        }
    }

    static JSONObject decode(JSONObject response) {
        // The check type is read again on every decode, so a change takes effect for the next
        // answer.
        boolean hmac = new IMSAction(IMSSdk.mContext).getAPICheckType() == API_CHECK_TYPE_HMAC;
        return hmac ? handleHMacDecodeAuth(response) : response;
    }

    /** Checks the answer's MAC and returns the answer inside, or an IE1008 answer when it fails. */
    public static JSONObject handleHMacDecodeAuth(JSONObject response) {
        String data = response.optString("data");
        // An empty data field fails without computing a MAC. The MAC covers the Base64 text as
        // sent, not the decoded bytes.
        if (!TextUtils.isEmpty(data) && TextUtils.equals(IMSSdk.mac(data), response.optString("mac"))) {
            try {
                // Bad Base64 throws IllegalArgumentException, and a decoded text that is not a
                // JSON object throws JSONException. Both give the failed answer.
                return new JSONObject(new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8));
            } catch (JSONException | IllegalArgumentException ignored) {
                // falls through to the failed answer
            }
        }
        // A MAC mismatch, bad Base64 and non-JSON content all give the same IE1008 answer.
        return failed("响应数据校验失败");
    }

    private static JSONObject failed(String message) {
        JSONObject failed = new JSONObject();
        try {
            failed.put("resultcode", Constants.LOCAL_ERROR_CODE_IE1008);
            failed.put("resultmsg", message);
        } catch (JSONException ignored) {
            // keys and values are plain strings
        }
        return failed;
    }

    public abstract static class NetworkCallback<T> {

        public abstract void onSucceed(T object);

        public abstract void onFailed(String errorMsg);

        /** The answer checked and unwrapped as the host's API check type asks. */
        public JSONObject decodeFilter(JSONObject object) {
            // The result follows the host's API check type in force when the answer arrives.
            return decode(object);
        }
    }

    public interface NetworkDownloadCallback {
        void onSucceed(File file);

        void onFailed(String errorMsg);
    }

    public interface NetworkUploadCallback {
        void onSucceed(String response);

        void onFailed(String errorMsg);
    }
}
