package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.json.JSONObject;

/**
 * 签名: signs with the key of the user's certificate (SM3withSM2, see algorithm.SM2). signAlgo 0
 * gives the raw signature (Base64), 1 an attached and any other value a detached PKCS#7 SignedData
 * (Base64 DER) that holds the certificate and the signature of the content. Verifies them locally
 * and builds the host's verification requests. In collaborative mode the signature is made by
 * Jointer's native library together with the host.
 */
public class IMSSignAction extends IMSAction {

    private final IMSCertAction imsCertAction;

    public IMSSignAction(Context context) {
        super(context);
        imsCertAction = new IMSCertAction(context);
    }

    private static Certificate certificate(String cert) {
        // Malformed Base64 throws IllegalArgumentException, a RuntimeException that the callers
        // catch.
        return Certificate.getInstance(Base64.decode(cert, Base64.NO_WRAP));
    }

    private static byte[] publicKey(Certificate certificate) {
        // The key's raw bits, without the algorithm identifier around them.
        return certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
    }

    /** The signature in Base64, or null (the reason in IMSError). */
    public String sign(String userName, String PIN, byte[] plain, int signAlgo) {
        // The digest identifier only appears in the PKCS#7 forms; the raw form ignores it.
        return sign(userName, PIN, plain, signAlgo, new AlgorithmIdentifier(GMObjectIdentifiers.sm3));
    }

    /**
     * Signs a hash that the caller made with origSignAlgo (e.g. "SM3", "SHA256"): the hash bytes are
     * the signed message, and a PKCS#7 names origSignAlgo as its digest algorithm.
     */
    public String signHash(String userName, String PIN, byte[] hash, int signAlgo, String origSignAlgo) {
        try {
            // A failing lookup ends in the catch as IE1007.
            return sign(userName, PIN, hash, signAlgo, new DefaultDigestAlgorithmIdentifierFinder().find(origSignAlgo));
        } catch (RuntimeException e) {
            setLatestResult(new Result("IE1007", e));
            return null;
        }
    }

