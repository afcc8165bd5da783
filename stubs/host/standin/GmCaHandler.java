// Stand-in for the GM certificate SDK's server (under /ims/): it authenticates apps, issues SM2
// certificates from its own CA for PKCS#10 requests, answers their status, and records the gm
// plugin's error-log reports (/system/common/errorLogRecord.json). Apps, the CA's name and the
// validity come from stubs/data/gm/ca.json; the CA key is made at start; issued certificates are kept
// in memory. Byte formats as in stubs/host/natives/ShadowSM2 (65-byte points, DER SM3withSM2
// signatures). Answers are JSON with "resultcode" ("000000" or an RS code and "resultmsg"); for an
// app whose checktype is 3 every answer but the authentication's is sent as
// {"data": Base64(answer), "mac": Base64(HMAC-SM3(app secret, data))}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues and checks SM2 certificates and answers JSON requests under /ims/, routing each by the
 * path after the prefix. Each request's form is read and gm/ca.json is reloaded. An unknown appid
 * gets RS0001 before the path is looked at. app/auth (an HMAC-SM3 of appid, imei and timestamp)
 * and 404s are sent as they are. Every other answer, including those of services that other
 * handlers put in SERVICES, is wrapped as data and mac when the app's checktype is 3. cert/apply
 * needs the request's CN to equal username, a valid request signature, and authinfo naming the
 * user by mobile, lognumber or fundacco. Each new certificate replaces the user's entry in ISSUED,
 * so issued() rejects the older ones. The CA key is made once per class load, and JSON or runtime
 * errors give a 500 with RS9999.
 */
public final class GmCaHandler implements HttpHandler {

    private static final String PREFIX = "/ims/";
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AsymmetricCipherKeyPair CA_KEY = caKey();
    /** The latest certificate issued to each user. */
    private static final Map<String, Issued> ISSUED = new ConcurrentHashMap<>();
    private static final List<String> ERROR_LOGS = new CopyOnWriteArrayList<>();
    /** Services of other handlers under /ims/, by path (e.g. "sign/rawVerify"); BackendServer adds them. */
    static final Map<String, Service> SERVICES = new ConcurrentHashMap<>();

    /** A service under /ims/: its answer to the request's form. */
    interface Service {
        JSONObject answer(Map<String, String> form) throws JSONException, IOException;
    }

    private static final class Issued {
        final BigInteger serial;
        volatile Date notAfter;
        volatile String state = "3";

        Issued(BigInteger serial, Date notAfter) {
            this.serial = serial;
            this.notAfter = notAfter;
        }
    }

    private GmCaHandler() {
    }

    /** The stand-in's routes: the SDK's server and the error-log endpoint. */
    static Map<String, HttpHandler> routes() {
        Map<String, HttpHandler> routes = new LinkedHashMap<>();
        routes.put(PREFIX, new GmCaHandler());
        routes.put("/system/common/errorLogRecord.json", GmCaHandler::recordErrorLog);
        return routes;
    }

