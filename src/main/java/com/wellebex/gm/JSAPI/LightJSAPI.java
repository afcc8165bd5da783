/*
 * Connects JavaScript plugin calls to a certificate SDK (IMSSdk and CertManager) so a user can log
 * in with a device certificate and PIN, log out, read certificate fields, or log in again silently
 * from a cached entry. The interactive path runs loginCert, initCertMgr and initCertMgrPerform,
 * then the PIN dialogs, then verifyCertPin, requestCert or deleteCert. The automatic path runs
 * autoCert (or loginCert with autoPin), autoCertMgr and autoCertMgrPerform, then the auto*
 * methods; these show no dialogs, log failures with reportLog, turn off DOMESTICCIPHER_ENABLE and
 * still report success. Both paths share the instance fields username, userAuthExt, pinCopy and
 * currentActivity, which async SDK callbacks read later, plus static BaseApplication fields for
 * the client, init flag and validity. Results go to JavaScript through resultCallBack.
 */
package com.wellebex.gm.JSAPI;

import android.app.Activity;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.result.Result;

import com.example.htprfund.R;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.base.BaseApplication;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.view.PinCreateDialog;
import com.wellebex.view.PinVerifyDialog;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Per-login state lives in instance fields, but the callback sink is static, so setting it through
 * any instance redirects results from every instance.
 */
public class LightJSAPI {
    // 插件回调句柄
    private static IPluginCallback mPluginCallback;
    // 国密SDK当前页面
    private Activity currentActivity;
    // 用户名
    private String username = "";
    // 用户自定义参数
    private JSONObject userAuthExt = new JSONObject();
    /**
     * Filled from a dialog, from the username's last six characters when autoPin is set, or from
     * the cached S_APP_LOGINCENT entry. It is then passed to the SDK and written back into that
     * entry after a successful verify or request.
     */
    private String pinCopy = "";

    /**
     * Because the field is static, the last caller gets all later results; until this is called,
     * resultCallBack drops every result without error.
     */
    public void setPluginCallback(IPluginCallback mPluginCallback) {
        LightJSAPI.mPluginCallback = mPluginCallback;
    }

    /**
     * 登录国密证书Login
     */
    public void loginCert(JSONObject jsonObject) {
        // The activity is kept in a field because dialogs, the CertManager constructor and
        // reportLog need it after asynchronous callbacks return.
        currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        String enable = currentActivity.getResources().getString(R.string.GM_ENABLE);
        // Both the application flag and the GM_ENABLE string resource must be on; otherwise
        // success is returned at once without touching the SDK. A failed automatic login earlier
        // in the process may have already set the flag to false.
        if (!BaseApplication.DOMESTICCIPHER_ENABLE || !"true".equals(enable)) {
            // 未开启国密交易，直接返回成功
            resultCallBack(true, "", "0");
        } else {
            try {
                // 按本次参数重新取用户名和扩展信息
                username = "";
                // Both fields outlive a call, so they are reset here to keep values from an
                // earlier login or autoCert out of this one.
                userAuthExt = new JSONObject();
                // Identifier priority is mobile, then lognumber, then fundacco; the first
                // non-empty one becomes username and only its key goes into userAuthExt. Example:
                // {"mobile":"","lognumber":"A1"} gives username "A1" and ext {"lognumber":"A1"}.
                if (jsonObject.has("mobile")) {
                    username = jsonObject.optString("mobile");
                    if (!TextUtils.isEmpty(username)) {
                        userAuthExt.put("mobile", username);
                    }
                }
                if (TextUtils.isEmpty(username)) {
                    if (jsonObject.has("lognumber")) {
                        username = jsonObject.optString("lognumber");
                        if (!TextUtils.isEmpty(username)) {
                            userAuthExt.put("lognumber", username);
                        }
                    }
                }
                if (TextUtils.isEmpty(username)) {
                    if (jsonObject.has("fundacco")) {
                        username = jsonObject.optString("fundacco");
                        if (!TextUtils.isEmpty(username)) {
                            userAuthExt.put("fundacco", username);
                        }
                    }
                }
                // These two keys are copied whichever identifier was picked; userAuthExt is later
                // sent to requestCertWithAuth and stored in the cache.
                if (jsonObject.has("custtype")) {
                    userAuthExt.put("custtype", jsonObject.optString("custtype"));
                }
                if (jsonObject.has("certificatetype")) {
                    userAuthExt.put("certificatetype", jsonObject.optString("certificatetype"));
                }
                if (!TextUtils.isEmpty(username)) {
                    if (jsonObject.has("autoPin") && "true".equals(jsonObject.optString("autoPin"))) {
                        // 自动使用后6位PIN码
                        if (username.length() >= 6) {
                            // Example: username "ABCDEFGH12" gives PIN "EFGH12". The automatic
                            // path follows, so no dialog appears and any SDK failure still ends in
                            // a success result.
                            pinCopy = username.substring(username.length() - 6);
                            autoCertMgr();
                        } else {
                            // Local error codes are 1000 for an empty username, 1001 for an
                            // exception while reading input, and 1002 for a username shorter than
                            // six with autoPin.
                            resultCallBack(false, "用户名长度不能少于6位", "1002");
                        }
                    } else {
                        // 初始化证书系统
                        initCertMgr();
                    }
                } else {
                    resultCallBack(false, "用户名为空", "1000");
                }
            } catch (Exception e) {
                resultCallBack(false, "系统异常", "1001");
                e.printStackTrace();
            }
        }
    }

