/*
 * Answers a JavaScript call with the device brand and model as JSON, through the callback stored
 * by setPluginCallback.
 */
package com.wellebex.cfnative.JSAPI;

import android.os.Build;

import com.wellebex.JSAPI.IPluginCallback;

import org.json.JSONObject;

public class LightJSAPI {
    /**
     * Static, so a callback set on any one instance is used by every instance.
     */
    private static IPluginCallback mPluginCallback;
    public void setPluginCallback(IPluginCallback pluginCallback){
        mPluginCallback=pluginCallback;
    }

    public void getDeviceInfo(JSONObject data){
        JSONObject result=new JSONObject();
        // With no callback set, nothing is sent and the call ends silently.
        if(mPluginCallback!=null){
            try {
                result.put("brand",  Build.BRAND);
                result.put("model",  Build.MODEL);
                mPluginCallback.sendSuccessInfoJavascript(result);
            }catch (Exception e){
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:"+e.getMessage());
            }
        }
    }
}
