/*
 * Produces signatures with a user's certificate and verifies signatures locally or through the
 * server. The public sign and signHash check the PIN through CertManager, then call private
 * helpers that ask the sign action whether signing is collaborative. If it is, they build a
 * request map, post it to the signing endpoint and finish the signature from the reply, using the
 * same Jointer for both steps; otherwise they sign locally. The asynchronous doSign also checks a
 * collaborative signature locally and runs itself again on a mismatch, counting attempts in the
 * shared signRetryTimes field. Online verification follows a begin, post, verifyFinal sequence,
 * and signSync runs the whole sign flow blocking, under a lock on the IMSSdk class.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSSignAction;
import cn.com.brivotia.mobile.android.Jointer;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 签名管理
 */
public class SignManager {

    /**
     * Performs every sign, collaborative-sign and verify operation; its latest result explains any
     * null request map.
     */
    private IMSSignAction imsSignAction;
    /**
     * Used for certificate existence checks and to load the certificate string for raw
     * verification.
     */
    private IMSCertAction imsCertAction;
    /**
     * Counts re-runs of doSign after a collaborative signature fails its local check. It is an
     * instance field shared by all calls on this object and is set back to 0 when a collaborative
     * doSign reports a server reply or a network failure.
     */
    private int signRetryTimes;

    public SignManager(Context context) {
        imsSignAction = new IMSSignAction(context);
        imsCertAction = new IMSCertAction(context);
    }

