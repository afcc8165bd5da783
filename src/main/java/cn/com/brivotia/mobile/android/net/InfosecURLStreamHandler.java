package cn.com.brivotia.mobile.android.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens https URLs as {@link InfosecHttpsURLConnection} (HTTPS over GM-TLS).
 */
public class InfosecURLStreamHandler extends URLStreamHandler {

    @Override
    public URLConnection openConnection(URL url) {
        // Every URL opens as GM-TLS HTTPS whatever its scheme. setTrustCert must be called before
        // connecting.
        return new InfosecHttpsURLConnection(url);
    }
}
