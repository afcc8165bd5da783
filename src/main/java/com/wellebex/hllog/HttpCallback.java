/*
 * Adapts a raw upload response into an HttpResponse by parsing the body as a JSON object with
 * err_no, err_info and data. Subclasses receive onResponse, or onError with status -1 and a fixed
 * message when the body is not a JSON object.
 */
package com.wellebex.hllog;

import org.json.JSONException;
import org.json.JSONObject;


public abstract class HttpCallback implements HttpClient.UploadCallback {

    public abstract void onResponse(HttpResponse response);

    abstract public void onError(int status, String result);

    @Override
    public final void onSuccess(String result) {
        try {
            // Missing keys fall back to 0 and empty text, so a body of {} gives a response whose
            // isSuccess is true.
            JSONObject json = new JSONObject(result);
            HttpResponse response = new
                    HttpResponse(json.optInt("err_no"),
                    json.optString("err_info"),
                    json.optString("data"));
            onResponse(response);
        } catch (JSONException e) {
            onError(-1, "返回数据格式有误");
        }
    }

    @Override
    public void onFinish() {

    }
}