    private String sign(String userName, String PIN, byte[] plain, int signAlgo, AlgorithmIdentifier digestAlgorithm) {
        String cert = imsCertAction.getCertString(userName);
        byte[] priKey = imsCertAction.getPrivateKey(userName, PIN);
        // getPrivateKey gives null when no key is stored or decryption yields nothing; this is
        // answered IE1005, like a missing certificate.
        if (cert == null || priKey == null) {
            setLatestResult(new Result(Constants.LOCAL_ERROR_CODE_IE1005));
            return null;
        }
        try {
            Certificate certificate = certificate(cert);
            // The signature comes back as Base64; the PKCS#7 forms decode it again.
            String signature = new SM2().sign(plain, priKey, publicKey(certificate));
            // 0 gives the raw form, 1 attached, and every other value detached.
            if (signAlgo == 0) {
                return signature;
            }
            // No signed attributes, so the signature is over the content bytes themselves, which
            // is how pkcs7VerifyLocal checks it.
            SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(certificate.getIssuer(),
                    certificate.getSerialNumber().getValue())), digestAlgorithm, (ASN1Set) null,
                    new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign), new DEROctetString(Base64.decode(signature, Base64.NO_WRAP)), null);
            // Attached holds plain as an OCTET STRING; detached leaves eContent absent, and the
            // caller keeps plain.
            ContentInfo content = new ContentInfo(CMSObjectIdentifiers.data, signAlgo == 1 ? new DEROctetString(plain) : null);
            SignedData signedData = new SignedData(new DERSet(digestAlgorithm), content, new DERSet(certificate), null, new DERSet(signerInfo));
            // DER encoding sorts the SET members and gives one fixed byte form.
            byte[] der = new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
            return Base64.encodeToString(der, Base64.NO_WRAP);
        } catch (IOException | RuntimeException e) {
            setLatestResult(new Result("IE1007", e));
            return null;
        }
    }

    /** Checks a PKCS#7 signature against the certificate inside it; plain null takes the attached content. */
    private static boolean pkcs7VerifyLocal(String signedData, byte[] plain) {
        try {
            SignedData signed = SignedData.getInstance(ContentInfo.getInstance(Base64.decode(signedData, Base64.NO_WRAP)).getContent());
            // Without plain, a detached signature has no content; the parse then throws and the
            // result is false.
            byte[] content = plain != null ? plain : ASN1OctetString.getInstance(signed.getEncapContentInfo().getContent()).getOctets();
            // Only the first certificate and the first signer are read.
            Certificate certificate = Certificate.getInstance(signed.getCertificates().getObjectAt(0));
            SignerInfo signerInfo = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
            // The SignerInfo's digest algorithm is not read. SM2 verifies the content directly,
            // which for signHash is the hash bytes.
            return new SM2().verify(content, publicKey(certificate), signerInfo.getEncryptedDigest().getOctets());
        } catch (RuntimeException e) {
            // Any parse failure counts as a bad signature, never an exception.
            return false;
        }
    }

    public boolean attachVerifyLocal(String signedData) {
        return !TextUtils.isEmpty(signedData) && pkcs7VerifyLocal(signedData, null);
    }

    public boolean detachVerifyLocal(String signedData, byte[] plain) {
        return !TextUtils.isEmpty(signedData) && plain != null && pkcs7VerifyLocal(signedData, plain);
    }

    public boolean rawVerifyLocal(String signedValue, byte[] plain, String cert) {
        try {
            // A null or malformed signature or certificate ends in false.
            return new SM2().verify(plain, publicKey(certificate(cert)), Base64.decode(signedValue, Base64.NO_WRAP));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Map<String, String> verifyParams(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        // Arguments come in key, value pairs; an odd count throws. The first empty value makes the
        // whole request IE1013, returning null.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (TextUtils.isEmpty(keysAndValues[i + 1])) {
                setLatestResult(new Result(Constants.LOCAL_ERROR_CODE_IE1013));
                return null;
            }
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    public Map<String, String> attachVerifyBegin(String signedData) {
        return verifyParams("signdata", signedData);
    }

    /** plain is sent as text; the host checks its UTF-8 bytes. */
    public Map<String, String> detachVerifyBegin(String signedData, String plain) {
        return verifyParams("signdata", signedData, "plain", plain);
    }

    public Map<String, String> rawVerifyBegin(String signedValue, String plain, String cert) {
        return verifyParams("signvalue", signedValue, "plain", plain, "cert", cert);
    }

    public Result verifyFinal(JSONObject responseData) {
        return commonFinal(responseData);
    }

    /**
     * The first step of a collaborative signature: Jointer's native library starts it on a new
     * key handle, and its init data goes to the host (/user/getSignedValNew).
     */
    public Map<String, String> collaborateSignBegin(String userName, byte[] data, boolean isHash, Jointer jointer) {
        jointer.setUser(userName);
        // The handle must be released with deleteHomoKeyNative: here on a failed init, and in
        // collaborateSignFinal after signing.
        long keyHandle = jointer.createHomoKeyNative(0);
        byte[][] initData = isHash ? jointer.signHashInitNative(keyHandle, data) : jointer.signPlainInitNative(keyHandle, data, "1234567812345678");
        if (initData == null || initData.length == 0) {
            jointer.deleteHomoKeyNative(keyHandle);
            setLatestResult(new Result("IE1007"));
            return null;
        }
        // collaborateSignFinal reads these back by the same keys. A second Begin on the same
        // Jointer before Final replaces them.
        jointer.writeCacheData("keyHandle", keyHandle);
        jointer.writeCacheData("isHash", isHash);
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        // Only the first element of the init data goes to the host.
        params.put("initdata", Base64.encodeToString(initData[0], Base64.NO_WRAP));
        params.put("imei", Util.extractUDID(IMSSdk.mContext));
        return params;
    }

    /** The last step: the host's part (its "data") and the user's key share make the signature. */
    public Result collaborateSignFinal(String userName, String PIN, byte[] data, int signAlgo, JSONObject responseData, Jointer jointer) {
        Result result = checkResponseData(responseData);
        // On a host error the result returns before anything is read from the cache.
        if (!TextUtils.equals(Constants.LOCAL_ERROR_CODE_000000, result.getResultID())) {
            return result;
        }
        // Unboxing throws NullPointerException if collaborateSignBegin stored no handle.
        long keyHandle = jointer.<Long>readCacheData("keyHandle");
        String signature = jointer.signFinalNative(userName, PIN, keyHandle, String.valueOf(signAlgo), data,
                responseData.optString("data"), jointer.<Boolean>readCacheData("isHash"));
        jointer.deleteHomoKeyNative(keyHandle);
        // An empty native result is reported as IE1007; success carries the signature as its
        // description.
        return TextUtils.isEmpty(signature) ? new Result("IE1007") : new Result(Constants.LOCAL_ERROR_CODE_000000, signature);
    }
}
