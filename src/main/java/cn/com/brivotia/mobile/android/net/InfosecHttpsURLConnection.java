// The smallest compiling form of a piece of issue 10 (GM-TLS), written so that issue 11's network
// layer builds: issue 10 owns this file and replaces it with HTTPS over GM-TLS. Until then it
// connects nowhere.
package cn.com.brivotia.mobile.android.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InfosecHttpsURLConnection extends HttpURLConnection {

    public InfosecHttpsURLConnection(URL url) {
        super(url);
    }

    public void setTrustCert(String caCertBase64) {
    }

    public void setURL(URL url) {
        this.url = url;
    }

    public String getClientIP() {
        return null;
    }

    @Override
    public void connect() throws IOException {
        throw new IOException("GM-TLS (issue 10) is not in this build");
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}
