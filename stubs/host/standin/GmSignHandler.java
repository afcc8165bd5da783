// Stand-in for the GM SDK server's signing, QR-login and PC-login services, under /ims/ and answered
// through GmCaHandler (which checks the app and wraps the answers). It verifies raw SM2 signatures
// and attached/detached PKCS#7 SignedData against the certificates its CA issued; issues login QR
// codes ("qrlogin|<challenge>", for the PC's page) and logs a user in for a challenge answered by a
// signature of it or by the OTP of the device's seed; and keeps the PC-login store: registered
// devices (the OTP seed is sent SM2-encrypted to the device's sm2pubkey), bind codes shown on PCs,
// bound PCs with their passwords (delivered SM2-encrypted to the sm2pubkey sent), login logs.
// Users, QR lifetime and OTP settings: stubs/data/gm/oslogin.json. Formats as in
// stubs/host/natives/ShadowSM2; the OTP as TokenManager's ("GUOMI").
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the services that GmCaHandler dispatches (services() goes into its SERVICES), plus
 * public methods that play the PC's side. A signature counts only when GmCaHandler.issued accepts
 * the signer's certificate, and a verified answer carries that certificate's CN as user. A QR
 * challenge is removed on its first use whether or not the signature passes. The login is recorded
 * only when the signer equals username. OTPs are accepted for the current time step and the one on
 * either side. Bind, the PC list, login logs, passwords and the push id all need the imei of the
 * device last registered for the user. Registering again replaces the device and its seed, and
 * when a device already exists it needs its imei as imei or oldimei. Bind codes are single-use and
 * tied to one PC imei. All state is held in static maps.
 */
public final class GmSignHandler {

    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Issued QR challenges and when they expire. */
    private static final Map<String, Long> CHALLENGES = new ConcurrentHashMap<>();
    /** The user logged in through each answered challenge. */
    private static final Map<String, String> QR_LOGINS = new ConcurrentHashMap<>();
    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    /** Bind codes shown on PCs, each for the PC's imei. */
    private static final Map<String, String> BIND_CODES = new ConcurrentHashMap<>();
    /** Each user's bound PCs by their imei. */
    private static final Map<String, Map<String, Pc>> PCS = new ConcurrentHashMap<>();

    private static final class Device {
        final String imei;
        volatile String pushId;
        volatile byte[] seed;

        Device(String imei, String pushId) {
            this.imei = imei;
            this.pushId = pushId;
        }
    }

    private static final class Pc {
        final String name;
        final String imei;
        final String password = digits(12);
        final List<JSONObject> log = new CopyOnWriteArrayList<>();

        Pc(String name, String imei) {
            this.name = name;
            this.imei = imei;
        }
    }

    private GmSignHandler() {
    }

    /** The services, by their path under /ims/. */
    static Map<String, GmCaHandler.Service> services() {
        Map<String, GmCaHandler.Service> services = new LinkedHashMap<>();
        services.put("sign/rawVerify", form -> verify(certificate(form.get("cert")), utf8(form.get("plain")), decode(form.get("signvalue"))));
        services.put("sign/attachedVerify", form -> verify(signedData(form.get("signdata")), null));
        services.put("sign/detachedVerify", form -> verify(signedData(form.get("signdata")), utf8(form.get("plain"))));
        services.put("qrcode/loginByQRCode", GmSignHandler::qrLogin);
        services.put("os/deviceRegiste", GmSignHandler::register);
        services.put("os/bind", GmSignHandler::bind);
        services.put("os/getPCList", GmSignHandler::pcList);
        services.put("os/getLoginLog", GmSignHandler::loginLog);
        services.put("os/getPasswd", GmSignHandler::password);
        services.put("os/getPushID", GmSignHandler::pushId);
        return services;
    }

