/*
 * Performs QR-code login by turning scanned QR data into a computed value and posting it to the
 * server. Each public entry point parses the QR string with the shared QR action object. It then
 * computes a value from the second parsed element: a signature through the sign manager in
 * certificate mode, or a one-time password through the token manager in token mode. On success
 * both paths pass the parsed data and computed value to doQRLogin, which builds the request map,
 * posts it to the login endpoint and turns the decoded reply into a Result. Every outcome,
 * including parse and network failures, reaches the caller only through the supplied listener.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSQRAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 二维码管理（二维码登录）
 */
public class QRManager {

    /**
     * Shared QR action; when parsing or request building returns null, its latest result holds the
     * reason.
     */
    private IMSQRAction imsQRAction;
    private TokenManager tokenManager;
    private SignManager signManager;

    public QRManager(Context context) {
        imsQRAction = new IMSQRAction(context);
        signManager = new SignManager(context);
        tokenManager = new TokenManager(context);
    }

    /**
     * 二维码登录
     */
    private void doQRLogin(String userName, String[] qrCode, String randomValue, int signAlgo, Result.ResultListener resultListener) {
        // A null map means the request could not be built, so the action's latest result is
        // forwarded and nothing is posted.
        Map<String, String> map = imsQRAction.qrLoginBegin(userName, qrCode, randomValue, signAlgo);
        if (map == null) {
            resultListener.handleResult(imsQRAction.getLatestResult());
            return;
        }
        // Asynchronous post to the app-scoped path "/" + APP_NAME + "/qrcode/loginByQRCode"; the
        // listener is called from the callback, after this method has returned.
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/qrcode/loginByQRCode"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject object) {
                // The reply is decoded first, because qrLoginFinal reads the decoded object.
                object = super.decodeFilter(object);
                resultListener.handleResult(imsQRAction.qrLoginFinal(object));
            }

            @Override
            public void onFailed(String errorMsg) {
                // Network errors become IE1036, with the transport message as the description.
                Result result = new Result("IE1036", errorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:".concat(errorMsg));
            }
        });

    }

    /**
     * 使用证书模式进行登录
     */
    public void qrLoginByCert(String userName, String pin, String qrData, int signAlgo, Result.ResultListener resultListener) {
        // parseQRData returns null on input it cannot parse; the latest result is then reported
        // and no signing is attempted.
        String[] parsedQRData = imsQRAction.parseQRData(qrData);
        if (parsedQRData == null) {
            resultListener.handleResult(imsQRAction.getLatestResult());
            return;
        }
        // Only element 1 of the parsed QR data is signed, converted with getBytes() in the
        // platform default charset; the whole array is still passed on to doQRLogin.
        signManager.sign(userName, pin, parsedQRData[1].getBytes(), signAlgo, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                // "000000" is the success code; on success the result description holds the
                // signature, which is sent to the server as the random value.
                if (TextUtils.equals("000000", result.getResultID())) {
                    String randomValue = result.getResultDesc();
                    // The algorithm code sent with the login is one higher than the one used for
                    // signing, e.g. 0 becomes 1, while the token path always sends 0.
                    doQRLogin(userName, parsedQRData, randomValue, signAlgo + 1, resultListener);
                } else {
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:".concat(result.toString()));
                }
            }
        });
    }

    /**
     * 使用令牌模式进行登录
     */
    public void qrLoginByToken(String userName, String pin, String qrData, final Result.ResultListener resultListener) {
        String[] parsedQRData = imsQRAction.parseQRData(qrData);
        if (parsedQRData == null) {
            resultListener.handleResult(imsQRAction.getLatestResult());
            return;
        }
        // Timestamp in whole seconds, e.g. 5500 ms becomes 5.
        long ts = System.currentTimeMillis() / 1000;
        // The OTP is computed from element 1 of the parsed QR data and the timestamp; the fixed
        // arguments are passed through unchanged.
        tokenManager.getOTP(userName,
                pin,
                "GUOMI",
                ts,
                parsedQRData[1],
                6,
                60,
                new Result.ResultListener() {
                    @Override
                    public void handleResult(Result result) {
                        if (TextUtils.equals("000000", result.getResultID())) {
                            String otp = result.getResultDesc();
                            // The OTP string takes the place of the random value, and 0 is sent as
                            // the algorithm code.
                            doQRLogin(userName, parsedQRData, otp, 0, resultListener);
                        } else {
                            // A failure from the PIN check or OTP generation is forwarded
                            // unchanged and logged.
                            resultListener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:".concat(result.toString()));
                        }
                    }
                });
    }

}