    /**
     * The SDK is initialised once per process. GM_SDK_init is set only after the success id, so a
     * failed init is tried again on the next login.
     */
    private void initCertMgr() {
        IMSSdk.setNetworkTimeout(5000);
        if (!BaseApplication.GM_SDK_init) {
            // Only the first entry of GM_CA_CENTS is used. The result arrives later in
            // handleResult, and the login continues from there.
            IMSSdk.initialization(currentActivity.getApplicationContext(),
                    BaseApplication.GM_URL_CERTMANAGER, BaseApplication.GM_CA_CENTS[0],
                    BaseApplication.GM_APPID, BaseApplication.GM_APPSECRET, new Result.ResultListener() {

                        @Override
                        public void handleResult(Result result) {
                            if ("000000".equals(result.getResultID())) {
                                BaseApplication.GM_SDK_init = true;
                                initCertMgrPerform();
                            } else {
                                // The SDK's own description and id go to JavaScript unchanged;
                                // concatenating the id with "" turns a null id into the text
                                // "null".
                                resultCallBack(false, result.getResultDesc(), result.getResultID() + "");
                            }
                        }
                    });
        } else {
            initCertMgrPerform();
        }
    }

    private void initCertMgrPerform() {
        // Each login replaces the static client, so certInfo and logoutCert act on the client from
        // the latest login.
        BaseApplication.m_cert_client = new CertManager(currentActivity);
        // The server is asked for status only when a local certificate exists; otherwise the
        // create dialog opens with status 3, which requests a certificate directly.
        if (BaseApplication.m_cert_client.isCertExist(username)) {
            // 证书存在，联网查证书状态
            BaseApplication.m_cert_client.getStatusOnLine(username, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    // Dialog status values are: 0 deletes the local certificate and then requests
                    // a new one, 3 requests directly (create) or verifies (verify dialog), and 4
                    // is a PIN reset handled like 0.
                    if (TextUtils.equals("000000", result.getResultID())) {
                        try {
                            // The success description is parsed as JSON and checked in order:
                            // isexpired, then certstate 4 or 6, then 3, then 1. Example:
                            // {"isexpired":false,"certstate":"6"} opens the frozen prompt with
                            // status 0, which leads to delete then request.
                            JSONObject res_json = new JSONObject(result.getResultDesc());
                            if (res_json.optBoolean("isexpired")) {
                                // 证书过期，提示是否要更新
                                showCreatePinAlert("证书已过期，是否更新证书并创建新的PIN码？", 0);
                            } else if ("4".equals(res_json.optString("certstate")) || "6".equals(res_json.optString("certstate"))) {
                                // 证书状态为4或6，提示解冻证书
                                showCreatePinAlert("证书已被冻结，是否解冻证书并创建新的PIN码？", 0);
                            } else if ("3".equals(res_json.optString("certstate"))) {
                                // 证书正常
                                if (!BaseApplication.m_cert_client.isCertExist(username)) {
                                    // 本地没有证书，申请证书
                                    showCreatePinAlert("创建新证书，请创建PIN码", 3);
                                } else {
                                    // 本地有证书，输入证书PIN码验证
                                    showVerifyPinAlert("请输入PIN码", 3);
                                }
                            } else if ("1".equals(res_json.optString("certstate"))) {
                                // For certstate 1, status 0 is used, so the existing local
                                // certificate is deleted before a new one is requested.
                                showCreatePinAlert("创建新证书，请创建PIN码", 0);
                            } else {
                                //其它异常状态，不区分
                                resultCallBack(false, result.getResultDesc(), result.getResultID() + "");
                            }
                        } catch (Exception e) {
                            // A description that is not valid JSON lands here and is reported with
                            // the SDK's id and text.
                            e.printStackTrace();

                            resultCallBack(false, result.getResultDesc(), result.getResultID() + "");
                        }
                    } else if (TextUtils.equals("RS0003", result.getResultID())) {
                        // 服务器证书不存在，创建并申请证书
                        showCreatePinAlert("创建新证书，请创建PIN码", 0);
                    } else if (TextUtils.equals("IE1023", result.getResultID())) {
                        // 返回IE1023，直接去验证证书
                        showVerifyPinAlert("请输入PIN码", 3);
                    } else {
                        // Any id other than success, RS0003 or IE1023 is forwarded as a failure.
                        resultCallBack(false, result.getResultDesc(), result.getResultID() + "");
                    }
                }
            });
        } else {
            // 本地没有证书，申请证书
            showCreatePinAlert("创建新证书，请创建PIN码", 3);
        }
    }

    /**
     * Listener cases: wparam 1 cancels with an empty failure; 2 submits the PIN in lparam; 3
     * closes without reporting any result; 4 opens the create dialog with status 4. Only status 3
     * leads to verification after submit.
     */
    private void showVerifyPinAlert(String msg, final int status) {
        final PinVerifyDialog mDialog = new PinVerifyDialog(currentActivity);
        mDialog.setNoShow(true);
        mDialog.setContent(msg);
        mDialog.setSubmitTxt("确定");
        mDialog.setSubmitTxtColor(BaseApplication.PRIMARYCOLOR);
        mDialog.setResetTxtColor(BaseApplication.PRIMARYCOLOR);
        mDialog.setListener((me, res, wparam, lparam) -> {
            switch (wparam) {
                case 1:
                    // 取消
                    resultCallBack(false, "", "");
                    // Close
                    mDialog.dismiss();
                    break;
                case 2:
                    // The PIN is stored before verifyCertPin runs, because that method reads
                    // pinCopy rather than taking a parameter.
                    pinCopy = lparam;
                    if (status == 3) {
                        // 验证证书PIN码
                        verifyCertPin();
                    }
                    // Close
                    mDialog.dismiss();
                    break;
                case 3:
                    // Close
                    mDialog.dismiss();
                    break;
                // The reset dialog is opened before this dialog is dismissed; its submit deletes
                // the local certificate and requests a new one with the new PIN.
                case 4:
                    // 重置PIN码
                    showCreatePinAlert("重置证书，请创建PIN码", 4);
                    // Close
                    mDialog.dismiss();
                    break;
            }
        });
        mDialog.show();
    }

    /**
     * Submit with status 3 requests a certificate; status 0 or 4 deletes the local one first. Case
     * 3 closes without sending any result to JavaScript.
     */
    private void showCreatePinAlert(String msg, final int status) {
        final PinCreateDialog mDialog = new PinCreateDialog(currentActivity);
        mDialog.setNoShow(true);
        mDialog.setContent(msg);
        mDialog.setSubmitTxt("确定");
        mDialog.setSubmitTxtColor(BaseApplication.PRIMARYCOLOR);
        mDialog.setListener((me, res, wparam, lparam) -> {
            switch (wparam) {
                case 1:
                    // 取消
                    resultCallBack(false, "", "");
                    // Close
                    mDialog.dismiss();
                    break;
                case 2:
                    // Any status other than 0, 3 or 4 stores the PIN and only closes the dialog.
                    pinCopy = lparam;
                    if (status == 3) {
                        // 申请新证书
                        requestCert();
                    } else if (status == 0 || status == 4) {
                        // 删除旧证书(重置PIN码亦然)
                        deleteCert();
                    }
                    // Close
                    mDialog.dismiss();
                    break;
                case 3:
                    // Close
                    mDialog.dismiss();
                    break;
            }
        });
        mDialog.show();
    }

    /**
     * Checks the PIN against the local certificate. IE1045 goes back to the create dialog with
     * status 0, so the certificate is deleted and requested again with a new PIN.
     */
    private void verifyCertPin() {
        BaseApplication.m_cert_client.verifyPIN(username, pinCopy, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // The cache line is username, ext JSON and PIN joined by "|"; certInfo and
                    // autoCert accept it only when splitting gives exactly three parts, so a "|"
                    // inside any part makes the entry unusable.
                    BaseApplication.isValid = true;
                    // 缓存登录信息到本地(用户名|扩展信息|PIN码)
                    HybridCore.getInstance().writeConfig("S_APP_LOGINCENT", username + "|"
                            + userAuthExt + "|" + pinCopy);
                    resultCallBack(true, "", "0");
                } else if (TextUtils.equals("IE1010", result.getResultID())) {
                    BaseApplication.isValid = false;
                    // The description is read as the remaining attempt count. Example: "2" gives
                    // the message "证书PIN码错误,你还有2次输入机会" with code IE1010.
                    int pinError = Integer
                            .parseInt(result.getResultDesc());
                    resultCallBack(false, "证书PIN码错误,你还有" + pinError
                            + "次输入机会", result.getResultID() + "");
                } else if (TextUtils.equals("IE1045", result.getResultID())) {
                    // 证书已经被锁定，提示创建PIN码
                    showCreatePinAlert("证书已被锁定，是否解锁证书并创建新的PIN码？", 0);
                } else {
                    BaseApplication.isValid = false;
                    resultCallBack(false, result.getResultDesc(), result.getResultID() + "");
                }
            }
        });
    }

    /**
     * Sends the username, PIN and ext JSON text. On success the same cache line as after
     * verification is written.
     */
    private void requestCert() {
        BaseApplication.m_cert_client.requestCertWithAuth(username, pinCopy, userAuthExt.toString(),
                new Result.ResultListener() {
                    @Override
                    public void handleResult(Result result) {
                        // 证书申请完毕，返回结果
                        if (TextUtils.equals("000000", result.getResultID())) {
                            BaseApplication.isValid = true;
                            // 缓存登录信息到本地(用户名|扩展信息|PIN码)
                            HybridCore.getInstance().writeConfig("S_APP_LOGINCENT", username + "|"
                                    + userAuthExt + "|" + pinCopy);
                            resultCallBack(true, "", "0");
                        } else {
                            BaseApplication.isValid = false;
                            resultCallBack(false, result.getResultDesc(), result.getResultID() + "");
                        }
                    }
                });
    }

    /**
     * deleteCert returns a boolean directly, without waiting for a callback; after a delete,
     * requestCert runs with the PIN just entered. A failed delete reports failure with empty error
     * and code.
     */
    private void deleteCert() {
        if (BaseApplication.m_cert_client.deleteCert(username)) {
            requestCert();
        } else {
            // 其它错误
            BaseApplication.isValid = false;
            resultCallBack(false, "", "");
        }
    }

    /**
     * Sends {"result":flag,"error":res,"errorcode":code} through the success channel even when
     * flag is false; the fail channel, code 10004, is used only if building or sending throws.
     * Example: (false,"用户名为空","1000") becomes {"result":false,"error":"用户名为空","errorcode":"1000"}.
     */
    private void resultCallBack(boolean flag, String res, String errocode) {
        JSONObject jsonObject = new JSONObject();
        if (mPluginCallback != null) {
            try {
                jsonObject.put("result", flag); //状态，true or false
                jsonObject.put("error", res);
                jsonObject.put("errorcode", errocode);
                mPluginCallback.sendSuccessInfoJavascript(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * 退出注销国密登录
     */
    public void logoutCert(JSONObject jsonObject) {
        // Uses a local activity, so the currentActivity field is left unchanged.
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        String enable = activity.getResources().getString(R.string.GM_ENABLE);
        if (!BaseApplication.DOMESTICCIPHER_ENABLE || !"true".equals(enable)) {
            // 未开启国密交易，不需要国密sdk接口
            resultCallBack(true, "", "0");
        } else {
            // 注销国密证书登录状态
            HybridCore.getInstance().deleteConfig("S_APP_LOGINCENT");
            // Only the cache entry and the client reference are cleared; deleteCert is not called,
            // so the local certificate stays for the next login. Later certInfo calls return blank
            // fields.
            if (BaseApplication.m_cert_client != null) {
                BaseApplication.m_cert_client = null;
            }
            BaseApplication.isValid = false;
            resultCallBack(true, "", "0");
        }
    }

    /**
     * 获取国密证书信息，返回JSON字符串
     *
     * @param jsonObject
     */
    public void certInfo(JSONObject jsonObject) {
        // With no client, all five keys are empty strings. Otherwise username is taken from the
        // cache when it has three parts; if not, the field's current value is used.
        JSONObject jsonObjectResult = new JSONObject();
        if (BaseApplication.m_cert_client == null) {
            try {
                if (mPluginCallback != null) {
                    jsonObjectResult.put("leftdays", ""); //有效时间(天)
                    jsonObjectResult.put("sdn", "");
                    jsonObjectResult.put("scn", "");
                    jsonObjectResult.put("udn", "");
                    jsonObjectResult.put("ucn", "");
                    mPluginCallback.sendSuccessInfoJavascript(jsonObjectResult);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        } else {
            String userInfo = HybridCore.getInstance().readConfig("S_APP_LOGINCENT");
            if (!TextUtils.isEmpty(userInfo)) {
                String[] loginInfo = userInfo.split("\\|");
                if (null != loginInfo && 3 == loginInfo.length) {
                    username = loginInfo[0];
                }
            }

            // Field indices used for the reply: 0 sdn, 1 scn, 2 udn, 3 ucn and 7 leftdays.
            String sdn = BaseApplication.m_cert_client.getCertField(username, 0);
            String scn = BaseApplication.m_cert_client.getCertField(username, 1);
            String udn = BaseApplication.m_cert_client.getCertField(username, 2);
            BaseApplication.m_cert_client.getCertField(username, 4);
            BaseApplication.m_cert_client.getCertField(username, 5);
            BaseApplication.m_cert_client.getCertField(username, 6);
            String leftDays = BaseApplication.m_cert_client.getCertField(username, 7);
            BaseApplication.m_cert_client.getCertField(username, 8);
            BaseApplication.m_cert_client.getCertField(username, 9);

            if (mPluginCallback != null) {
                try {
                    jsonObjectResult.put("leftdays", leftDays); //有效时间(天)
                    jsonObjectResult.put("sdn", sdn);
                    jsonObjectResult.put("scn", scn);
                    jsonObjectResult.put("udn", udn);
                    jsonObjectResult.put("ucn", BaseApplication.m_cert_client.getCertField(username, 3));
                    mPluginCallback.sendSuccessInfoJavascript(jsonObjectResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                }
            }
        }
    }

    /**
     * 使用本地缓存的登录信息自动登录国密证书，返回登录状态
     *
     * @param jsonObject
     */
    public void autoCert(JSONObject jsonObject) {
        // Every branch of this method reports success, including exceptions, so the page is never
        // blocked; only logging and flags differ.
        currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        String enable = currentActivity.getResources().getString(R.string.GM_ENABLE);
        if (!BaseApplication.DOMESTICCIPHER_ENABLE || !"true".equals(enable)) {
            // 未开启国密交易，不需要国密sdk接口
            resultCallBack(true, "", "0");
        } else {
            try {
                String userInfo = HybridCore.getInstance().readConfig("S_APP_LOGINCENT");
                if (!TextUtils.isEmpty(userInfo)) {
                    String[] loginInfo = userInfo.split("\\|");
                    // If the entry does not split into three parts, username, userAuthExt and
                    // pinCopy keep whatever this instance held from earlier calls.
                    if (null != loginInfo && 3 == loginInfo.length) {
                        username = loginInfo[0];
                        // A malformed ext JSON throws here and falls through to the success reply.
                        userAuthExt = new JSONObject(loginInfo[1]);
                        pinCopy = loginInfo[2];
                    }
                    // 用户信息和PIN码都存在才能登录
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pinCopy)) {
                        // 初始化证书系统
                        autoCertMgr();
                    } else {
                        // 无本地数据不需要做国密登录
                        resultCallBack(true, "", "0");
                    }
                } else {
                    // 注销或者没有进行过自动登录
                    resultCallBack(true, "", "0");
                }
            } catch (Exception e) {
                // Exceptions are swallowed into a success reply with code "0".
                resultCallBack(true, "", "0");
                e.printStackTrace();
            }
        }
    }

    /**
     * Same init as initCertMgr, but a failure is logged and DOMESTICCIPHER_ENABLE is turned off.
     * While it stays false, loginCert, autoCert and logoutCert return success without using the
     * SDK.
     */
    private void autoCertMgr() {
        IMSSdk.setNetworkTimeout(5000);
        if (!BaseApplication.GM_SDK_init) {
            IMSSdk.initialization(currentActivity.getApplicationContext(),
                    BaseApplication.GM_URL_CERTMANAGER, BaseApplication.GM_CA_CENTS[0],
                    BaseApplication.GM_APPID, BaseApplication.GM_APPSECRET, new Result.ResultListener() {

                        @Override
                        public void handleResult(Result result) {
                            if ("000000".equals(result.getResultID())) {
                                BaseApplication.GM_SDK_init = true;
                                autoCertMgrPerform();
                            } else {
                                reportLog("initialization", result.getResultID() + result.getResultDesc());
                                BaseApplication.DOMESTICCIPHER_ENABLE = false;
                                resultCallBack(true, "", "0");
                            }
                        }
                    });
        } else {
            autoCertMgrPerform();
        }
    }

    /**
     * Automatic status mapping: missing fields, expired, certstate 4, 6 or 1, and RS0003 go to
     * autoDeleteCert; certstate 3 with a local certificate and IE1023 go to autoVerifyCertPin;
     * anything else logs, disables the feature and reports success.
     */
    private void autoCertMgrPerform() {
        BaseApplication.m_cert_client = new CertManager(currentActivity);
        if (BaseApplication.m_cert_client.isCertExist(username)) {
            // 证书存在，联网查证书状态
            BaseApplication.m_cert_client.getStatusOnLine(username, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    if (TextUtils.equals("000000", result.getResultID())) {
                        try {
                            JSONObject res_json = new JSONObject(result.getResultDesc());
                            // 状态字段缺失时直接删除证书
                            if (!res_json.has("isexpired") || !res_json.has("certstate")) {
                                // Both isexpired and certstate must be present; otherwise the
                                // local certificate is deleted and requested again with the cached
                                // PIN.
                                reportLog("getStatusOnLine", result.getResultID() + result.getResultDesc());
                                autoDeleteCert();
                            } else {
                                if (res_json.optBoolean("isexpired")) {
                                    // 证书过期，删除旧证书，然后自动申请新证书
                                    autoDeleteCert();
                                } else if ("4".equals(res_json.optString("certstate")) || "6".equals(res_json.optString("certstate"))) {
                                    // 证书状态为4或6，删除旧证书，然后自动申请新证书
                                    autoDeleteCert();
                                } else if ("3".equals(res_json.optString("certstate"))) {
                                    // 证书正常
                                    if (!BaseApplication.m_cert_client.isCertExist(username)) {
                                        // 本地没有证书，申请证书
                                        autoRequestCert();
                                    } else {
                                        // 本地有证书，验证证书PIN码
                                        autoVerifyCertPin();
                                    }
                                } else if ("1".equals(res_json.optString("certstate"))) {
                                    // Unlike the interactive path, no prompt is shown: the old
                                    // certificate is deleted and a new one is requested at once.
                                    autoDeleteCert();
                                } else {
                                    //其它异常状态，不区分。直接返回登录成功
                                    reportLog("getStatusOnLine", result.getResultID() + result.getResultDesc());
                                    // Unknown certstate values turn the feature off for the
                                    // process instead of failing the page.
                                    BaseApplication.DOMESTICCIPHER_ENABLE = false;
                                    resultCallBack(true, "", "0");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            reportLog("getStatusOnLine", result.getResultID() + result.getResultDesc());
                            BaseApplication.DOMESTICCIPHER_ENABLE = false;
                            resultCallBack(true, "", "0");
                        }
                    } else if (TextUtils.equals("RS0003", result.getResultID())) {
                        // 服务器证书不存在，自动删除旧证书，然后自动申请证书
                        autoDeleteCert();
                    } else if (TextUtils.equals("IE1023", result.getResultID())) {
                        // 返回IE1023，直接去验证证书
                        autoVerifyCertPin();
                    } else {
                        // Errors other than RS0003 and IE1023 are handled like an unknown
                        // certstate.
                        reportLog("getStatusOnLine", result.getResultID() + result.getResultDesc());
                        BaseApplication.DOMESTICCIPHER_ENABLE = false;
                        resultCallBack(true, "", "0");
                    }
                }
            });
        } else {
            // 本地没有证书，申请证书
            autoRequestCert();
        }
    }

    /**
     * Requests with the current username, PIN and ext. On success, the cache line is written as in
     * the interactive path.
     */
    private void autoRequestCert() {
        BaseApplication.m_cert_client.requestCertWithAuth(username, pinCopy, userAuthExt.toString(),
                new Result.ResultListener() {
                    @Override
                    public void handleResult(Result result) {
                        // 证书申请完毕，返回结果
                        if (TextUtils.equals("000000", result.getResultID())) {
                            BaseApplication.isValid = true;
                            // 缓存登录信息到本地(用户名|扩展信息|PIN码)
                            HybridCore.getInstance().writeConfig("S_APP_LOGINCENT", username + "|"
                                    + userAuthExt + "|" + pinCopy);
                            resultCallBack(true, "", "0");
                        } else {
                            // Failure is logged, isValid and the feature flag are cleared, and
                            // success is still reported, so the page continues without a
                            // certificate.
                            reportLog("requestCertWithAuth", result.getResultID() + result.getResultDesc());
                            BaseApplication.isValid = false;
                            BaseApplication.DOMESTICCIPHER_ENABLE = false;
                            resultCallBack(true, "", "0");
                        }
                    }
                });
    }

    /**
     * Any verify failure, including a wrong PIN, leads to a new certificate request with the same
     * PIN instead of an error.
     */
    private void autoVerifyCertPin() {
        BaseApplication.m_cert_client.verifyPIN(username, pinCopy, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    BaseApplication.isValid = true;
                    // 缓存登录信息到本地(用户名|扩展信息|PIN码)
                    HybridCore.getInstance().writeConfig("S_APP_LOGINCENT", username + "|"
                            + userAuthExt + "|" + pinCopy);
                    resultCallBack(true, "", "0");
                } else {
                    // 验证失败，重新申请证书
                    autoRequestCert();
                }
            }
        });
    }

    /**
     * A successful delete always chains into autoRequestCert; a failed one logs with an empty
     * detail and turns the feature off.
     */
    private void autoDeleteCert() {
        if (BaseApplication.m_cert_client.deleteCert(username)) {
            autoRequestCert();
        } else {
            // 其它错误
            reportLog("deleteCert", "");
            BaseApplication.isValid = false;
            BaseApplication.DOMESTICCIPHER_ENABLE = false;
            resultCallBack(true, "", "0");
        }
    }

    /**
     * Sends a one-way GET with the error details; the caller does not wait, and failures are only
     * printed. A new client with 30-second connect and read timeouts is built on each call.
     */
    private void reportLog(String methodName, String log) {
        String url = GeneralUtil.getUrl("system/common/errorLogRecord.json", currentActivity);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS) //连接超时
                .readTimeout(30, TimeUnit.SECONDS) //读取超时
                .build();
        // Example: methodName "deleteCert" gives logScene "guomi-androind-deleteCert-lostExpired".
        String logScene = "guomi-androind-" + methodName + "-lostExpired";
        SimpleDateFormat df = new SimpleDateFormat();
        df.applyPattern("yyyyMMddHHmmss");
        // The pattern gives 14 digits, year through second, in the device's default time zone.
        String logTime = df.format(new Date());
        String logJson = "";
        String cert = "";
        // The cert summary is fields 6, 7 and 1 joined by "|". It stays empty when there is no
        // client or no username.
        if (BaseApplication.m_cert_client != null && !TextUtils.isEmpty(username)) {
            String subjectCn = BaseApplication.m_cert_client.getCertField(username, 1);
            String notAfter = BaseApplication.m_cert_client.getCertField(username, 6);
            String leftDays = BaseApplication.m_cert_client.getCertField(username, 7);
            cert = notAfter + "|" + leftDays + "|" + subjectCn;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("usr", username);
            json.put("detail", log);
            json.put("cert", cert);

            // The JSON is URL-encoded as UTF-8 because it goes into the query string. If encoding
            // fails, logJson stays empty and the request is still sent.
            logJson = URLEncoder.encode(json.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Request request = new Request.Builder()
                .url(url + "?logScene=" + logScene + "&logTime=" + logTime + "&logJson=" + logJson)
                .method("GET", null)
                .build();
        // enqueue runs the call on OkHttp's dispatcher thread, so the SDK callback thread is not
        // blocked.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body consumes and closes the response; the content is ignored.
                response.body().string();
            }
        });
    }
}
