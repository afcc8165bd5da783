package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import cn.com.brivotia.mobile.android.Constants;
import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证书管理: applies for the user's SM2 certificate at the host, keeps it and its key under the PIN,
 * verifies the PIN (a count of tries, then a lock), asks the host for the certificate's status and
 * reads its fields. Listeners answer on the main thread.
 */
public class CertManager {

    /** Wrong PINs allowed before the PIN locks. */
    public static final int PIN_TRIES = 5;
    /**
     * Kept in the user's store. saveCert and deleteCert clear that store, which resets the count
     * to PIN_TRIES.
     */
    private static final String KEY_TRIES_LEFT = "pinTriesLeft";
    /**
     * A fixed message: signing it with the decrypted key and verifying it with the certificate's
     * key proves the PIN.
     */
    private static final byte[] PIN_PROBE = "IMS PIN check".getBytes();

    private final IMSCertAction imsCertAction;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CertManager(Context context) {
        imsCertAction = new IMSCertAction(context);
    }

    public boolean isCertExist(String userName) {
        return imsCertAction.certExist(userName);
    }

    /** The certificate as Base64 DER, or null. */
    public String getCert(String userName) {
        return TextUtils.isEmpty(userName) ? null : imsCertAction.getCertString(userName);
    }

    private static Certificate parse(String cert) {
        return Certificate.getInstance(Base64.decode(cert, Base64.NO_WRAP));
    }

    private static String commonName(X500Name name) {
        // Only the first CN counts; "" when the name has none.
        return name.getRDNs(BCStyle.CN).length == 0 ? "" : IETFUtils.valueToString(name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
    }

    /**
     * A field of the user's certificate, "" without one: 0 subject DN, 1 subject CN, 2 issuer DN,
     * 3 issuer CN, 4 serial number (hex), 5 not before, 6 not after (yyyyMMddHHmmss), 7 days left,
     * 8 signature algorithm OID, 9 public key (Base64).
     */
    public String getCertField(String userName, int index) {
        String cert = getCert(userName);
        if (TextUtils.isEmpty(cert)) {
            return "";
        }
        // A stored certificate that fails to parse throws here; nothing catches it.
        Certificate certificate = parse(cert);
        // Formats in the device's time zone. A new instance is made per call, as SimpleDateFormat
        // is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        switch (index) {
            case 0: return certificate.getSubject().toString();
            case 1: return commonName(certificate.getSubject());
            case 2: return certificate.getIssuer().toString();
            case 3: return commonName(certificate.getIssuer());
            // Lowercase hex without leading zeros, e.g. 255 gives "ff"; getStatusOnLine sends this
            // as certsn.
            case 4: return certificate.getSerialNumber().getValue().toString(16);
            case 5: return format.format(certificate.getStartDate().getDate());
            case 6: return format.format(certificate.getEndDate().getDate());
            // Integer division truncates toward zero: 1.9 days left gives "1", and half a day past
            // expiry still gives "0".
            case 7: return String.valueOf((certificate.getEndDate().getDate().getTime() - System.currentTimeMillis()) / 86400000L);
            case 8: return certificate.getSignatureAlgorithm().getAlgorithm().getId();
            case 9: return Base64.encodeToString(publicKey(certificate), Base64.NO_WRAP);
            default: return "";
        }
    }

    private static byte[] publicKey(Certificate certificate) {
        return certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
    }

    private void answer(final Result.ResultListener listener, final Result result) {
        // Posted to the main thread even when called there, so the listener runs after this method
        // returns.
        mainHandler.post(() -> listener.handleResult(result));
    }