    /**
     * 摘要签名
     * @param origSignAlgo 传入明文所用的Hash算法
     */
    private void doHashSign(final String userName, final String PIN, final byte[] plain, final int signAlgo, String origSignAlgo, final Result.ResultListener resultListener) {
        // Collaborative signing needs a server round trip; the Jointer created here is passed to
        // both collaborateSignBegin and collaborateSignFinal.
        if (imsSignAction.isCollaborative()) {
            final Jointer jointer = new Jointer();
            // The true flag is the only difference from doSign's begin call; this path also skips
            // the local check and retry that doSign performs.
            Map<String, String> map = imsSignAction.collaborateSignBegin(userName, plain, true, jointer);
            if (map == null) {
                resultListener.handleResult(imsSignAction.getLatestResult());
                return;
            }
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(JSONObject object) {
                    object = super.decodeFilter(object);
                    resultListener.handleResult(imsSignAction.collaborateSignFinal(userName, PIN, plain, signAlgo, object, jointer));
                }

                @Override
                public void onFailed(String errorMsg) {
                    Result result = new Result("IE1007", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(errorMsg));
                }
            });
        } else {
            // Local hash signing; an empty return means failure, and the error text then comes
            // from new IMSError().toString() rather than from the action's latest result.
            String signValue = imsSignAction.signHash(userName, PIN, plain, signAlgo, origSignAlgo);
            if (TextUtils.isEmpty(signValue)) {
                String errMsg = new IMSError().toString();
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(errMsg));
                resultListener.handleResult(new Result("IE1007", errMsg));
            } else {
                resultListener.handleResult(new Result("000000", signValue));
            }
        }
    }

    /**
     * 签名，自动判断是否需要协同签名
     * @param signAlgo 签名算法
     */
    private void doSign(final String userName, final String PIN, final byte[] plain, final int signAlgo, final Result.ResultListener resultListener) {
        // Same collaborative/local split as doHashSign, but the begin call gets false, and
        // collaborative results are checked locally before they are returned.
        if (imsSignAction.isCollaborative()) {
            final Jointer jointer = new Jointer();
            Map<String, String> map = imsSignAction.collaborateSignBegin(userName, plain, false, jointer);
            if (map == null) {
                resultListener.handleResult(imsSignAction.getLatestResult());
                return;
            }
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(JSONObject object) {
                    object = super.decodeFilter(object);
                    Result result = imsSignAction.collaborateSignFinal(userName, PIN, plain, signAlgo, object, jointer);
                    // Only a successful collaborative result is verified; a failed one goes
                    // straight to the reset below and is forwarded as is.
                    if (TextUtils.equals("000000", result.getResultID())) {
                        // verifySignature uses signAlgo to choose raw, attached or detached
                        // verification of the returned value.
                        boolean isValid = verifySignature(userName, plain, signAlgo, result.getResultDesc());
                        if (!isValid) {
                            // 协同签名结果验签失败时重试，最多重试两次
                            if (signRetryTimes < 2) {
                                signRetryTimes++;
                                // The retry repeats begin and post with a new Jointer and the same
                                // listener, so the caller still receives a single result.
                                doSign(userName, PIN, plain, signAlgo, resultListener);
                                return;
                            } else {
                                signRetryTimes = 0;
                                resultListener.handleResult(new Result("IE1059"));
                                return;
                            }
                        }
                    }
                    // Reached on a success that passed the check or on any non-success result; in
                    // both cases the counter is cleared before reporting.
                    signRetryTimes = 0;
                    resultListener.handleResult(result);
                }

                @Override
                public void onFailed(String errorMsg) {
                    // A network failure also resets the counter, so the next sign starts from zero.
                    signRetryTimes = 0;
                    Result result = new Result("IE1007", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(errorMsg));
                }
            });
        } else {
            // The non-collaborative path signs on the device without a network call and reports
            // through the listener before returning.
            String signValue = imsSignAction.sign(userName, PIN, plain, signAlgo);
            if (TextUtils.isEmpty(signValue)) {
                String errMsg = new IMSError().toString();
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(errMsg));
                resultListener.handleResult(new Result("IE1007", errMsg));
            } else {
                resultListener.handleResult(new Result("000000", signValue));
            }
        }
    }

    /**
     * 同步签名
     */
    private Result doSignSync(final String userName, final String PIN, final byte[] plain, final int signAlgo) {
        // Blocking counterpart of doSign, without the local check and retry.
        if (imsSignAction.isCollaborative()) {
            final Jointer jointer = new Jointer();
            Map<String, String> map = imsSignAction.collaborateSignBegin(userName, plain, false, jointer);
            if (map == null) {
                return imsSignAction.getLatestResult();
            }
            // httpPostSync returns the raw reply wrapped in a Result; its description is decoded
            // only when the ID is "000000".
            Result signResult = IMSSdk.networkInterface.httpPostSync("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), map);
            if (!TextUtils.equals("000000", signResult.getResultID())) {
                // A non-success network result is returned with its own ID; the log line carries
                // no detail.
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:");
                return signResult;
            } else {
                JSONObject object = IMSSdk.networkInterface.decodeData(signResult.getResultDesc());
                return imsSignAction.collaborateSignFinal(userName, PIN, plain, signAlgo, object, jointer);
            }
        } else {
            String signValue = imsSignAction.sign(userName, PIN, plain, signAlgo);
            if (TextUtils.isEmpty(signValue)) {
                String errMsg = new IMSError().toString();
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(errMsg));
                // Unlike doSign, this failure Result carries only the code IE1007, without the
                // error text.
                return new Result("IE1007");
            } else {
                return new Result("000000", signValue);
            }
        }
    }

    /**
     * 本地验签
     */
    private boolean verifySignature(String userName, byte[] plain, int signAlgo, String signedValue) {
        // An empty user name, empty signature or empty plain data counts as failed verification
        // rather than an error.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(signedValue) && plain != null && plain.length > 0) {
            // signAlgo 0 selects raw verification against the user's stored certificate, 1 selects
            // attached verification from the signed data alone, and any other value selects
            // detached verification with the plain data.
            if (signAlgo == 0) {
                String cert = imsCertAction.getCertString(userName);
                return rawVerifyLocal(signedValue, plain, cert);
            } else if (1 == signAlgo) {
                return attachVerifyLocal(signedValue);
            } else {
                return detachVerifyLocal(signedValue, plain);
            }
        } else {
            return false;
        }
    }

    /**
     * 本地attach验签
     */
    public boolean attachVerifyLocal(String signedData) {
        return imsSignAction.attachVerifyLocal(signedData);
    }

    /**
     * 在线attach验签
     */
    public void attachVerifyOnLine(String signedData, final Result.ResultListener resultListener) {
        // All online verifiers follow one pattern: build the request map, post it, and let
        // verifyFinal interpret the decoded reply; a null map reports the latest result without
        // posting.
        Map<String, String> map = imsSignAction.attachVerifyBegin(signedData);
        if (map == null) {
            resultListener.handleResult(imsSignAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/attachedVerify"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject object) {
                object = super.decodeFilter(object);
                resultListener.handleResult(imsSignAction.verifyFinal(object));
            }

            @Override
            public void onFailed(String errorMsg) {
                // Network failures of every online verification map to IE1042.
                Result result = new Result("IE1042", errorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "attach验签失败:".concat(errorMsg));
            }
        });
    }

    /**
     * 本地detach验签
     */
    public boolean detachVerifyLocal(String signedData, byte[] plain) {
        return imsSignAction.detachVerifyLocal(signedData, plain);
    }

    /**
     * 在线detach验签
     */
    public void detachVerifyOnLine(String signedData, String plain, final Result.ResultListener resultListener) {
        // Here the plain text is a String, while detachVerifyLocal takes bytes.
        Map<String, String> map = imsSignAction.detachVerifyBegin(signedData, plain);
        if (map == null) {
            resultListener.handleResult(imsSignAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/detachedVerify"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject object) {
                object = super.decodeFilter(object);
                resultListener.handleResult(imsSignAction.verifyFinal(object));
            }

            @Override
            public void onFailed(String errorMsg) {
                Result result = new Result("IE1042", errorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "detach验签失败:".concat(errorMsg));
            }
        });
    }

    /**
     * 本地raw验签
     */
    public boolean rawVerifyLocal(String signedValue, byte[] plain, String cert) {
        // cert is a certificate string, such as the one verifySignature loads through
        // getCertString.
        return imsSignAction.rawVerifyLocal(signedValue, plain, cert);
    }

    /**
     * 在线raw验签
     */
    public void rawVerifyOnLine(String signedValue, String plain, String cert, final Result.ResultListener resultListener) {
        // The request is built from the signature, the plain text and the certificate together.
        Map<String, String> map = imsSignAction.rawVerifyBegin(signedValue, plain, cert);
        if (map == null) {
            resultListener.handleResult(imsSignAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/rawVerify"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject object) {
                object = super.decodeFilter(object);
                resultListener.handleResult(imsSignAction.verifyFinal(object));
            }

            @Override
            public void onFailed(String errorMsg) {
                Result result = new Result("IE1042", errorMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "raw验签失败:".concat(errorMsg));
            }
        });
    }

    /**
     * 签名，自动判断是否需要协同签名
     * @param signAlgo 签名算法
     */
    public void sign(final String userName, final String PIN, final byte[] plain, final int signAlgo, final Result.ResultListener resultListener) {
        // Input checks come first: a missing user name, PIN or plain data gives IE1013, and a user
        // without a certificate gives IE1005, both before any PIN check.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plain == null || plain.length <= 0) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        if (!imsCertAction.certExist(userName)) {
            resultListener.handleResult(new Result("IE1005"));
            return;
        }
        // A new CertManager is created on each call from the SDK-wide context; signing goes ahead
        // only when the PIN check reports "000000", otherwise its result is forwarded.
        CertManager certManager = new CertManager(IMSSdk.mContext);
        certManager.verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    doSign(userName, PIN, plain, signAlgo, resultListener);
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 摘要签名，自动判断是否需要协同签名
     * @param signAlgo 签名算法
     */
    public void signHash(final String userName, final String PIN, final byte[] plain, final int signAlgo, final String origSignAlgo, final Result.ResultListener resultListener) {
        // The PIN check is the only step before doHashSign; origSignAlgo is passed through to the
        // hash signer.
        CertManager certManager = new CertManager(IMSSdk.mContext);
        certManager.verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    doHashSign(userName, PIN, plain, signAlgo, origSignAlgo, resultListener);
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 签名，自动判断是否需要协同签名，这个方法会阻塞线程要注意。
     */
    public Result signSync(final String userName, final String PIN, final byte[] plain, final int signAlgo) {
        // Locking on IMSSdk.class serializes all signSync calls, and any other code synchronized
        // on that class, for the whole PIN check and network round trip.
        synchronized (IMSSdk.class) {
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plain == null || plain.length <= 0) {
                return new Result("IE1013");
            }
            if (!imsCertAction.certExist(userName)) {
                return new Result("IE1005");
            }
            CertManager certManager = new CertManager(IMSSdk.mContext);
            // verifyPINSync and doSignSync return only when finished, so the calling thread waits
            // through both.
            Result result = certManager.verifyPINSync(userName, PIN);
            if (TextUtils.equals("000000", result.getResultID())) {
                return doSignSync(userName, PIN, plain, signAlgo);
            } else {
                return result;
            }
        }
    }

}
