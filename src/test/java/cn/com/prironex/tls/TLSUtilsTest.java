/*
 * Checks the TLS socket factory against local test servers. A shared backend is started once for
 * the class. Each test builds a factory that trusts a single CA certificate and opens a socket to
 * a chosen port. It then either exchanges one HTTP request or expects the handshake to fail. By
 * default the target is the GM server's simple port; the mixed-protocol test dials the standard
 * server's port instead.
 */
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
        // Runs once before every test in the class, so each test can assume the servers it dials
        // are already listening.
        BackendServer.start();
    }

    private static SSLSocket connect(String caCert) throws Exception {
        return connect("GMTLSv1.1", caCert, GmTlsServer.SIMPLE_PORT);
    }

    private static SSLSocket connect(String protocol, String caCert, int port) throws Exception {
        // The factory gets the one CA certificate as its whole trust list. createSocket only
        // connects; the handshake happens at the first read or write, or at an explicit
        // startHandshake.
        return (SSLSocket) TLSUtils.createSSLSocketFactory(protocol, new String[]{caCert}).createSocket("127.0.0.1", port);
    }

    /** The answer's body after a 200 status line, to GET path over the socket. */
    private static String get(SSLSocket socket, String path) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // Any status other than 200 fails the test here, before the rest of the answer is read.
        assertEquals("HTTP/1.1 200 OK", in.readLine());
        // Every line after the status line, headers included, is joined with no separators.
        // lines() ends only when the server closes the stream, which the Connection: close header
        // asks for.
        return in.lines().reduce("", String::concat);
    }

    @Test
    public void gmSocketFactoryExchangesRequestAndAnswer() throws Exception {
        try (SSLSocket socket = connect(GmTlsServer.caCertificate())) {
            String answer = get(socket, "/hello");
            assertTrue(answer, answer.contains("\"path\":\"/hello\",\"protocol\":\"GMTLS\",\"cipherSuite\":\"ECC_SM4_CBC_SM3\""));
            // The client session reports the protocol and suite under these names, while the
            // server's JSON reports its own names for the same connection.
            assertEquals("TLSv1.1", socket.getSession().getProtocol());
            assertEquals("TLS_ECC_WITH_SM4_SM3", socket.getSession().getCipherSuite());
        }
    }

    @Test
    public void mixedFactoryReachesAStandardTls13ServerOverTls12() throws Exception {
        // Strips everything up to and including the last colon, so a URL ending in ":8443" yields
        // port 8443.
        int port = Integer.parseInt(StandardTlsServer.url().replaceAll(".*:", ""));
        try (SSLSocket socket = connect("MIXTLS", StandardTlsServer.certificate(), port)) {
            assertTrue(get(socket, "/").endsWith("standard TLSv1.2"));
        }
    }

    @Test
    public void serverOfAnotherCaIsRefused() throws Exception {
        // Trusts the standard server's certificate but dials the GM port, so the chain cannot
        // verify. Reaching fail means the handshake passed when it should not have.
        try (SSLSocket socket = connect(StandardTlsServer.certificate())) {
            socket.startHandshake();
            fail("handshake with an untrusted server");
        } catch (SSLHandshakeException expected) {
        }
    }
}
