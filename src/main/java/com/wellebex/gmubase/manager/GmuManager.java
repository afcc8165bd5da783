package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.wellebex.gmubase.widget.PageBaseActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The GMUs (the app's modules): each has a JSON config, {@code gmu/<name>.json} in the assets,
 * copied on the first start to {@link AppConfig#QII_LOCAL_GMU_PATH}. {@code gmu://<name>} opens the
 * page that the config's {@code page} names (a path under the app's files folder, or a URL).
 */
public class GmuManager {

    /**
     * Created eagerly, so getInstance() is never null.
     */
    private static final GmuManager instance = new GmuManager();

    /** The configs of the copied GMUs, by name, once {@link #init()} has read them. */
    private final Map<String, JSONObject> configs = new HashMap<>();

    public static GmuManager getInstance() {
        return instance;
    }

    /** Reads the configs of the GMUs copied to the local GMU folder. */
    public void init() {
        // Before the path is set, or when the folder is missing, nothing is read and the assets
        // are used.
        File[] files = AppConfig.QII_LOCAL_GMU_PATH == null ? null : new File(AppConfig.QII_LOCAL_GMU_PATH).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".json")) {
                try (InputStream in = new FileInputStream(file)) {
                    // Removes ".json" (5 characters): "main.json" is kept as "main".
                    configs.put(name.substring(0, name.length() - 5), read(in));
                } catch (Exception e) {
                    // a damaged copy: the built-in config stays in use
                }
            }
        }
    }

    /** The config of the GMU {@code name}, or null when it has none or it can't be read. */
    public JSONObject loadGmuConfig(String name) {
        // A copied config takes precedence over the one in the assets. Stored entries are never
        // null, because read() either returns a value or throws.
        if (configs.containsKey(name)) {
            return configs.get(name);
        }
        Context context = HybridCore.getInstance().getContext();
        try (InputStream in = context.getAssets().open("gmu/" + name + ".json")) {
            return read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the page of {@code gmuUrl} ({@code gmu://<name>}), or {@code page} of that GMU when given;
     * {@code params} go to the page as its extra "params". False when the GMU has no page.
     */
    public boolean openGmu(Context context, String gmuUrl, String page, JSONObject params) {
        JSONObject config = loadGmuConfig(Uri.parse(gmuUrl).getHost());
        // An explicit page overrides the config. With neither a page nor a config, the path is ""
        // and the call returns false.
        String path = page != null ? page : config == null ? "" : config.optString("page");
        if (path.isEmpty()) {
            return false;
        }
        Intent intent = new Intent(context, PageBaseActivity.class);
        // A path like "main/index.html" becomes a file URL under the files folder. Anything
        // containing "://" is passed on unchanged.
        intent.putExtra("url", path.contains("://") ? path : Uri.fromFile(new File(context.getFilesDir(), path)).toString());
        intent.putExtra("title", config == null ? "" : config.optString("title"));
        intent.putExtra("pageId", gmuUrl);
        if (params != null) {
            intent.putExtra("params", params.toString());
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    private static JSONObject read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // in.read returns -1 at the end of the stream, and this loop stops there.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // The bytes are read as UTF-8. Invalid JSON throws, and every caller catches it.
        return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
