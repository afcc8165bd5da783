package com.wellebex.gmubase.manager;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The GMUs (the app's modules): each has a JSON config, {@code gmu/<name>.json} in the assets.
 */
public class GmuManager {

    private static final GmuManager instance = new GmuManager();

    public static GmuManager getInstance() {
        return instance;
    }

    /** The config of the GMU {@code name}, or null when it has none or it can't be read. */
    public JSONObject loadGmuConfig(String name) {
        Context context = HybridCore.getInstance().getContext();
        try (InputStream in = context.getAssets().open("gmu/" + name + ".json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
