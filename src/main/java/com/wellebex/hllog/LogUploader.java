/*
 * Runs the log upload flow as a process-wide singleton: after init and setConfig, a caller either
 * creates a task for a time range or asks the server for a queued task, and both paths end in
 * packAndUpload. Each server call first obtains a token, reused from memory and SharedPreferences
 * until a locally set 24-hour expiry, then POSTs JSON carrying that token. The returned task is
 * parsed, the day-named log files it covers are zipped under the task id and sent as multipart
 * form data, and the zip is then removed. Results and failures reach the caller's
 * LogServiceCallback.
 */
package com.wellebex.hllog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.wellebex.hllog.save.LogSaveManager;
import com.wellebex.hllog.upload.LogServiceCallback;
import com.wellebex.hllog.upload.LogServiceConstant;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {
    private Context context;
    private String appVersion;
    private String firmwareVersion;
    private String packageName;

    private int state = 0;
    /**
     * Cached token and its expiry in epoch milliseconds; init loads them from preferences and
     * saveToken replaces them. An empty token means none has been obtained.
     */
    private String token = "";
    private long tokenExpireTime = 0;
    private SharedPreferences prefs;

    /**
     * Copied once by init from LogSaveManager; both the file search and the zip location use it.
     */
    private String logFolderPath;
    private boolean initialized = false;
    /**
     * Set independently of init; checkParams rejects every request until both are done.
     */
    private LogServerConfig config;

    private LogUploader() {

    }

    /**
     * The nested class is initialised on the first getInstance call, and the JVM runs class
     * initialisation once, so a single instance exists.
     */
    private static abstract class InstanceHolder {
        private static LogUploader instance = new LogUploader();
    }

    public static LogUploader getInstance() {
        return InstanceHolder.instance;
    }

    public LogServerConfig getConfig() {
        return config;
    }

    public void setConfig(LogServerConfig config) {
        this.config = config;
    }

    /**
     * Only the first call has effect; later calls, even with another context, are ignored. The
     * application context is kept rather than the one passed in.
     */
    public void init(Context context) {
        if (!initialized) {
            this.context = context.getApplicationContext();
            prefs = context.getSharedPreferences("LogUploadService", Context.MODE_PRIVATE);
            token = prefs.getString("log_token", "");
            tokenExpireTime = prefs.getLong("log_token_expire", 0);

            try {
                // If the package lookup fails, appVersion stays null.
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            logFolderPath = LogSaveManager.getInstance().getLogSaveFolderPath();
            packageName = context.getPackageName();

            initialized = true;
        }
    }

    /**
     * Creates a task on the server for the given time range, then packs and uploads whatever that
     * task selects. Every failure reaches callback.onError.
     */
    public void requestLogUpload(Date startTime, Date endTime, String desc, String ext,
                                 final LogServiceCallback callback) {
        if (!checkParams(callback)) {
            return;
        }

        // The created task comes back as JSON text in data, which packAndUpload parses.
        createLogTask(startTime, endTime, desc, ext, new LogServiceCallback() {
            @Override
            public void onSuccess(String data) {
                packAndUpload(data, ext, callback);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Like requestLogUpload, but asks the server for a task already queued for this device instead
     * of creating one; the same ext goes with the task request, the token request and the upload.
     */
    public void pullLog(final String ext, final LogServiceCallback callback) {
        if (!checkParams(callback)) {
            return;
        }

        requestLogPullTask(ext, new LogServiceCallback() {
            @Override
            public void onSuccess(String data) {
                packAndUpload(data, ext, callback);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    /**
     * State 0 reuses the cached token with no network call. State 1 (expired) sends grant_type
     * "refresh_token" and state 2 (empty) sends "access_token". An exception here reaches
     * callback.onError.
     */
    private void requestToken(String ext, final LogServiceCallback callback) {
        try {
            // checkTokenState returns only 0, 1 or 2, so grantType is set whenever the request
            // below is built.
            String grantType = null;
            int stateCode = checkTokenState();

            if (stateCode == 1) {
                grantType = "refresh_token";
            } else if (stateCode == 2) {
                grantType = "access_token";
            } else if (stateCode == 0) {
                callback.onSuccess(token);
                return;
            }

            // app_key travels in the query string, while the body carries the device identity.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app_key", config.getAppKey());

            JSONObject body = new JSONObject();
            body.put("package_name", packageName);
            body.put("udid", config.getDeviceId());
            body.put("platform", "android");
            body.put("grant_type", grantType);
            if (!TextUtils.isEmpty(ext)) {
                body.put("ext", ext);
            }
            // With sid enabled this swaps udid for sid before the body is encrypted and sent.
            addDeviceIdParam(body, true);

            // Gives <serverUrl>/ltapp/datagathering/v/token/apply?app_key=<appKey>.
            String url = config.getServerUrl()
                    + "/ltapp/datagathering/v/token/apply"
                    + HllogUtils.buildQuery(params);

            HashMap<String, String> heads = new HashMap<String, String>();
            heads.put("Content-Type", "application/json");
            heads.put("host", new URL(url).getAuthority());
            heads.put("User-Agent", buildUserAgent());
            // The body is also sent encrypted in this header, with appSecret as the AES key and
            // the first 16 characters of appKey as the IV; the Base64 line breaks are removed
            // because header values cannot hold them. An appKey under 16 characters throws here,
            // and the catch below reports ERROR_CODE_UN_KNOW.
            heads.put("secretData", HllogUtils.encryptAesWithKeyIv(body.toString(), config.getAppSecret(), config.getAppKey()).replaceAll("\n", ""));
            HttpClient.getInstance().post(url, heads, body, new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    // The response data itself is the token; an empty one counts as failure even
                    // when the response reports success.
                    String token = response.getData();
                    if (!response.isSuccess() || TextUtils.isEmpty(token)) {
                        callback.onError(-1, "get token fail");
                        return;
                    }

                    // Saved before success is reported, so the next request finds state 0 and
                    // skips this network call.
                    saveToken(token);
                    callback.onSuccess(token);
                }

                @Override
                public void onError(int code, String msg) {
                    callback.onError(code, msg);
                }

                @Override
                public void onFinish() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(LogServiceConstant.ERROR_CODE_UN_KNOW, LogServiceConstant.ERROR_CODE_UN_KNOW_MSG);
        }
    }

    /**
     * Builds the device description the server uses to find a queued task; only JSON building can
     * fail here, since the network work happens in postWithToken.
     */
    private void requestLogPullTask(String ext, final LogServiceCallback callback) {
        try {
            JSONObject obj = new JSONObject();
            HashMap<String, String> params = new HashMap<String, String>(1);
            params.put("client_type", "0");

            obj.put("app_id", packageName);
            obj.put("platform", "android");
            obj.put("app_version", appVersion);
            obj.put("user_id", config.getUserId());
            obj.put("device_id", config.getDeviceId());
            obj.put("model", Build.BRAND);
            obj.put("sys_info", Build.VERSION.RELEASE);
            // Anything other than Wi-Fi, including no network at all, is reported as "wwan".
            obj.put("network", HllogUtils.isWifiConnected(context) ? "wifi" : "wwan");
            if (!TextUtils.isEmpty(ext)) {
                obj.put("ext", ext);
            }

            Logger.d("LogUploadService", "获取日志任务ID");
            postWithToken("/logpull/get_log_task", params, obj, callback);
        } catch (JSONException e) {
            callback.onError(LogServiceConstant.ERROR_CODE_UN_KNOW, LogServiceConstant.ERROR_CODE_UN_KNOW_MSG);
        }
    }

    private void createLogTask(Date startTime, Date endTime, String desc, String ext,
                               final LogServiceCallback callback) {
        try {
            JSONObject obj = new JSONObject();
            HashMap<String, String> params = new HashMap<String, String>(1);
            params.put("client_type", "0");

            obj.put("app_id", packageName);
            obj.put("platform", "android");
            obj.put("app_version", appVersion);
            obj.put("user_id", config.getUserId());
            obj.put("device_id", config.getDeviceId());
            obj.put("model", Build.BRAND);
            obj.put("sys_info", Build.VERSION.RELEASE);
            obj.put("network", HllogUtils.isWifiConnected(context) ? "wifi" : "wwan");

            obj.put("description", desc);
            // Range bounds are sent as epoch milliseconds; the range packAndUpload uses comes back
            // from the server in the task.
            obj.put("start_time", startTime.getTime());
            obj.put("end_time", endTime.getTime());
            if (!TextUtils.isEmpty(ext)) {
                obj.put("ext", ext);
            }

            Logger.d("LogUploadService", "创建日志任务ID");
            postWithToken("/logpull/create_task", params, obj, callback);
        } catch (JSONException e) {
            callback.onError(LogServiceConstant.ERROR_CODE_UN_KNOW, LogServiceConstant.ERROR_CODE_UN_KNOW_MSG);
        }
    }

    private void saveToken(String token) {
        this.token = token;
        Logger.d("LogUploadService", "log token update");

        // 24 * 3600 * 1000 is 86,400,000, within int range, so the product does not overflow
        // before it is added to the long time.
        this.tokenExpireTime = System.currentTimeMillis() + 24 * 3600 * 1000;
        // prefs is null only before init.
        if (prefs != null) {
            prefs.edit()
                    .putString("log_token", this.token)
                    .putLong("log_token_expire", this.tokenExpireTime)
                    .apply();
        }
    }

    /**
     * Gets or reuses a token, then posts; postJson reads the token field, which holds the usable
     * token by the time onSuccess runs.
     */
    private void postWithToken(final String path, final HashMap<String, String> params,
                               final JSONObject body, final LogServiceCallback callback) {
        // optString gives "" when the body has no ext, and requestToken then leaves ext out of the
        // token body.
        String ext = body.optString("ext");

        requestToken(ext, new LogServiceCallback() {
            @Override
            public void onSuccess(String data) {
                postJson(path, params, body, callback);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    private void postJson(String path, HashMap<String, String> params, JSONObject body,
                          final LogServiceCallback callback) {
        try {
            // With sid enabled, device_id is replaced by did here; the body object is changed in
            // place.
            addDeviceIdParam(body, false);

            // For path "/logpull/create_task" and params {client_type=0} the URL is
            // <serverUrl>/ltapp/datagathering/v/logpull/create_task?client_type=0.
            String url = config.getServerUrl()
                    + "/ltapp/datagathering/v" + path
                    + HllogUtils.buildQuery(params);

            HashMap<String, String> heads = new HashMap<String, String>();
            heads.put("Content-Type", "application/json");
            heads.put("host", new URL(url).getAuthority());
            heads.put("User-Agent", buildUserAgent());
            heads.put("Authorization", "sign " + token);

            HttpClient.getInstance().post(url, heads, body, new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    if (response.isSuccess()) {
                        callback.onSuccess(response.getData());
                    } else {
                        // Server-side failures keep the server's own error number and text.
                        callback.onError(response.getErrNo(), response.getErrInfo());
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    callback.onError(code, msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(LogServiceConstant.ERROR_CODE_UN_KNOW, LogServiceConstant.ERROR_CODE_UN_KNOW_MSG);
        }

    }

    /**
     * Checks run in a fixed order and only the first problem is reported: missing config or init,
     * then appKey, appSecret, serverUrl, and finally the ids.
     */
    private boolean checkParams(LogServiceCallback callback) {
        if (config == null || !initialized) {
            callback.onError(LogServiceConstant.ERROR_CODE_NOT_INIT, LogServiceConstant.ERROR_CODE_NOT_INIT_MSG);
            return false;
        }

        if (TextUtils.isEmpty(config.getAppKey())) {
            callback.onError(LogServiceConstant.ERROR_CODE_PARAMS_LOSE, String.format(LogServiceConstant.ERROR_CODE_PARAMS_LOSE_MSG, "appKey"));
            return false;
        }

        if (TextUtils.isEmpty(config.getAppSecret())) {
            callback.onError(LogServiceConstant.ERROR_CODE_PARAMS_LOSE, String.format(LogServiceConstant.ERROR_CODE_PARAMS_LOSE_MSG, "appSecret"));
            return false;
        }

        if (TextUtils.isEmpty(config.getServerUrl())) {
            callback.onError(LogServiceConstant.ERROR_CODE_PARAMS_LOSE, String.format(LogServiceConstant.ERROR_CODE_PARAMS_LOSE_MSG, "serverUrl"));
            return false;
        }

        // The ids are checked as one joined string, so "" with "u1" passes and "" with "" fails.
        if (TextUtils.isEmpty(config.getDeviceId() + config.getUserId())) {
            callback.onError(LogServiceConstant.ERROR_CODE_PARAMS_LOSE, String.format("参数缺失【%s】 必选其一", "deviceId、userId"));
            return false;
        }

        return true;
    }

    /**
     * Returns 2 for no token, 1 for expired and 0 for usable; a token expiring exactly now counts
     * as expired because of the <=.
     */
    private int checkTokenState() {
        if (TextUtils.isEmpty(token)) {
            Logger.d("LogUploadService", "checkTokenValid: token empty");
            return 2;
        }

        if (tokenExpireTime <= System.currentTimeMillis()) {
            Logger.d("LogUploadService", "checkTokenValid: token overdue");
            return 1;
        }

        Logger.d("LogUploadService", "checkTokenValid: token valid");
        return 0;
    }

    /**
     * Expects a JSON array and returns the first object whose category is 0, skipping other
     * categories and non-object items. Null, empty or unparsable data, or a category-0 task
     * missing task_id, start_time or end_time, gives null.
     */
    private LogPullTask parseTask(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray array = new JSONArray(data);
                if (array.length() > 0) {
                    for (int i = 0, len = array.length(); i < len; i++) {
                        Object obj = array.get(i);
                        if (obj instanceof JSONObject) {
                            JSONObject task = (JSONObject) obj;
                            if (task.optInt("category", -1) == 0) {
                                LogPullTask taskObj = new LogPullTask();
                                taskObj.setTaskId(task.getLong("task_id"));
                                taskObj.setStartTime(task.getLong("start_time"));
                                taskObj.setEndTime(task.getLong("end_time"));
                                return taskObj;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private void packAndUpload(String task, String ext, LogServiceCallback callback) {
        LogPullTask obj = parseTask(task);
        if (obj == null) {
            callback.onError(LogServiceConstant.ERROR_CODE_NO_TASK, LogServiceConstant.ERROR_CODE_NO_TASK_MSG);
            return;
        }

        // The task's own start and end, not the caller's, choose the day files; null means the log
        // folder could not be listed.
        File[] files = HllogUtils.listFilesInRange(obj.getStartTime(), obj.getEndTime(), logFolderPath);
        if (files != null && files.length != 0) {
            // The archive sits in the log folder itself as <taskId>.zip, for example 42.zip; that
            // name is not a day, so later searches skip it.
            String path = logFolderPath + File.separator + obj.getTaskId() + ".zip";
            try {
                ZipUtils.zipFiles(path, files);
                uploadZip(obj.getTaskId() + "", path, ext, callback);
            } catch (IOException e) {
                Logger.e("LogUploadService", "[TASK_ID:" + obj.getTaskId() + "]压缩日志文件失败");
                // A partly written archive is removed so it does not stay in the folder.
                HllogUtils.deleteFile(path);
                callback.onError(LogServiceConstant.ERROR_CODE_UN_KNOW, "内部错误 日志压缩失败");
            }
        } else {
            callback.onError(LogServiceConstant.ERROR_CODE_NO_FILE, LogServiceConstant.ERROR_CODE_NO_FILE_MSG);
        }
    }

    /**
     * Sends the zip as multipart form data, with the task id and ext in the query string and the
     * current token in Authorization.
     */
    private void uploadZip(String taskId, final String path, String ext, final LogServiceCallback callback) {
        try {
            HashMap<String, String> params = new HashMap<String, String>(3);
            params.put("client_type", "0");
            params.put("task_id", taskId);
            if (!TextUtils.isEmpty(ext)) {
                params.put("ext", ext);
            }

            String url = config.getServerUrl()
                    + "/ltapp/datagathering/v" + "/logpull/upload_log"
                    + HllogUtils.buildQuery(params);

            // A fresh random UUID separates the multipart parts; the same value goes into
            // Content-Type and to upload.
            String boundary = UUID.randomUUID().toString();

            HashMap<String, String> heads = new HashMap<String, String>(2);
            heads.put("host", new URL(url).getAuthority());
            heads.put("Charset", "UTF-8");
            heads.put("User-Agent", buildUserAgent());
            heads.put("accept", "application/json");
            heads.put("connection", "keep-alive");
            heads.put("Content-Type", "multipart/form-data;boundary=" + boundary);
            heads.put("Authorization", "sign " + token);

            Logger.d("LogUploadService", "上传文件给服务器");
            HttpClient.getInstance().upload(url, heads, path, boundary, new HttpClient.UploadCallback() {
                @Override
                public void onSuccess(String data) {
                    callback.onSuccess(data);

                }

                @Override
                public void onError(int code, String msg) {
                    // Upload errors are reported as ERROR_CODE_UPLOAD_FAIL, keeping only the
                    // message.
                    callback.onError(LogServiceConstant.ERROR_CODE_UPLOAD_FAIL, msg);
                }

                @Override
                public void onFinish() {
                    Logger.d("LogUploadService", "上传结束，删除文件：" + path);
                    // Cleanup of the zip is tied to onFinish rather than to either result
                    // callback.
                    HllogUtils.deleteFile(path);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // If building the request throws before the upload starts, the zip is removed here
            // instead.
            HllogUtils.deleteFile(path);
            callback.onError(LogServiceConstant.ERROR_CODE_UN_KNOW, LogServiceConstant.ERROR_CODE_UN_KNOW_MSG);
        }

    }

    /**
     * Produces text like "dev/<model> sys/android sysv/<release> fwv/<firmware> did/<deviceId>
     * rt/<width>*<height>" plus a fixed suffix; the rt part is left out if reading the display
     * metrics throws.
     */
    private String buildUserAgent() {
        StringBuilder sb = new StringBuilder();
        sb.append("dev/").append(Build.MODEL)
                .append(" sys/android").append(" sysv/").append(Build.VERSION.RELEASE)
                .append(" fwv/").append(firmwareVersion).append(" did/").append(config.getDeviceId());
        try {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(dm);
            sb.append(" rt/" + dm.widthPixels + "*" + dm.heightPixels);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sb.append(" (LightOS/Native)");

        return sb.toString();
    }

    /**
     * When sid is enabled in config, moves the device id to a new key: udid is used, or device_id
     * if udid is empty, both are removed, and the value goes under "sid" when secret is true or
     * "did" otherwise. For {"udid":"X"} with secret true the body becomes {"sid":"X"}; with
     * neither key present the new key gets "". With sid disabled the body is untouched.
     */
    public void addDeviceIdParam(JSONObject body, boolean secret) {
        try {
            if (config.isSidEnabled()) {
                String value = body.optString("udid");
                if (TextUtils.isEmpty(value)) {
                    value = body.optString("device_id");
                }
                body.remove("udid");
                body.remove("device_id");

                if (secret) {
                    body.put("sid", value);
                } else {
                    body.put("did", value);
                }
            }
        } catch (JSONException e) {
            Log.d("LogUploadService", e.getMessage());
        }
    }
}
