/*
 * Adapts OkHttp to the HttpURLConnection API. Headers and the body are collected in memory, and
 * the request is sent only when a response is first needed, through response(), whose result is
 * kept until disconnect. The OkHttp client is built lazily in connect and kept for later requests
 * until setTrustCert clears it. A network interceptor records the local address for getClientIP.
 */
package cn.com.brivotia.mobile.android.net;

import cn.com.brivotia.mobile.tls.SSL_PROTOCOL;
import cn.com.brivotia.mobile.tls.TLSAndroidUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

/**
 * HTTPS over GM-TLS that trusts the CA given by {@link #setTrustCert}. {@link #setURL} points the same
 * instance at the next request; its client and connections are reused.
 */
public class InfosecHttpsURLConnection extends HttpURLConnection {

    private String trustCert;
    private OkHttpClient client;
    private final Map<String, List<String>> requestHeaders = new LinkedHashMap<>();
    private ByteArrayOutputStream body;
    /**
     * The cached answer of the current request; null means the next response() sends a new one.
     */
    private Response response;
    private String clientIP;

    public InfosecHttpsURLConnection(URL url) {
        super(url);
    }

    /** The CA certificate (Base64 DER or PEM) that the server's certificate must chain to. */
    public void setTrustCert(String caCert) {
        trustCert = caCert;
        // Dropping the client makes the next connect build one that trusts the new CA.
        client = null;
    }

    /** Makes this connection ready for a new request to url. */
    public void setURL(URL url) {
        // Closes the last response so that response() sends the new request, while the client and
        // its pooled connections stay.
        disconnect();
        this.url = url;
        method = "GET";
        requestHeaders.clear();
        body = null;
    }

    /** This side's address on the last connection, or null before one. */
    public String getClientIP() {
        return clientIP;
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Replaces earlier values for key, while addRequestProperty appends to them.
        requestHeaders.put(key, new ArrayList<>(Collections.singletonList(value)));
    }

    @Override
    public void addRequestProperty(String key, String value) {
        requestHeaders.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    @Override
    public String getRequestProperty(String key) {
        List<String> values = requestHeaders.get(key);
        return values == null ? null : values.get(0);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return Collections.unmodifiableMap(requestHeaders);
    }

    @Override
    public void connect() throws IOException {
        if (client == null) {
            try {
                // Timeouts are read here, so changes made after the first connect apply only once
                // setTrustCert clears the client.
                client = TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GM, false, true, new String[]{trustCert})
                        .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                        .addNetworkInterceptor(chain -> {
                            // Runs for each network request, so clientIP holds the local address
                            // of the latest connection.
                            clientIP = chain.connection().socket().getLocalAddress().getHostAddress();
                            return chain.proceed(chain.request());
                        })
                        .build();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        connected = true;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        connect();
        // Repeated calls return the same buffer, so writes accumulate into one body.
        if (body == null) {
            body = new ByteArrayOutputStream();
        }
        return body;
    }

    private Response response() throws IOException {
        if (response == null) {
            connect();
            Request.Builder request = new Request.Builder().url(url);
            for (Map.Entry<String, List<String>> header : requestHeaders.entrySet()) {
                for (String value : header.getValue()) {
                    request.addHeader(header.getKey(), value);
                }
            }
            // For example, after setURL the method is GET, and writing a body then sends it as
            // POST.
            String requestMethod = body != null && "GET".equals(method) ? "POST" : method;
            // Methods that OkHttp requires a body for get an empty one when nothing was written;
            // other methods without a written body send none.
            RequestBody requestBody = body != null || HttpMethod.requiresRequestBody(requestMethod)
                    ? RequestBody.create(null, body == null ? new byte[0] : body.toByteArray()) : null;
            response = client.newCall(request.method(requestMethod, requestBody).build()).execute();
        }
        return response;
    }

    @Override
    public int getResponseCode() throws IOException {
        return response().code();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return response().message();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        Response r = response();
        // Codes of 400 and above throw FileNotFoundException, as HttpURLConnection does, and the
        // body is then read through getErrorStream.
        if (r.code() >= HTTP_BAD_REQUEST) {
            throw new FileNotFoundException(url.toString());
        }
        return r.body().byteStream();
    }

    @Override
    public InputStream getErrorStream() {
        return response != null && response.code() >= HTTP_BAD_REQUEST ? response.body().byteStream() : null;
    }

    @Override
    public String getHeaderField(String name) {
        try {
            // Sends the request if it has not gone yet; a failure reads as a missing header.
            return response().header(name);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        try {
            return response().headers().toMultimap();
        } catch (IOException e) {
            return Collections.emptyMap();
        }
    }

    @Override
    public void disconnect() {
        if (response != null) {
            response.close();
        }
        response = null;
        connected = false;
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}
