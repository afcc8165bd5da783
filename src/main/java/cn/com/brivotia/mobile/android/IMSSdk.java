package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.util.Base64;

import cn.com.brivotia.mobile.android.log.JSONFormatter;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONObject;

/**
 * The SDK's entry: initialization authenticates the app at the host (appId, and an HMAC-SM3 under
 * appSecret over appid + imei + timestamp) and creates the network layer; the host's answer tells
 * the API check type and whether signing is collaborative.
 */
public class IMSSdk {

    /** The path of the SDK's service on the host: every request goes to /APP_NAME/... */
    public static final String APP_NAME = "ims";
    private static final String VERSION = "3.0.0.3";

    /**
     * The application context, so the static field holds no Activity; null before initialization.
     */
    public static Context mContext;
    public static final Logger mLogger = Logger.getLogger("IMSSdk");
    public static NetworkInterface networkInterface;

    private static String appId;
    private static String appSecret;
    /**
     * Milliseconds. A value set before initialization is used when the network layer is created.
     */
    private static int networkTimeout = 30000;

    public static String version() {
        return VERSION;
    }

    public static void setNetworkTimeout(int mills) {
        networkTimeout = mills;
        // Before initialization only the field changes.
        if (networkInterface != null) {
            networkInterface.setTimeout(mills);
        }
    }

    public static String appId() {
        return appId;
    }

    /** Base64 of HMAC-SM3 under the app secret. */
    public static String mac(String data) {
        // appSecret is null until initialization, and this then throws. The HMAC-SM3 value is 32
        // bytes, 44 characters in Base64.
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(appSecret.getBytes(StandardCharsets.UTF_8)));
        byte[] in = data.getBytes(StandardCharsets.UTF_8);
        hmac.update(in, 0, in.length);
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * @param host host[:port] of the SDK's server
     * @param caCert Base64 of the CA certificate that the host's GM-TLS certificate chains to;
     *               empty for plain http
     */
    public static void initialization(Context context, String host, String caCert, String appId, String appSecret,
            final Result.ResultListener listener) {
        mContext = context.getApplicationContext();
        // The handler is added only on the first call, so calling again does not print each record
        // twice. Parent handlers are off so the root logger does not print them as well.
        if (mLogger.getHandlers().length == 0) {
            Handler handler = new ConsoleHandler();
            handler.setFormatter(new JSONFormatter());
            mLogger.addHandler(handler);
            mLogger.setUseParentHandlers(false);
        }
        IMSSdk.appId = appId;
        IMSSdk.appSecret = appSecret;
        // Every call replaces the network layer.
        networkInterface = new IMSDefaultNetworkImpl(mContext, host, caCert, networkTimeout);
        String imei = Util.extractUDID(mContext);
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("imei", imei);
        params.put("timestamp", timestamp);
        // The MAC covers appId, imei and timestamp in that order, joined without separators; the
        // imei and timestamp sent are the ones inside it.
        params.put("sign", mac(appId + imei + timestamp));
        networkInterface.httpPost("/" + APP_NAME + "/app/auth", params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject object) {
                IMSAction action = new IMSAction(mContext);
                Result result = action.checkResponseData(object);
                if (Constants.LOCAL_ERROR_CODE_000000.equals(result.getResultID())) {
                    // Stored only on success, so a failed call keeps the earlier values. A missing
                    // checktype or collaborative is stored as 0 or false. commit finishes before
                    // the listener runs.
                    action.getGlobalSP().edit()
                            .putInt(IMSAction.KEY_API_CHECK_TYPE, object.optInt("checktype"))
                            .putBoolean(IMSAction.KEY_COLLABORATIVE, object.optBoolean("collaborative")).commit();
                }
                listener.handleResult(result);
            }

            @Override
            public void onFailed(String errorMsg) {
                listener.handleResult(new Result(Constants.LOCAL_ERROR_CODE_IE1009, errorMsg));
            }
        });
    }
}
