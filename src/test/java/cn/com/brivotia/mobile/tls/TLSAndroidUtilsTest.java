package cn.com.brivotia.mobile.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.prironex.TestUtils;
import cn.com.prironex.tls.StandardTlsServer;
import cn.com.prironex.tls.crypto.impl.external.ExternalCredentialedProvider;

import com.example.htprfund.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;
import standin.GmTlsServer;

@RunWith(RobolectricTestRunner.class)
public class TLSAndroidUtilsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String[] caCerts() {
        // The resource holds the CA certificates separated by commas. The fallback test takes the
        // first one as the GM root.
        return string(R.string.GM_CA_ROOT).split("\\,");
    }

    private static String get(OkHttpClient.Builder builder, String url) throws IOException {
        // The response is closed by try-with-resources, and any status other than 200 fails the
        // test.
        try (Response response = builder.build().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            return response.body().string();
        }
    }

    @Test
    public void gmClientGetsFromTheOneWayGateway() throws Exception {
        // The one-way gateway echoes the path and the protocol, which must be GMTLS.
        String answer = get(TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GM, false, true, caCerts()),
                string(R.string.GM_URL_SIMPLE) + "news.json");
        assertTrue(answer, answer.contains("\"path\":\"/news.json\",\"protocol\":\"GMTLS\""));
    }

    @Test
    public void gmThenGjFallsBackToStandardTls() throws Exception {
        // GMThenGJ tries GM TLS first and then standard TLS. The CA list therefore holds both the
        // GM root and the standard server's self-signed certificate.
        String[] cas = {caCerts()[0], StandardTlsServer.certificate()};
        String answer = get(TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GMThenGJ, false, true, cas),
                StandardTlsServer.url() + "/");
        // The standard server answers "standard " followed by the protocol it negotiated.
        assertTrue(answer, answer.startsWith("standard TLSv1."));
    }

    @Test
    public void externalClientKeyAuthenticatesToTheTwoWayGateway() throws Exception {
        KeyPair sign = TestUtils.generateGMKeyPair();
        KeyPair enc = TestUtils.generateGMKeyPair();
        X509Certificate signCert = GmTlsServer.issue("tester", sign.getPublic(), false);
        X509Certificate encCert = GmTlsServer.issue("tester", enc.getPublic(), true);
        // Tester's own provider, whose keys sign and decrypt in this process
        Constructor<?> constructor = Class.forName("cn.com.prironex.Tester$TestSM2ExternalCredentialedProvider")
                .getDeclaredConstructor(X509Certificate.class, X509Certificate.class, KeyPair.class, KeyPair.class);
        // The provider is a nested class of Tester with a non-public constructor, so reflection
        // has to open it.
        constructor.setAccessible(true);
        ExternalCredentialedProvider provider = (ExternalCredentialedProvider) constructor.newInstance(signCert, encCert, sign, enc);

        String answer = get(TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GM, false, true, caCerts(), provider),
                string(R.string.GM_URL_VERIFY) + "account.json");
        // The two-way gateway accepted the client only if it echoes the CN the provider's
        // certificates carry.
        assertTrue(answer, answer.contains("CN=tester\""));
    }

    private static ByteArrayInputStream keystore(String commonName, boolean enc) throws Exception {
        KeyPair keys = TestUtils.generateGMKeyPair();
        KeyStore store = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        store.load(null, null);
        store.setKeyEntry(enc ? "enc" : "sign", keys.getPrivate(), "secret".toCharArray(),
                new Certificate[]{GmTlsServer.issue(commonName, keys.getPublic(), enc)});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, "secret".toCharArray());
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void clientKeystoresAuthenticateToTheTwoWayGateway() throws Exception {
        String answer = get(TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GM, false, true, caCerts(),
                keystore("keystores", false), "PKCS12", "secret", keystore("keystores", true), "PKCS12", "secret"),
                string(R.string.GM_URL_VERIFY) + "account.json");
        assertTrue(answer, answer.contains("CN=keystores\""));
    }

    @Test
    public void clientKeystoreFilesAuthenticateHttpClientToTheTwoWayGateway() throws Exception {
        // This builder takes keystore file paths, so the in-memory stores are written to temporary
        // files first.
        File sign = File.createTempFile("sign", ".p12");
        File enc = File.createTempFile("enc", ".p12");
        Files.copy(keystore("files", false), sign.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(keystore("files", true), enc.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GM, false, caCerts(),
                        sign.getPath(), "PKCS12", "secret", enc.getPath(), "PKCS12", "secret"))
                .build()).build()) {
            String answer = client.execute(new HttpGet(string(R.string.GM_URL_VERIFY) + "account.json"),
                    response -> EntityUtils.toString(response.getEntity()));
            assertTrue(answer, answer.contains("CN=files\""));
        }
    }

    @Test
    public void hostNameVerifyRefusesANameTheCertificateLacks() throws Exception {
        String[] cas = {StandardTlsServer.certificate()};
        String url = StandardTlsServer.url().replace("127.0.0.1", "localhost") + "/";
        // With the third flag false, hostname verification is off and the call still succeeds.
        assertTrue(get(TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GJ, false, false, cas), url).startsWith("standard "));
        try {
            get(TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GJ, false, true, cas), url);
            fail("answered under a name that the certificate lacks");
        } catch (SSLPeerUnverifiedException expected) {
        }
    }

    @Test
    public void twoWayGatewayRefusesClientWithoutKey() throws Exception {
        // Without client keys the two-way gateway refuses the handshake, which surfaces as an
        // IOException.
        try {
            get(TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GM, false, true, caCerts()),
                    string(R.string.GM_URL_VERIFY) + "account.json");
            fail("answered without a client certificate");
        } catch (IOException expected) {
        }
    }

    @Test
    public void httpClientConnectionManagerForGmGetsAnAnswer() throws Exception {
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GM, false, caCerts()))
                .build()).build()) {
            // The handler joins the status code and the body, so both can be checked in one
            // string.
            String answer = client.execute(new HttpGet(string(R.string.GM_URL_SIMPLE) + "hc"),
                    response -> response.getCode() + " " + EntityUtils.toString(response.getEntity()));
            assertTrue(answer, answer.startsWith("200 ") && answer.contains("\"protocol\":\"GMTLS\""));
        }
    }
}
