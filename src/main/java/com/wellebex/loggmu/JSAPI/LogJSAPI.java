/*
 * Exposes logging and log upload to JavaScript: each call takes a JSON argument object and answers
 * through one shared plugin callback, with either a success payload or a failure code and message.
 * The five level methods all go through print, which checks the content field and writes it
 * through LogUtils under the tag Light. upload and forceUpload hand the work to the
 * LogUploadManager singleton and turn its later callback results into the same code scheme: 10003
 * when there is nothing to upload and 10004 for upload or internal errors. The callback is static,
 * so setPluginCallback must run before any result can reach the page.
 */
package com.wellebex.loggmu.JSAPI;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.JsApiParamsCheckUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.hllog.upload.LogServiceCallback;
import com.wellebex.hllog.upload.LogServiceConstant;
import com.wellebex.hllog.upload.LogUploadManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LogJSAPI {
    /**
     * Shared by every instance and by the anonymous upload callbacks; each call to
     * setPluginCallback replaces the receiver for all later results.
     */
    private static IPluginCallback mPluginCallback;

    public static void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    /**
     * 输出Info信息
     *
     * @param args {content: String}
     */
    public void info(JSONObject args) {
        // The level string passed to print must match one of the five names it checks, otherwise
        // nothing is logged.
        print("info", args);
    }

    /**
     * 输出Debug信息
     *
     * @param args {content: String}
     */
    public void debug(JSONObject args) {
        print("debug", args);
    }

    /**
     * 输出Warn信息
     *
     * @param args {content: String}
     */
    public void warn(JSONObject args) {
        print("warn", args);
    }

    /**
     * 输出Error信息
     *
     * @param args {content: String}
     */
    public void error(JSONObject args) {
        print("error", args);
    }

    /**
     * 输出Verbose信息
     *
     * @param args {content: String}
     */
    public void verbose(JSONObject args) {
        print("verbose", args);
    }

    /**
     * 输出信息的底层处理
     *
     * @param level 日志级别
     * @param args {content: String}
     */
    public void print(String level, JSONObject args) {
        try {
            // Checks run in stages so each failure gets its own code: a null object or an absent
            // key gives 10001, and an explicit JSON null or a non-string value gives 10002. For
            // example {"content": 5} passes the first two checks and fails the instanceof test
            // with 10002.
            if (args == null || !args.has("content")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[content]");
                }
                return;
            }

            // isNull is true for a key mapped to JSONObject.NULL, so {"content": null} stops here
            // instead of being logged as text.
            if (args.isNull("content")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:content应为String类型");
                }
                return;
            }

            if (!(args.get("content") instanceof String)) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:content应为String类型");
                }
                return;
            }

            String content = args.getString("content");

            // An unknown level matches none of the branches, so nothing is written, but the
            // success report below is still sent.
            if ("info".equals(level)) {
                LogUtils.i("Light", content, true);
            } else if ("warn".equals(level)) {
                LogUtils.w("Light", content, true);
            } else if ("debug".equals(level)) {
                LogUtils.d("Light", content, true);
            } else if ("error".equals(level)) {
                LogUtils.e("Light", content, true);
            } else if ("verbose".equals(level)) {
                LogUtils.v("Light", content, true);
            }

            // Success carries no payload and is sent only after the log call returns.
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }
    }

    /**
     * 上传日志
     *
     * @param args 扩展字段, key自定义
     */
    public void upload(JSONObject args) {
        // The ext value is read with JSONUtil.optString and passed on as it is; results arrive
        // later through the anonymous callback, so this method returns before the upload finishes.
        LogUploadManager.getInstance().uploadAppLogs(JSONUtil.optString(args, "ext"), new LogServiceCallback() {
            @Override
            public void onSuccess(String message) {
                if (mPluginCallback != null) {
                    try {
                        // A fixed result string is put under the key result; if building it
                        // throws, a 10004 report is sent instead of success.
                        JSONObject result = new JSONObject();
                        result.put("result", "上传成功");
                        mPluginCallback.sendSuccessInfoJavascript(result);
                    } catch (Exception e) {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (mPluginCallback != null) {
                    // Error codes are mapped in order: a missing file or missing task becomes
                    // 10003 with the manager's message, an upload failure becomes 10004 with the
                    // message unchanged, and any other code becomes 10004 with the internal-error
                    // prefix added.
                    if (errorCode == LogServiceConstant.ERROR_CODE_NO_FILE || errorCode == LogServiceConstant.ERROR_CODE_NO_TASK) {
                        mPluginCallback.sendFailInfoJavascript(null, "10003", errorMsg);
                    } else if (errorCode == LogServiceConstant.ERROR_CODE_UPLOAD_FAIL){
                        mPluginCallback.sendFailInfoJavascript(null, "10004", errorMsg);
                    } else {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + errorMsg);
                    }
                }
            }
        });
    }

    /**
     * 强制上传日志
     *
     * @param args {desc: 日志描述, ext: 扩展字段, startDate: 开始时间, endDate: 结束时间}
     */
    public void forceUpload(final JSONObject args) {
        // Strict parsing with the fixed pattern yyyy-MM-dd rejects out-of-range fields such as
        // month 13 instead of rolling them over. The same formatter produces today's string, which
        // is the default for both bounds, so a call with neither date covers only the current day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        format.setLenient(false);
        String currentDateStr = format.format(new Date());
        String startDateStr = JsApiParamsCheckUtil.checkStringParamsWithDefault(args, mPluginCallback, "startDate", currentDateStr);
        String endDateStr = JsApiParamsCheckUtil.checkStringParamsWithDefault(args, mPluginCallback, "endDate", currentDateStr);

        // A null from the parameter helper ends the call with no further report from this method.
        if (startDateStr == null || endDateStr == null) {
            return;
        }

        Date startDate = null;
        try {
            startDate = format.parse(startDateStr);
        } catch (ParseException e) {
            // The early return sits inside the null check, so without a callback a parse failure
            // falls through and is stopped by the null-date check below.
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[startDate]格式不正确");
                return;
            }
        }

        Date endDate = null;
        try {
            endDate = format.parse(endDateStr);
        } catch (ParseException e) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[endDate]格式不正确");
                return;
            }
        }

        if (startDate == null || endDate == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
            }
            return;
        }

        // after is strict, so equal start and end dates pass; a start later than the end is
        // rejected with 10004 before any upload is requested.
        if (startDate.after(endDate)) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:开始时间不能大于结束时间");
            }
            return;
        }

        // desc becomes an empty string through optString when it is absent, and the callbacks
        // below use the same code mapping as upload.
        LogUploadManager.getInstance().forceUpload(startDate, endDate, args.optString("desc"), JSONUtil.optString(args, "ext"), new LogServiceCallback() {
            @Override
            public void onSuccess(String message) {
                if (mPluginCallback != null) {
                    JSONObject data = new JSONObject();
                    // Here a failure to put the result key is only printed, and success is still
                    // sent with whatever the object holds.
                    try {
                        data.put("result", "上传成功");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mPluginCallback.sendSuccessInfoJavascript(data);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (mPluginCallback != null) {
                    if (errorCode == LogServiceConstant.ERROR_CODE_NO_FILE || errorCode == LogServiceConstant.ERROR_CODE_NO_TASK) {
                        mPluginCallback.sendFailInfoJavascript(null, "10003", errorMsg);
                    } else if (errorCode == LogServiceConstant.ERROR_CODE_UPLOAD_FAIL){
                        mPluginCallback.sendFailInfoJavascript(null, "10004", errorMsg);
                    } else {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + errorMsg);
                    }
                }
            }
        });
    }
}
