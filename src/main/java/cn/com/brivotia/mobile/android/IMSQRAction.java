package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 二维码登录: the QR code that the host shows on the PC reads "qrlogin|&lt;challenge&gt;"; the phone
 * answers the challenge with a signature (signAlgo 1 raw, 2 attached, 3 detached, as
 * IMSSignAction's 0, 1, 2) or an OTP (signAlgo 0).
 */
public class IMSQRAction extends IMSAction {

    private static final String QR_TYPE = "qrlogin";

    public IMSQRAction(Context context) {
        super(context);
    }

    /** The QR code's fields (1: the challenge), or null when it is no login QR code. */
    public String[] parseQRData(String qrData) {
        // split takes a regex, hence the escaped bar. Trailing empty fields are dropped, so
        // "qrlogin|" gives one field and "qrlogin|a|b" gives three; both are rejected.
        String[] fields = qrData == null ? new String[0] : qrData.split("\\|");
        if (fields.length != 2 || !QR_TYPE.equals(fields[0]) || TextUtils.isEmpty(fields[1])) {
            setLatestResult(new Result(Constants.LOCAL_ERROR_CODE_IE1013, "二维码数据无效"));
            return null;
        }
        return fields;
    }

    public Map<String, String> qrLoginBegin(String userName, String[] qrCode, String randomValue, int signAlgo) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(randomValue)) {
            setLatestResult(new Result(Constants.LOCAL_ERROR_CODE_IE1013));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        // qrCode must be what parseQRData returned; a null or shorter array throws.
        params.put("challenge", qrCode[1]);
        params.put("signvalue", randomValue);
        params.put("signalgo", String.valueOf(signAlgo));
        // Needs IMSSdk.initialization to have set mContext.
        params.put("imei", Util.extractUDID(IMSSdk.mContext));
        // The OTP form (0) sends no certificate; otherwise a user without one sends a null value.
        if (signAlgo != 0) {
            params.put("cert", new IMSCertAction(context).getCertString(userName));
        }
        return params;
    }

    public Result qrLoginFinal(JSONObject responseData) {
        return commonFinal(responseData);
    }
}