    private static AsymmetricCipherKeyPair caKey() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        return generator.generateKeyPair();
    }

    /** The CA's administration: sets the state ("1", "3", "4" frozen, "6") of a user's certificate. */
    public static void setCertState(String userName, String state) {
        ISSUED.get(userName).state = state;
    }

    /** The CA's administration: lets a user's certificate count as expired. */
    public static void expire(String userName) {
        ISSUED.get(userName).notAfter = new Date(System.currentTimeMillis() - 1000);
    }

    /** The error-log reports recorded so far, each as its query string decoded. */
    public static List<String> errorLogs() {
        return ERROR_LOGS;
    }

    private static void recordErrorLog(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        ERROR_LOGS.add(URLDecoder.decode(query == null ? "" : query, "UTF-8"));
        send(exchange, 200, "{\"resultcode\":\"000000\",\"count\":" + ERROR_LOGS.size() + "}");
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String mac(String secret, String data) {
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(secret.getBytes(StandardCharsets.UTF_8)));
        byte[] in = data.getBytes(StandardCharsets.UTF_8);
        hmac.update(in, 0, in.length);
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        return Base64.getEncoder().encodeToString(out);
    }

    static JSONObject answer(String code, String message) throws JSONException {
        return new JSONObject().put("resultcode", code).put("resultmsg", message);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            Map<String, String> form = form(exchange);
            JSONObject config = new JSONObject(new String(Files.readAllBytes(BackendServer.dataFile("gm/ca.json").toPath()), StandardCharsets.UTF_8));
            JSONObject app = config.getJSONObject("apps").optJSONObject(String.valueOf(form.get("appid")));
            JSONObject answer;
            if (app == null) {
                answer = answer("RS0001", "应用未登记");
            } else if (path.equals("app/auth")) {
                send(exchange, 200, auth(app, form).toString());
                return;
            } else if (path.equals("cert/apply")) {
                answer = apply(config, form);
            } else if (path.equals("cert/status")) {
                answer = status(form);
            } else if (SERVICES.containsKey(path)) {
                answer = SERVICES.get(path).answer(form);
            } else {
                send(exchange, 404, answer("RS0404", "no such service: " + path).toString());
                return;
            }
            if (app != null && app.optInt("checktype") == 3) {
                String data = Base64.getEncoder().encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8));
                answer = new JSONObject().put("data", data).put("mac", mac(app.getString("secret"), data));
            }
            send(exchange, 200, answer.toString());
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "{\"resultcode\":\"RS9999\",\"resultmsg\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static JSONObject auth(JSONObject app, Map<String, String> form) throws JSONException {
        String signed = form.get("appid") + form.get("imei") + form.get("timestamp");
        if (!mac(app.getString("secret"), signed).equals(form.get("sign"))) {
            return answer("RS0002", "应用认证失败");
        }
        return answer("000000", "").put("checktype", app.optInt("checktype")).put("collaborative", app.optBoolean("collaborative"));
    }

    static String commonName(X500Name name) {
        return name.getRDNs(BCStyle.CN).length == 0 ? "" : IETFUtils.valueToString(name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
    }

    static boolean verify(ECPublicKeyParameters key, byte[] data, byte[] signature) {
        SM2Signer signer = new SM2Signer();
        signer.init(false, key);
        signer.update(data, 0, data.length);
        return signer.verifySignature(signature);
    }

    /** Whether this CA signed the certificate and it is the latest one issued to its CN. */
    static boolean issued(Certificate certificate) throws IOException {
        Issued issued = ISSUED.get(commonName(certificate.getSubject()));
        return issued != null && issued.serial.equals(certificate.getSerialNumber().getValue())
                && verify((ECPublicKeyParameters) CA_KEY.getPublic(), certificate.getTBSCertificate().getEncoded(ASN1Encoding.DER),
                certificate.getSignature().getBytes());
    }

    /** The CA's own certificate (self-signed, DER), which the two-way GM-TLS gateway trusts for the users' certificates. */
    static byte[] caCertificate() throws IOException, JSONException {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(BackendServer.dataFile("gm/ca.json").toPath()), StandardCharsets.UTF_8));
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setSignature(algorithm);
        tbs.setIssuer(new X500Name(config.getString("issuer")));
        tbs.setSubject(new X500Name(config.getString("issuer")));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 3650 * 86400000L)));
        tbs.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1), ((ECPublicKeyParameters) CA_KEY.getPublic()).getQ().getEncoded(false)));
        tbs.setExtensions(new Extensions(new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded())));
        byte[] tbsBytes = tbs.generateTBSCertificate().getEncoded(ASN1Encoding.DER);
        SM2Signer signer = new SM2Signer();
        signer.init(true, CA_KEY.getPrivate());
        signer.update(tbsBytes, 0, tbsBytes.length);
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbs.generateTBSCertificate());
        cert.add(algorithm);
        try {
            cert.add(new DERBitString(signer.generateSignature()));
        } catch (org.bouncycastle.crypto.CryptoException e) {
            throw new IOException(e);
        }
        return new DERSequence(cert).getEncoded(ASN1Encoding.DER);
    }

    private static JSONObject apply(JSONObject config, Map<String, String> form) throws JSONException, IOException {
        String user = form.get("username");
        CertificationRequest request = CertificationRequest.getInstance(Base64.getDecoder().decode(form.get("p10")));
        CertificationRequestInfo info = request.getCertificationRequestInfo();
        ECPublicKeyParameters key = new ECPublicKeyParameters(
                CURVE.getCurve().decodePoint(info.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()), DOMAIN);
        if (user == null || !user.equals(commonName(info.getSubject()))
                || !verify(key, info.getEncoded(ASN1Encoding.DER), request.getSignature().getBytes())) {
            return answer("RS0004", "证书请求无效");
        }
        JSONObject auth = new JSONObject(form.get("authinfo"));
        if (!user.equals(auth.optString("mobile")) && !user.equals(auth.optString("lognumber")) && !user.equals(auth.optString("fundacco"))) {
            return answer("RS0005", "认证信息与用户不符");
        }
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "CN").addRDN(BCStyle.O, config.getString("organization"));
        if (!auth.optString("custtype").isEmpty()) {
            subject.addRDN(BCStyle.OU, auth.optString("custtype"));
        }
        long now = System.currentTimeMillis();
        Issued issued = new Issued(new BigInteger(63, RANDOM), new Date(now + config.getInt("certDays") * 86400000L));
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(issued.serial));
        tbs.setSignature(algorithm);
        tbs.setIssuer(new X500Name(config.getString("issuer")));
        tbs.setStartDate(new Time(new Date(now - 60000)));
        tbs.setEndDate(new Time(issued.notAfter));
        tbs.setSubject(subject.addRDN(BCStyle.CN, user).build());
        tbs.setSubjectPublicKeyInfo(info.getSubjectPublicKeyInfo());
        // one key for signing and for GM-TLS as the client's sign and enc certificate
        tbs.setExtensions(new Extensions(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
                | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment).getEncoded())));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        SM2Signer signer = new SM2Signer();
        signer.init(true, CA_KEY.getPrivate());
        byte[] tbsBytes = certificate.getEncoded(ASN1Encoding.DER);
        signer.update(tbsBytes, 0, tbsBytes.length);
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(certificate);
        cert.add(algorithm);
        try {
            cert.add(new DERBitString(signer.generateSignature()));
        } catch (Exception e) {
            return answer("RS9999", String.valueOf(e));
        }
        ISSUED.put(user, issued);
        byte[] der = Certificate.getInstance(new DERSequence(cert)).getEncoded(ASN1Encoding.DER);
        return answer("000000", "").put("cert", Base64.getEncoder().encodeToString(der));
    }

    private static JSONObject status(Map<String, String> form) throws JSONException {
        Issued issued = ISSUED.get(String.valueOf(form.get("username")));
        if (issued == null) {
            return answer("RS0003", "证书不存在");
        }
        String serial = form.get("certsn");
        boolean current = serial == null || serial.isEmpty() || issued.serial.toString(16).equals(serial);
        return answer("000000", "").put("isexpired", issued.notAfter.getTime() < System.currentTimeMillis())
                .put("certstate", current ? issued.state : "1");
    }
}
