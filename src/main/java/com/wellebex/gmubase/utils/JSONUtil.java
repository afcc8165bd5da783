package com.wellebex.gmubase.utils;

import org.json.JSONObject;

public class JSONUtil {

    /** The value of key as a string; "" when json is null or the key is absent or null. */
    public static String optString(JSONObject json, String key) {
        // isNull covers absent keys and JSON null, which optString would turn into "null".
        if (json == null || json.isNull(key)) {
            return "";
        }
        // Other values become text, e.g. 5 gives "5".
        return json.optString(key);
    }
}
