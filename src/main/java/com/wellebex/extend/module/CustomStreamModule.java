/*
 * Turns a page's fetch options into a WXRequest, sends it through one shared adapter, and reports
 * back to the page through two callbacks. One progress object is shared by the listener's
 * callbacks. Each stage writes readyState and its fields into it and sends a clone to
 * progressCallback. The final result reuses the headers stored there, and only the final callback
 * gets the body.
 */
package com.wellebex.extend.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.weex.adapter.IWXHttpAdapter;
import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.apache.weex.common.WXRequest;
import org.apache.weex.common.WXResponse;

/**
 * Weex模块"stream"（国密时替换Weex自带的）：页面的fetch经CustomHttpAdapter发出，
 * 应用域名下的.json请求走国密网关（有客户端证书时双向认证并签名）
 */
public class CustomStreamModule extends WXModule {

    /**
     * Static, so every module instance sends through the same adapter.
     */
    private static final CustomHttpAdapter httpAdapter = new CustomHttpAdapter();

    /**
     * options: url, method, headers, body, type (json/text), timeout；
     * callback得到{status, ok, statusText, headers, data}，progressCallback得到{readyState, status, length, headers}
     */
    @JSMethod(uiThread = false)
    public void fetch(JSONObject options, final JSCallback callback, final JSCallback progressCallback) {
        WXRequest request = new WXRequest();
        request.url = options.getString("url");
        request.method = options.getString("method");
        request.body = options.getString("body");
        // A missing or non-positive timeout leaves the request's own default in place.
        if (options.getIntValue("timeout") > 0) {
            request.timeoutMs = options.getIntValue("timeout");
        }
        request.paramMap = new HashMap<>();
        // Header values go in as strings; with no headers object the map stays empty.
        JSONObject headers = options.getJSONObject("headers");
        if (headers != null) {
            for (String key : headers.keySet()) {
                request.paramMap.put(key, headers.getString(key));
            }
        }
        final String type = options.getString("type");
        final JSONObject progress = new JSONObject();
        httpAdapter.sendRequest(request, new IWXHttpAdapter.OnHttpListener() {
            @Override
            public void onHttpStart() {
                // readyState follows XMLHttpRequest: 1 opened, 2 headers received, 3 loading.
                progress.put("readyState", 1);
                progress.put("length", 0);
                notifyProgress();
            }

            @Override
            public void onHeadersReceived(int statusCode, Map<String, List<String>> responseHeaders) {
                // Only the first value of each header is kept, and a header with no values maps to
                // an empty string.
                Map<String, String> simpleHeaders = new HashMap<>();
                for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
                    simpleHeaders.put(header.getKey(), header.getValue().isEmpty() ? "" : header.getValue().get(0));
                }
                progress.put("readyState", 2);
                progress.put("status", statusCode);
                progress.put("headers", simpleHeaders);
                notifyProgress();
            }

            @Override
            public void onHttpUploadProgress(int uploadProgress) {
            }

            @Override
            public void onHttpResponseProgress(int loadedLength) {
                progress.put("readyState", 3);
                progress.put("length", loadedLength);
                notifyProgress();
            }

            @Override
            public void onHttpFinish(WXResponse response) {
                // With no final callback the result isn't built, though progress was still
                // reported.
                if (callback == null) {
                    return;
                }
                int status = Integer.parseInt(response.statusCode);
                JSONObject result = new JSONObject();
                result.put("status", status);
                // ok is true for 200 to 299 only; e.g. 204 gives ok true and 304 gives false.
                // statusText is the adapter's error message when it set one.
                result.put("ok", status >= 200 && status <= 299);
                result.put("statusText", response.errorMsg == null ? "OK" : response.errorMsg);
                // Null when onHeadersReceived never ran.
                result.put("headers", progress.get("headers"));
                // With no body, the result has no data key at all.
                if (response.originalData != null) {
                    String text = new String(response.originalData, StandardCharsets.UTF_8);
                    Object data = text;
                    // Only type json is parsed: text that isn't JSON comes back as the string, and
                    // any other type always comes back as text.
                    if ("json".equals(type)) {
                        try {
                            data = JSON.parse(text);
                        } catch (RuntimeException e) {
                            // 非JSON内容按文本返回
                        }
                    }
                    result.put("data", data);
                }
                callback.invoke(result);
            }

            private void notifyProgress() {
                if (progressCallback != null) {
                    // Cloned because progress keeps changing on later stages; invokeAndKeepAlive
                    // lets the same callback fire once per stage, unlike invoke in onHttpFinish.
                    progressCallback.invokeAndKeepAlive(progress.clone());
                }
            }
        });
    }
}
