// Stand-in for the app's GM-TLS gateways (GM_URL_SIMPLE, GM_URL_VERIFY): HTTPS over GM-TLS on
// 127.0.0.1 through openEuler's GM JSSE, with an SM2 CA and the server's sign and enc certificates
// that it makes once and keeps under stubs/data/gmtls (GM_CA_ROOT holds the CA's certificate).
// SIMPLE (one-way) and VERIFY (the client must show a certificate from that CA) serve the backend's
// routes; any other path is answered with what the server saw of the request and its TLS session.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

public final class GmTlsServer {

    /** The port of GM_URL_SIMPLE (server authentication only). */
    public static final int SIMPLE_PORT = 18322;
    /** The port of GM_URL_VERIFY (the client shows a certificate too). */
    public static final int VERIFY_PORT = 18323;

    private static final char[] PASSWORD = "standin".toCharArray();
    private static final Provider BC = new BouncyCastleProvider();
    private static KeyStore ca;

    private GmTlsServer() {
    }

    /** Starts the backend stand-in, then runs the main class named first (e.g. cn.com.prironex.Tester) with the other arguments. */
    public static void main(String[] args) throws Exception {
        BackendServer.start();
        try {
            Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) java.util.Arrays.copyOfRange(args, 1, args.length));
        } catch (java.lang.reflect.InvocationTargetException e) {
            e.getCause().printStackTrace();
        }
        System.exit(0);
    }

    /** Starts both gateways, serving the given routes (BackendServer starts them with its own). */
    static synchronized void start(Map<String, HttpHandler> routes) throws IOException {
        try {
            // installs openEuler's GM providers as the app's side does
            new cn.com.prironex.jsse.provider.BouncyCastleJsseProvider("ISECBC");
            if (!BackendServer.dataFile("gmtls/ca.p12").isFile()) {
                makeCertificates();
            }
            ca = load("ca.p12", BC);
            SSLContext context = SSLContext.getInstance("GMTLS", "BGMJSSEProvider");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("NewSunX509", "BGMJSSEProvider");
            kmf.init(load("server.p12", Security.getProvider("BGMJSSEProvider")), PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "BGMJSSEProvider");
            // the two-way gateway also takes the users' certificates from the SDK's CA (GmCaHandler)
            ca.setCertificateEntry("users", java.security.cert.CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new java.io.ByteArrayInputStream(GmCaHandler.caCertificate())));
            tmf.init(ca);
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            listen(context, SIMPLE_PORT, false, routes);
            listen(context, VERIFY_PORT, true, routes);
        } catch (GeneralSecurityException | org.json.JSONException e) {
            ca = null;
            throw new IOException(e);
        }
    }

    private static void listen(SSLContext context, int port, boolean needClientAuth, Map<String, HttpHandler> routes) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer.running().add(server);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setProtocols(new String[]{"GMTLS"});
                parameters.setCipherSuites(new String[]{"ECC_SM4_CBC_SM3", "ECDHE_SM4_CBC_SM3"});
                parameters.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(parameters);
            }
        });
        for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
            server.createContext(route.getKey(), route.getValue());
        }
        if (!routes.containsKey("/")) {
            server.createContext("/", GmTlsServer::echo);
        }
        server.start();
    }

    /** Answers with the request's method, path and form fields and the TLS session it came over. */
    private static void echo(HttpExchange exchange) throws IOException {
        StringBuilder form = new StringBuilder();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.append(form.length() == 0 ? "" : ",").append(quote(URLDecoder.decode(kv[0], "UTF-8")))
                        .append(':').append(quote(URLDecoder.decode(kv[1], "UTF-8")));
            }
        }
        javax.net.ssl.SSLSession session = ((HttpsExchange) exchange).getSSLSession();
        String client = "";
        try {
            client = ((X509Certificate) session.getPeerCertificates()[0]).getSubjectX500Principal().getName();
        } catch (SSLPeerUnverifiedException e) {
            // one-way: no client certificate
        }
        String answer = "{\"resultcode\":\"000000\",\"method\":" + quote(exchange.getRequestMethod())
                + ",\"path\":" + quote(exchange.getRequestURI().getPath())
                + ",\"protocol\":" + quote(session.getProtocol()) + ",\"cipherSuite\":" + quote(session.getCipherSuite())
                + ",\"client\":" + quote(client) + ",\"form\":{" + form + "}}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The CA's certificate, as GM_CA_ROOT holds it (Base64 DER). */
    public static String caCertificate() throws GeneralSecurityException {
        return java.util.Base64.getEncoder().encodeToString(ca.getCertificate("ca").getEncoded());
    }

    /** A certificate from the stand-in's CA for the key: a signing one, or with enc an encryption one. */
    public static X509Certificate issue(String commonName, PublicKey key, boolean enc) throws GeneralSecurityException {
        return certificate("CN=" + commonName + ",O=standin,C=CN", key, enc ? KeyUsage.keyEncipherment
                | KeyUsage.dataEncipherment | KeyUsage.keyAgreement : KeyUsage.digitalSignature, false,
                (X509Certificate) ca.getCertificate("ca"), (PrivateKey) ca.getKey("ca", PASSWORD));
    }

    private static X509Certificate certificate(String subject, PublicKey key, int usage, boolean isCa,
            X509Certificate issuer, PrivateKey issuerKey) throws GeneralSecurityException {
        try {
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                    BigInteger.valueOf(now).shiftLeft(16).add(BigInteger.valueOf(new SecureRandom().nextInt(65536))),
                    new Date(now - 86400000L), new Date(now + 20L * 365 * 86400000L), new X500Name(subject), key);
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
            if (!isCa) {
                builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                        new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
            }
            return new JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(
                    new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(issuerKey)));
        } catch (IOException | org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** The SM2 CA and the server's sign and enc certificates, written once to stubs/data/gmtls. */
    private static void makeCertificates() throws GeneralSecurityException, IOException {
        KeyPair caKeys = sm2();
        X509Certificate caCert = certificate("CN=Stand-in SM2 CA,O=standin,C=CN", caKeys.getPublic(),
                KeyUsage.keyCertSign | KeyUsage.cRLSign, true, null, caKeys.getPrivate());
        KeyStore caStore = KeyStore.getInstance("PKCS12", BC);
        caStore.load(null, null);
        caStore.setKeyEntry("ca", caKeys.getPrivate(), PASSWORD, new Certificate[]{caCert});
        KeyStore server = KeyStore.getInstance("PKCS12", BC);
        server.load(null, null);
        for (String use : new String[]{"sign", "enc"}) {
            KeyPair keys = sm2();
            server.setKeyEntry(use, keys.getPrivate(), PASSWORD, new Certificate[]{certificate("CN=localhost " + use
                    + ",O=standin,C=CN", keys.getPublic(), use.equals("enc") ? KeyUsage.keyEncipherment
                    | KeyUsage.dataEncipherment | KeyUsage.keyAgreement : KeyUsage.digitalSignature, false, caCert,
                    caKeys.getPrivate()), caCert});
        }
        store(server, "server.p12");
        store(caStore, "ca.p12");
    }

    private static KeyPair sm2() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    private static void store(KeyStore store, String name) throws GeneralSecurityException, IOException {
        File file = BackendServer.dataFile("gmtls/" + name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        }
    }

    private static KeyStore load(String name, Provider provider) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12", provider);
        try (InputStream in = new FileInputStream(BackendServer.dataFile("gmtls/" + name))) {
            store.load(in, PASSWORD);
        }
        return store;
    }
}
