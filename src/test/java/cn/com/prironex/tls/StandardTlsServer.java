package cn.com.prironex.tls;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A standard TLS (not GM) HTTPS server on 127.0.0.1: the JDK's TLS with a self-signed EC P-256 certificate. */
public final class StandardTlsServer {
    private static HttpsServer server;
    private static String certificate;

    private StandardTlsServer() {
    }

    /**
     * The method is synchronized and checks for null first, so concurrent first calls start only
     * one server.
     */
    private static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // The JDK providers are named explicitly, so the key, the key store and the TLS context
        // come from SunEC, SUN and SunJSSE.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=standard");
        // The subject is also the issuer, so the certificate is self-signed. It is valid from one
        // day before to one day after the start, 86400000 ms being one day.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
        // The only alternative name is the IP 127.0.0.1. Hostname checks pass for that address and
        // fail for "localhost".
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        store.load(null, null);
        // The empty password set on the key entry must match the one given to the key manager
        // below.
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            byte[] answer = ("standard " + ((HttpsExchange) exchange).getSSLSession().getProtocol()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // The certificate field is filled only after the server starts. Both public methods call
        // start first, so they never see it unset.
        certificate = Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    /** The server's certificate, Base64 DER. */
    public static String certificate() throws Exception {
        start();
        return certificate;
    }

    public static String url() throws Exception {
        start();
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }
}
