/*
 * Static helpers for device identity and network state, both read through the given Context.
 */
package cn.com.brivotia.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public final class Util {

    private Util() {
    }

    /** The device's identifier: ANDROID_ID, or else a random one kept for this installation. */
    public static String extractUDID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null or empty, the id comes from the IMS_GLOBAL preferences instead.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences("IMS_GLOBAL", Context.MODE_PRIVATE);
        id = sp.getString("udid", null);
        if (id == null) {
            // 32 hex characters: a random UUID with its dashes removed.
            id = UUID.randomUUID().toString().replace("-", "");
            // apply writes in the background, and the stored id is returned by later calls on this
            // installation.
            sp.edit().putString("udid", id).apply();
        }
        return id;
    }

    /** The type of the active network ("WIFI", "MOBILE", ...), or "NONE" without one. */
    @SuppressWarnings("deprecation")
    public static String getNetWorkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager, no active network, or a network that is not connected all give
        // NONE.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }
}