    /**
     * Checks the PIN against the key stored under it: "000000"; IE1010 with the tries left; IE1045
     * once locked; IE1005 without a certificate; IE1013 for an empty argument.
     */
    public Result verifyPINSync(String userName, String pin) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pin)) {
            return new Result(Constants.LOCAL_ERROR_CODE_IE1013);
        }
        if (!isCertExist(userName)) {
            return new Result(Constants.LOCAL_ERROR_CODE_IE1005);
        }
        SharedPreferences sp = imsCertAction.getUserSP(userName);
        // No stored count means all PIN_TRIES are left.
        int triesLeft = sp.getInt(KEY_TRIES_LEFT, PIN_TRIES);
        // The lock is checked before the PIN, so even the right PIN fails once locked; only
        // clearing the store (saveCert, deleteCert) lifts it.
        if (triesLeft <= 0) {
            return new Result(Constants.LOCAL_ERROR_CODE_IE1045, "PIN码已锁定");
        }
        byte[] priKey = imsCertAction.getPrivateKey(userName, pin);
        byte[] pubKey = publicKey(parse(getCert(userName)));
        SM2 sm2 = new SM2();
        // A wrong PIN may decrypt to a wrong key rather than null, so the key is tested by a
        // sign-and-verify round trip against the certificate. 32 bytes is the SM2 private key
        // length.
        if (priKey != null && priKey.length == 32
                && sm2.verify(PIN_PROBE, pubKey, Base64.decode(sm2.sign(PIN_PROBE, priKey, pubKey), Base64.NO_WRAP))) {
            // A right PIN restores the full count.
            sp.edit().putInt(KEY_TRIES_LEFT, PIN_TRIES).commit();
            return new Result(Constants.LOCAL_ERROR_CODE_000000);
        }
        // Counts down: with 5 left, a wrong PIN answers IE1010 "4"; with 1 left, it stores 0 and
        // answers IE1045.
        sp.edit().putInt(KEY_TRIES_LEFT, --triesLeft).commit();
        return triesLeft == 0 ? new Result(Constants.LOCAL_ERROR_CODE_IE1045, "PIN码已锁定")
                : new Result(Constants.LOCAL_ERROR_CODE_IE1010, String.valueOf(triesLeft));
    }

    public void verifyPIN(String userName, String pin, Result.ResultListener listener) {
        answer(listener, verifyPINSync(userName, pin));
    }

    /**
     * The host's status of the user's certificate: "000000" with {"isexpired": bool, "certstate":
     * "1|3|4|6"}, the host's code (RS0003: no certificate) or IE1023 when the host can't be reached.
     */
    public void getStatusOnLine(String userName, final Result.ResultListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        // "" when the user has no certificate on the device.
        params.put("certsn", getCertField(userName, 4));
        params.put("imei", Util.extractUDID(IMSSdk.mContext));
        // Needs initialization: the network layer and mContext are null before it.
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/cert/status", params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject object) {
                object = super.decodeFilter(object);
                Result result = imsCertAction.checkResponseData(object);
                if (Constants.LOCAL_ERROR_CODE_000000.equals(result.getResultID())) {
                    JSONObject status = new JSONObject();
                    try {
                        // Only these two fields go into the description, as JSON text.
                        status.put("isexpired", object.optBoolean("isexpired"));
                        status.put("certstate", object.optString("certstate"));
                    } catch (JSONException ignored) {
                        // plain values
                    }
                    result = new Result(result.getResultID(), status.toString());
                }
                listener.handleResult(result);
            }

            @Override
            public void onFailed(String errorMsg) {
                listener.handleResult(new Result(Constants.LOCAL_ERROR_CODE_IE1023, errorMsg));
            }
        });
    }

    /** A PKCS#10 request for CN=userName, signed with the new key (SM3withSM2). */
    private static String p10(String userName, byte[] priKey, byte[] pubKey) throws Exception {
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, userName).build();
        // The raw public key bits, wrapped with id-ecPublicKey and the sm2p256v1 curve.
        SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1), pubKey);
        CertificationRequestInfo info = new CertificationRequestInfo(subject, keyInfo, new DERSet());
        // The signature covers the encoded info, so the request must carry this same info.
        String signature = new SM2().sign(info.getEncoded(), priKey, pubKey);
        CertificationRequest request = new CertificationRequest(info,
                new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3), new DERBitString(Base64.decode(signature, Base64.NO_WRAP)));
        return Base64.encodeToString(request.getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Applies for a certificate: a new SM2 key pair, a PKCS#10 request sent with the user's auth
     * data (JSON) to the host; the issued certificate and the key, encrypted under the PIN, replace
     * the user's earlier ones. Answers "000000" with the certificate (Base64 DER).
     */
    public void requestCertWithAuth(final String userName, final String pin, String authExt, final Result.ResultListener listener) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pin)) {
            answer(listener, new Result(Constants.LOCAL_ERROR_CODE_IE1013));
            return;
        }
        // Index 0 holds the private key and index 1 the public key.
        SparseArray<byte[]> keyPair = new SM2().genKeyPair(null);
        final byte[] priKey = keyPair.get(0);
        final byte[] pubKey = keyPair.get(1);
        Map<String, String> params = new HashMap<>();
        try {
            params.put("p10", p10(userName, priKey, pubKey));
        } catch (Exception e) {
            // A request that fails to build is answered IE1013.
            answer(listener, new Result(Constants.LOCAL_ERROR_CODE_IE1013, e));
            return;
        }
        params.put("username", userName);
        // A null authExt goes out as "".
        params.put("authinfo", authExt == null ? "" : authExt);
        params.put("imei", Util.extractUDID(IMSSdk.mContext));
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/cert/apply", params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject object) {
                object = super.decodeFilter(object);
                Result result = imsCertAction.checkResponseData(object);
                if (Constants.LOCAL_ERROR_CODE_000000.equals(result.getResultID())) {
                    String cert = object.optString("cert");
                    try {
                        // The issued certificate must carry the new public key, else nothing is
                        // stored. A missing or malformed cert also ends as IE1008.
                        boolean ours = Arrays.equals(pubKey, publicKey(parse(cert)));
                        // saveCert clears the user's store, replacing the earlier certificate, key
                        // and PIN try count. A failed write is also answered IE1008.
                        result = ours && imsCertAction.saveCert(userName, pin, cert, priKey)
                                ? new Result(result.getResultID(), cert)
                                : new Result(Constants.LOCAL_ERROR_CODE_IE1008, "证书与密钥不匹配");
                    } catch (RuntimeException e) {
                        result = new Result(Constants.LOCAL_ERROR_CODE_IE1008, e);
                    }
                }
                listener.handleResult(result);
            }

            @Override
            public void onFailed(String errorMsg) {
                listener.handleResult(new Result(Constants.LOCAL_ERROR_CODE_IE1009, errorMsg));
            }
        });
    }

    /** Deletes the user's certificate and key from the device; true when done. */
    public boolean deleteCert(String userName) {
        // This also clears the PIN try count.
        return !TextUtils.isEmpty(userName) && imsCertAction.deleteCert(userName);
    }
}
