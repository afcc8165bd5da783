package com.wellebex.JSAPI;

import org.json.JSONObject;

/**
 * How a JS plugin answers the page call it is serving: one success or one fail reply. The bridge
 * that runs the plugins hands each plugin an implementation bound to the call's callback.
 */
public interface IPluginCallback {

    /**
     * result is the data handed to the page when the call succeeds.
     */
    void sendSuccessInfoJavascript(JSONObject result);

    /**
     * @param code the error code shown to the page: 10001 missing parameter, 10002 bad format,
     *             10003 no data, 10004 internal error
     */
    void sendFailInfoJavascript(JSONObject data, String code, String msg);
}
