/*
 * Runs the version check off the main thread and reports one outcome code to the caller's handler.
 * run() starts a thread that calls check(). check() builds the query from string resources, the
 * app version and the stored H5 resource version, then fetches and parses the JSON. It decides on
 * an app update first, and only when none is posted does h5UpdateCheck() decide on H5 resources.
 * Both paths end in post(), any exception in check() becomes code 0 with no map, and the offered
 * packages' crc values are left in DownloadKey's shared static fields for the downloads.
 */
package com.wellebex.common.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.example.htprfund.R;
import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.util.GeneralUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The update check: asks the server ({app_url}/app/versionInfo) for the version info and posts to
 * the handler 1 (forced app update), 2 (optional app update, unless that version's checksum was
 * declined), 3 (forced H5 update), 4 (optional H5 update) or 0 (no update), with the version map.
 */
public class UpdateThread {
    public static final String VERSION_INFO = "/app/versionInfo";

    private final Context context;
    private final Handler handler;

    public UpdateThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** Runs the check on a thread of its own; the answer comes through the handler. */
    public void run() {
        new Thread(this::check, "UpdateThread").start();
    }

    private void check() {
        SharedPreferences sp = context.getSharedPreferences("Version", Context.MODE_PRIVATE);
        String clientVersion = GeneralUtil.getSysVersion(context);
        // Read from the Version preferences, with 0.0 when nothing was stored; the same string
        // goes into both the query and the map.
        String clientResourceVersion = sp.getString("resourceVersion", "0.0");
        try {
            String server = context.getString(R.string.app_url);
            // A resource starting with the five-character prefix cfzd@ has the rest Base64-decoded
            // into the address; any other value is used as written.
            if (server.startsWith("cfzd@")) {
                server = new String(Base64.decode(server.substring(5), Base64.NO_WRAP));
            }
            String url = Uri.parse(server + VERSION_INFO).buildUpon()
                    .appendQueryParameter("appno", context.getString(R.string.appno))
                    .appendQueryParameter("merId", context.getString(R.string.merId))
                    .appendQueryParameter("mode", context.getString(R.string.mode))
                    .appendQueryParameter("version", clientVersion)
                    .appendQueryParameter("resourceVersion", clientResourceVersion).build().toString();
            // Three-second connect and read timeouts keep a slow server from holding up the check;
            // a timeout lands in the catch and posts 0.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS).build();
            JSONObject info;
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                // A body that is not a JSON object throws here and also ends as code 0.
                info = new JSONObject(response.body().string());
            }
            HashMap<String, String> map = new HashMap<>();
            // optString returns an empty string for a missing key, so every map value is non-null,
            // which lets the equals call below run without a null check.
            for (String key : new String[]{"version", "appUrl", "updateMessage", "androidchecksum",
                    "lastForceResourceVersion", "h5url", "h5UpdateMessage", "isPrompt"}) {
                map.put(key, info.optString(key));
            }
            map.put("clientResourceVersion", clientResourceVersion);
            map.put("serviceResourceVersion", info.optString("resourceVersion"));
            // Set before any outcome is chosen, so these hold the latest server answer even when
            // no update follows.
            DownloadKey.androidPackageCrc32 = info.optString("androidPackageCrc32");
            DownloadKey.androidUpdateH5PackageCrc32 = info.optString("androidUpdateH5PackageCrc32");
            // An app update needs both a higher version and a download address. Example: server
            // 2.1.0 against client 2.0.9 compares as 1, which is above 0.
            if (compareVersion(map.get("version"), clientVersion) > 0 && !TextUtils.isEmpty(map.get("appUrl"))) {
                if (info.optBoolean("force")) {
                    post(1, map);
                    return;
                }
                // An optional update whose checksum equals the one saved in
                // Version/androidchecksum is skipped, and the flow falls through to the H5 check.
                if (!map.get("androidchecksum").equals(sp.getString("androidchecksum", ""))) {
                    post(2, map);
                    return;
                }
            }
            h5UpdateCheck(clientResourceVersion, map.get("serviceResourceVersion"),
                    map.get("lastForceResourceVersion"), map.get("h5url"), map.get("h5UpdateMessage"), map.get("isPrompt"));
        } catch (Exception e) {
            post(0, null);
        }
    }

    /** Posts 3 (forced) or 4 when the server's H5 resources are newer than the client's, else 0. */
    public void h5UpdateCheck(String clientResourceVersion, String serviceResourceVersion,
                              String lastForceResourceVersion, String h5url, String h5UpdateMessage, String isPrompt) {
        HashMap<String, String> map = new HashMap<>();
        map.put("clientResourceVersion", clientResourceVersion);
        map.put("serviceResourceVersion", serviceResourceVersion);
        map.put("lastForceResourceVersion", lastForceResourceVersion);
        map.put("h5url", h5url);
        map.put("h5UpdateMessage", h5UpdateMessage);
        map.put("isPrompt", isPrompt);
        // No H5 address, or a server version not above the client's, means there is nothing to do.
        if (TextUtils.isEmpty(h5url) || compareVersion(serviceResourceVersion, clientResourceVersion) <= 0) {
            post(0, null);
        } else {
            // Forced when the client is below the last forced version. Example: client 1.2, server
            // 1.5 and last forced 1.3 give 3; last forced 1.2 gives 4.
            post(compareVersion(lastForceResourceVersion, clientResourceVersion) > 0 ? 3 : 4, map);
        }
    }

    private void post(int what, HashMap<String, String> map) {
        // Message.obtain takes a pooled message with the code as what and the map, which is null
        // for 0, as obj.
        handler.sendMessage(Message.obtain(handler, what, map));
    }

    /** Compares dotted versions part by part as numbers ("1.10" > "1.9"); an empty one is lowest. */
    static int compareVersion(String a, String b) {
        String[] x = TextUtils.isEmpty(a) ? new String[0] : a.split("\\.");
        String[] y = TextUtils.isEmpty(b) ? new String[0] : b.split("\\.");
        // Missing parts count as 0, so 1.0 equals 1.0.0; a part that is not a number throws
        // NumberFormatException, which check() turns into code 0.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i].trim()) : 0;
            long q = i < y.length ? Long.parseLong(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        // After all parts are equal, only the empty case remains: an empty a against a non-empty b
        // is lower, even when b is 0, and two empty versions are equal.
        return x.length == 0 && y.length > 0 ? -1 : 0;
    }
}
