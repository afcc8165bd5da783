// The smallest compiling form of a piece of issue 10 (GM-TLS), written so that issue 11's network
// layer builds: issue 10 owns this file and replaces it with HTTPS over GM-TLS.
package cn.com.brivotia.mobile.android.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class InfosecURLStreamHandler extends URLStreamHandler {

    @Override
    public URLConnection openConnection(URL url) {
        return new InfosecHttpsURLConnection(url);
    }
}
