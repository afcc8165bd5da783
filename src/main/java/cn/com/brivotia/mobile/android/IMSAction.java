package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The base of the SDK's actions: the latest result, the host's answers checked, and the stores (one
 * SharedPreferences file per user, one global) that hold what initialization learned from the host
 * (API check type, collaborative mode) and the users' certificates.
 */
public class IMSAction {

    /**
     * Keys of the global store. Initialization writes the two values only after a successful
     * answer; before that, readers get 0 and false.
     */
    static final String GLOBAL_SP = "IMS_GLOBAL";
    static final String KEY_API_CHECK_TYPE = "apiCheckType";
    static final String KEY_COLLABORATIVE = "collaborative";

    /** Data that one step of an exchange leaves for the next (e.g. a key for the answer), by key. */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    protected final Context context;
    private Result latestResult;

    public IMSAction(Context context) {
        this.context = context;
    }

    public void setLatestResult(Result result) {
        latestResult = result;
        // Only failures reach IMSError, so a success leaves the previous error text in place.
        // result must not be null.
        if (!TextUtils.equals(Constants.LOCAL_ERROR_CODE_000000, result.getResultID())) {
            IMSError.lastError = result.toString();
        }
    }

    public Result getLatestResult() {
        return latestResult;
    }

    public boolean isCollaborative() {
        return getGlobalSP().getBoolean(KEY_COLLABORATIVE, false);
    }

    public int getAPICheckType() {
        return getGlobalSP().getInt(KEY_API_CHECK_TYPE, 0);
    }

    /** "000000" for a successful answer of the host, else its code and message (IE1008 without one). */
    public Result checkResponseData(JSONObject responseData) {
        Result result;
        if (responseData == null || !responseData.has("resultcode")) {
            // A null answer is described as the text "null".
            result = new Result(Constants.LOCAL_ERROR_CODE_IE1008, String.valueOf(responseData));
        } else {
            // optString gives "" for a missing resultmsg.
            result = new Result(responseData.optString("resultcode"), responseData.optString("resultmsg"));
        }
        setLatestResult(result);
        return result;
    }

    public SharedPreferences getUserSP(String userName) {
        // One store per user name, e.g. "IMS_USER_u1"; a null name throws from concat.
        return context.getSharedPreferences("IMS_USER_".concat(userName), Context.MODE_PRIVATE);
    }

    public SharedPreferences getGlobalSP() {
        return context.getSharedPreferences(GLOBAL_SP, Context.MODE_PRIVATE);
    }

    /** The result of an answer that carries nothing more than its code and message. */
    public Result commonFinal(JSONObject responseData) {
        return checkResponseData(responseData);
    }

    public <T> void writeCacheData(String key, T data) {
        // The map is static, so all instances and threads share it, and writing the same key
        // overwrites. A null data throws, since ConcurrentHashMap takes no null values. Entries
        // stay until overwritten.
        CACHE.put(key, data);
    }

    @SuppressWarnings("unchecked")
    public <T> T readCacheData(String key) {
        // A missing key gives null. A wrong T fails with ClassCastException only where the caller
        // assigns it.
        return (T) CACHE.get(key);
    }
}
