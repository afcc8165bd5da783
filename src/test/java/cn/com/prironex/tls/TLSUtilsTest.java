package cn.com.prironex.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;
import standin.GmTlsServer;

@RunWith(RobolectricTestRunner.class)
public class TLSUtilsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    private static SSLSocket connect(String caCert) throws Exception {
        return (SSLSocket) TLSUtils.createSSLSocketFactory("GMTLSv1.1", new String[]{caCert})
                .createSocket("127.0.0.1", GmTlsServer.SIMPLE_PORT);
    }

    @Test
    public void gmSocketFactoryExchangesRequestAndAnswer() throws Exception {
        try (SSLSocket socket = connect(GmTlsServer.caCertificate())) {
            OutputStream out = socket.getOutputStream();
            out.write("GET /hello HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("HTTP/1.1 200 OK", in.readLine());
            String answer = in.lines().reduce("", String::concat);
            assertTrue(answer, answer.contains("\"path\":\"/hello\",\"protocol\":\"GMTLS\",\"cipherSuite\":\"ECC_SM4_CBC_SM3\""));
            assertEquals("TLSv1.1", socket.getSession().getProtocol());
            assertEquals("TLS_ECC_WITH_SM4_SM3", socket.getSession().getCipherSuite());
        }
    }

    @Test
    public void serverOfAnotherCaIsRefused() throws Exception {
        try (SSLSocket socket = connect(StandardTlsServer.certificate())) {
            socket.startHandshake();
            fail("handshake with an untrusted server");
        } catch (SSLHandshakeException expected) {
        }
    }
}
