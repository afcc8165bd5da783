package com.wellebex.jsnative;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.webview.IWebviewInterface;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * The registry of the native JS plugins that H5 pages call: each string resource
 * {@code jsapi_<name>} names the class of plugin {@code <name>}. A page calls
 * {@code LightJSBridge.call("<name>.<method>", param, callback)}; the plugin answers through the
 * {@link IPluginCallback} it is given, and the answer goes back to that callback.
 */
public class JsNativeManager {
    /** The name under which a page's web view holds its {@link JsBridge}. */
    public static final String BRIDGE_NAME = "gmuBridge";

    /** The page's side of the bridge, injected when a page starts and when it has loaded. */
    public static final String BRIDGE_JS = "(function(){if(window.LightJSBridge){return}var callbacks={};var uniqueId=1;"
            + "window.LightJSBridge={call:function(action,param,callback){var callbackId=\"hsbcb_\"+uniqueId++;"
            + "callbacks[callbackId]=callback;" + BRIDGE_NAME + ".exec(window.location.href,action,callbackId,"
            + "JSON.stringify(param||{}))},callbackFromNative:function(callbackId,result,keepalive){"
            + "var callback=callbacks[callbackId];if(!callback){return}callback(result);if(!keepalive){"
            + "delete callbacks[callbackId]}}};document.dispatchEvent(new CustomEvent(\"deviceready\",{}))})();";

    /**
     * Created eagerly. Until init has run, the registry is empty and every call fails with
     * "10004".
     */
    private static final JsNativeManager instance = new JsNativeManager();
    private Application application;
    /** Plugin class names by plugin name. */
    private final Map<String, String> plugins = new HashMap<>();

    public static JsNativeManager getInstance() {
        return instance;
    }

    /** Builds the plugin registry from the app's {@code jsapi_<name>} strings. */
    public void init(Application application) {
        this.application = application;
        try {
            // Every public field of the app's generated R.string whose name starts with "jsapi_"
            // registers one plugin. The registry is never cleared, so a second init only adds or
            // replaces entries.
            for (Field field : Class.forName(application.getPackageName() + ".R$string").getFields()) {
                if (field.getName().startsWith("jsapi_")) {
                    // substring(6) drops the six characters of "jsapi_", so jsapi_camera becomes
                    // plugin "camera". getInt(null) reads the static resource id, and the string's
                    // value is the plugin's class name.
                    plugins.put(field.getName().substring(6), application.getString(field.getInt(null)));
                }
            }
        } catch (ReflectiveOperationException e) {
            // Entries read before the failure stay registered. Calls to the rest fail with
            // "10004".
            LogUtils.e("JsNativeManager", "can't read the plugin names: " + e, true);
        }
    }

    /**
     * Runs {@code action} ("<plugin>.<method>") with the JSON text {@code json} on the main thread; the
     * answer goes to the page of {@code webView} under {@code callbackId}.
     */
    public void exec(final IWebviewInterface webView, final String action, final String callbackId, final String json) {
        // The plugins always run on the main thread, whatever thread the bridge was called on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                call(action, json, new PageCallback(webView, callbackId));
            }
        });
    }

    private void call(String action, String json, IPluginCallback callback) {
        // The plugin name is everything before the last dot: "a.b.c" means plugin "a.b", method
        // "c". A null or dotless action fails here.
        int dot = action == null ? -1 : action.lastIndexOf('.');
        String className = dot < 0 ? null : plugins.get(action.substring(0, dot));
        if (className == null) {
            callback.sendFailInfoJavascript(null, "10004", "API内部错误:没有插件" + action);
            return;
        }
        try {
            // Each call gets a new plugin instance, so plugins keep no state between calls. The
            // class needs a public no-argument constructor.
            Object plugin = Class.forName(className).newInstance();
            // The method must be public and take one JSONObject. It is looked up before the
            // callback is set, so a missing method fails before the plugin is touched.
            java.lang.reflect.Method method = plugin.getClass().getMethod(action.substring(dot + 1), JSONObject.class);
            plugin.getClass().getMethod("setPluginCallback", IPluginCallback.class).invoke(plugin, callback);
            // Null or empty json gives an empty object. Malformed json throws JSONException, which
            // is reported as "10004" below.
            method.invoke(plugin, json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json));
        } catch (NoSuchMethodException e) {
            callback.sendFailInfoJavascript(null, "10004", "API内部错误:没有方法" + action);
        } catch (InvocationTargetException e) {
            // Reports the plugin's own exception rather than the reflection wrapper.
            callback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getCause());
        } catch (Exception e) {
            callback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e);
        }
    }

    /**
     * Answers one call: {@code LightJSBridge.callbackFromNative(callbackId, result, false)} on the web
     * view's thread (the main thread), with result {@code {"code":"0","data":...}} or {@code {"code":..,"msg":..,"data":..}}.
     */
    static class PageCallback implements IPluginCallback {
        private final IWebviewInterface webView;
        private final String callbackId;

        PageCallback(IWebviewInterface webView, String callbackId) {
            this.webView = webView;
            this.callbackId = callbackId;
        }

        @Override
        public void sendSuccessInfoJavascript(JSONObject result) {
            send("0", null, result);
        }

        @Override
        public void sendFailInfoJavascript(JSONObject data, String code, String msg) {
            send(code, msg, data);
        }

        /**
         * With org.json, putting a null value removes the key, so a success answer is
         * {"code":"0","data":{...}} with no "msg".
         */
        private void send(String code, String msg, JSONObject data) {
            final JSONObject result = new JSONObject();
            try {
                result.put("code", code).put("msg", msg).put("data", data == null ? new JSONObject() : data);
            } catch (Exception e) {
                // Not reached with these literal keys and values. Rethrown unchecked so the send
                // signature needs no throws clause.
                throw new IllegalStateException(e);
            }
            // A plugin may answer from any thread. evaluateJavascript must run on the web view's
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // quote turns the id into a JavaScript string literal. keepalive false makes
                    // the page drop its callback after the first answer, so a second answer on the
                    // same id is ignored.
                    webView.evaluateJavascript("LightJSBridge.callbackFromNative(" + JSONObject.quote(callbackId)
                            + "," + result + ",false)", null);
                }
            });
        }
    }
}
