package com.wellebex.gmubase.utils;

import com.wellebex.JSAPI.IPluginCallback;

import org.json.JSONObject;

/**
 * Checks a JS plugin's parameters; a bad one gets the fail reply 10002 through the callback.
 */
public class JsApiParamsCheckUtil {

    /**
     * The string under key; defaultValue when args or the key is absent; null, after the fail reply,
     * when the value is not a String.
     */
    public static String checkStringParamsWithDefault(JSONObject args, IPluginCallback callback, String key,
                                                      String defaultValue) {
        // A key present with JSON null passes has(), so it gets the fail reply.
        if (args == null || !args.has(key)) {
            return defaultValue;
        }
        Object value = args.opt(key);
        // There is no coercion, so a number under key fails too.
        if (value instanceof String) {
            return (String) value;
        }
        // Without a callback, null comes back with no reply sent.
        if (callback != null) {
            callback.sendFailInfoJavascript(null, "10002", "参数格式不正确:" + key + "应为String类型");
        }
        return null;
    }
}
