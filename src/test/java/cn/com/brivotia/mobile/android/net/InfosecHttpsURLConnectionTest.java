package cn.com.brivotia.mobile.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;
import standin.GmTlsServer;

@RunWith(RobolectricTestRunner.class)
public class InfosecHttpsURLConnectionTest {

    private static String post(InfosecHttpsURLConnection connection, String form) throws Exception {
        connection.setRequestMethod("POST");
        // The connection is opened before the body is written, and the status is read only after
        // the write.
        connection.connect();
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(answer);
        }
        return answer.toString("UTF-8");
    }

    @Test
    public void postsFormsTwiceOnOneInstance() throws Exception {
        BackendServer.start();
        String base = "https://127.0.0.1:" + GmTlsServer.SIMPLE_PORT;
        InfosecHttpsURLConnection connection = (InfosecHttpsURLConnection) new InfosecURLStreamHandler().openConnection(new URL(base + "/first"));
        connection.setTrustCert(GmTlsServer.caCertificate());

        String first = post(connection, "username=alice&imei=1+2&");
        // The form is decoded on the echo side, so "1+2" comes back as "1 2", and the trailing "&"
        // adds no field.
        assertTrue(first, first.contains("\"method\":\"POST\",\"path\":\"/first\"") && first.contains("\"form\":{\"username\":\"alice\",\"imei\":\"1 2\"}"));

        // setURL points the same instance at a new path for the second post.
        connection.setURL(new URL(base + "/second"));
        String second = post(connection, "username=bob&");
        assertTrue(second, second.contains("\"path\":\"/second\"") && second.contains("\"form\":{\"username\":\"bob\"}"));
        // Over loopback the client IP the connection reports is 127.0.0.1.
        assertEquals("127.0.0.1", connection.getClientIP());
    }
}