    private static JSONObject config() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(BackendServer.dataFile("gm/oslogin.json").toPath()), StandardCharsets.UTF_8));
    }

    private static String digits(int count) {
        StringBuilder digits = new StringBuilder();
        while (digits.length() < count) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }

    private static byte[] utf8(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] decode(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    private static Certificate certificate(String base64) {
        return Certificate.getInstance(decode(base64));
    }

    static SignedData signedData(String base64) {
        return SignedData.getInstance(ContentInfo.getInstance(decode(base64)).getContent());
    }

    private static ECPublicKeyParameters publicKey(byte[] point) {
        return new ECPublicKeyParameters(CURVE.getCurve().decodePoint(point), DOMAIN);
    }

    /** "000000" with the signer's name ("user") when the CA's current certificate signed the data. */
    private static JSONObject verify(Certificate cert, byte[] data, byte[] signature) throws JSONException, IOException {
        if (!GmCaHandler.issued(cert)) {
            return GmCaHandler.answer("RS0012", "证书非本CA签发或已失效");
        }
        if (data == null || !GmCaHandler.verify(publicKey(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()), data, signature)) {
            return GmCaHandler.answer("RS0011", "验签失败");
        }
        return GmCaHandler.answer("000000", "").put("user", GmCaHandler.commonName(cert.getSubject()));
    }

    /** A PKCS#7 signature of plain, or of its attached content when plain is null. */
    static JSONObject verify(SignedData signed, byte[] plain) throws JSONException, IOException {
        ASN1Encodable content = signed.getEncapContentInfo().getContent();
        byte[] data = plain != null ? plain : content == null ? null : ASN1OctetString.getInstance(content).getOctets();
        SignerInfo signer = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
        return verify(Certificate.getInstance(signed.getCertificates().getObjectAt(0)), data, signer.getEncryptedDigest().getOctets());
    }

    /** The PC's page: a new login QR code. */
    public static String issueQRCode() throws IOException, JSONException {
        String challenge = new BigInteger(128, RANDOM).toString(16);
        CHALLENGES.put(challenge, System.currentTimeMillis() + config().getInt("qrSeconds") * 1000L);
        return "qrlogin|" + challenge;
    }

    /** The PC's page: the user that its QR code logged in, or null. */
    public static String qrLoginUser(String qrCode) {
        return QR_LOGINS.get(qrCode.substring(qrCode.indexOf('|') + 1));
    }

    private static JSONObject qrLogin(Map<String, String> form) throws JSONException, IOException {
        String user = String.valueOf(form.get("username"));
        String challenge = String.valueOf(form.get("challenge"));
        Long expires = CHALLENGES.remove(challenge);
        if (expires == null || expires < System.currentTimeMillis()) {
            return GmCaHandler.answer("RS0021", "二维码无效或已过期");
        }
        byte[] plain = utf8(challenge);
        String signValue = String.valueOf(form.get("signvalue"));
        JSONObject answer;
        switch (form.get("signalgo")) {
            case "0":
                answer = otpValid(user, form.get("imei"), challenge, signValue)
                        ? GmCaHandler.answer("000000", "").put("user", user) : GmCaHandler.answer("RS0022", "动态口令错误");
                break;
            case "1":
                answer = verify(certificate(form.get("cert")), plain, decode(signValue));
                break;
            case "2":
                SignedData signed = signedData(signValue);
                ASN1Encodable content = signed.getEncapContentInfo().getContent();
                boolean same = content != null && Arrays.equals(plain, ASN1OctetString.getInstance(content).getOctets());
                answer = same ? verify(signed, plain) : GmCaHandler.answer("RS0011", "验签失败");
                break;
            default:
                answer = verify(signedData(signValue), plain);
        }
        if ("000000".equals(answer.getString("resultcode")) && !user.equals(answer.getString("user"))) {
            answer = GmCaHandler.answer("RS0023", "签名者与用户不符");
        }
        if ("000000".equals(answer.getString("resultcode"))) {
            QR_LOGINS.put(challenge, user);
        }
        return answer;
    }

    /** TokenManager's "GUOMI" OTP for the time step: SM3(seed || step || challenge), words summed. */
    private static String otp(byte[] seed, long step, String challenge, int digits) {
        byte[] challengeBytes = utf8(challenge);
        byte[] input = ByteBuffer.allocate(seed.length + 8 + challengeBytes.length).put(seed).putLong(step).put(challengeBytes).array();
        SM3Digest sm3 = new SM3Digest();
        sm3.update(input, 0, input.length);
        ByteBuffer digest = ByteBuffer.allocate(32);
        sm3.doFinal(digest.array(), 0);
        long sum = 0;
        while (digest.hasRemaining()) {
            sum += digest.getInt() & 0xffffffffL;
        }
        return String.format("%0" + digits + "d", (sum & 0xffffffffL) % (long) Math.pow(10, digits));
    }

    /** The OTP of the user's device, in the current time step or one beside it. */
    private static boolean otpValid(String user, String imei, String challenge, String otp) throws JSONException, IOException {
        Device device = DEVICES.get(user);
        if (device == null || device.seed == null || !device.imei.equals(imei)) {
            return false;
        }
        JSONObject config = config();
        long step = System.currentTimeMillis() / 1000 / config.getInt("otpPeriod");
        for (long s = step - 1; s <= step + 1; s++) {
            if (otp(device.seed, s, challenge, config.getInt("otpDigits")).equals(otp)) {
                return true;
            }
        }
        return false;
    }

    private static String encrypt(byte[] data, String publicKey) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(publicKey(decode(publicKey)), RANDOM));
        return Base64.getEncoder().encodeToString(engine.processBlock(data, 0, data.length));
    }

    private static JSONObject register(Map<String, String> form) throws JSONException, IOException {
        String user = form.get("username");
        JSONObject known = config().getJSONObject("users").optJSONObject(String.valueOf(user));
        if (known == null) {
            return GmCaHandler.answer("RS0031", "用户不存在");
        }
        Device old = DEVICES.get(user);
        if (old != null && !old.imei.equals(form.get("imei")) && !old.imei.equals(form.get("oldimei"))) {
            return GmCaHandler.answer("RS0032", "原设备标识不符");
        }
        Device device = new Device(form.get("imei"), form.get("pushid"));
        JSONObject answer = GmCaHandler.answer("000000", "").put("mobile", known.getString("mobile")).put("realname", known.getString("realname"));
        if (form.get("sm2pubkey") != null) {
            device.seed = new byte[32];
            RANDOM.nextBytes(device.seed);
            try {
                answer.put("seed", encrypt(device.seed, form.get("sm2pubkey")));
            } catch (Exception e) {
                return GmCaHandler.answer("RS0036", "公钥无效");
            }
        }
        DEVICES.put(user, device);
        return answer;
    }

    /** The user's registered device when the request comes from it, else null. */
    private static Device device(Map<String, String> form) {
        Device device = DEVICES.get(String.valueOf(form.get("username")));
        return device != null && device.imei.equals(form.get("imei")) ? device : null;
    }

    private static JSONObject notRegistered() throws JSONException {
        return GmCaHandler.answer("RS0033", "设备未注册");
    }

    /** The PC's client: a bind code to show for the PC with that imei. */
    public static String issueBindCode(String pcImei) {
        String code = digits(8);
        BIND_CODES.put(code, pcImei);
        return code;
    }

    private static JSONObject bind(Map<String, String> form) throws JSONException {
        if (device(form) == null) {
            return notRegistered();
        }
        String pcImei = form.get("pcimei");
        if (pcImei == null || !BIND_CODES.remove(String.valueOf(form.get("bindcode")), pcImei)) {
            return GmCaHandler.answer("RS0034", "绑定码无效");
        }
        PCS.computeIfAbsent(form.get("username"), u -> new ConcurrentHashMap<>()).put(pcImei, new Pc(form.get("pcname"), pcImei));
        return GmCaHandler.answer("000000", "");
    }

    private static Map<String, Pc> pcs(Map<String, String> form) {
        return PCS.getOrDefault(String.valueOf(form.get("username")), new ConcurrentHashMap<>());
    }

    private static JSONObject pcList(Map<String, String> form) throws JSONException {
        if (device(form) == null) {
            return notRegistered();
        }
        JSONArray list = new JSONArray();
        for (Pc pc : pcs(form).values()) {
            list.put(new JSONObject().put("pcname", pc.name).put("pcimei", pc.imei));
        }
        return GmCaHandler.answer("000000", "").put("pcList", list);
    }

    private static JSONObject loginLog(Map<String, String> form) throws JSONException {
        if (device(form) == null) {
            return notRegistered();
        }
        JSONArray list = new JSONArray();
        for (Pc pc : pcs(form).values()) {
            if (form.get("pcimei") == null || pc.imei.equals(form.get("pcimei"))) {
                pc.log.forEach(list::put);
            }
        }
        return GmCaHandler.answer("000000", "").put("logList", list);
    }

    /** The PC's password, and a one-time one, each SM2-encrypted to the sm2pubkey sent; logged as a login. */
    private static JSONObject password(Map<String, String> form) throws JSONException {
        if (device(form) == null) {
            return notRegistered();
        }
        Pc pc = pcs(form).get(String.valueOf(form.get("pcId")));
        if (pc == null) {
            return GmCaHandler.answer("RS0035", "电脑未绑定");
        }
        JSONObject answer = GmCaHandler.answer("000000", "");
        try {
            answer.put("mdata", encrypt(utf8(pc.password), form.get("sm2pubkey"))).put("mdata2", encrypt(utf8(digits(6)), form.get("sm2pubkey")));
        } catch (Exception e) {
            return GmCaHandler.answer("RS0036", "公钥无效");
        }
        pc.log.add(new JSONObject().put("pcname", pc.name).put("pcimei", pc.imei).put("time", System.currentTimeMillis()));
        return answer;
    }

    /** The password that the stand-in holds for a user's bound PC, or null. */
    public static String passwordOf(String user, String pcImei) {
        Pc pc = PCS.getOrDefault(user, new ConcurrentHashMap<>()).get(pcImei);
        return pc == null ? null : pc.password;
    }

    private static JSONObject pushId(Map<String, String> form) throws JSONException {
        Device device = device(form);
        if (device == null) {
            return notRegistered();
        }
        if (form.get("pushid") != null) {
            device.pushId = form.get("pushid");
        }
        return GmCaHandler.answer("000000", "").put("pushId", device.pushId);
    }
}
