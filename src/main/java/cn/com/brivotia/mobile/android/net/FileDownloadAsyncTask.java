package cn.com.brivotia.mobile.android.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads a file of the host: execute(suffixURI, fileName, sslCACert) POSTs fileName to
 * getExactHost() + suffixURI (over GM-TLS trusting sslCACert when one is given) and saves the
 * answer's body in the save file; the callback runs on the main thread.
 */
@SuppressWarnings("deprecation")
public class FileDownloadAsyncTask extends AsyncTask<String, Void, String> {

    private final File saveFile;
    private final NetworkInterface.NetworkDownloadCallback callback;

    public FileDownloadAsyncTask(File saveFile, NetworkInterface.NetworkDownloadCallback callback) {
        this.saveFile = saveFile;
        this.callback = callback;
    }

    /** A POST connection to the host's suffixURI, https over GM-TLS when sslCACert is given. */
    static HttpURLConnection open(String suffixURI, String sslCACert) throws IOException {
        // The host and suffixURI are joined with no separator, so suffixURI must carry its own
        // leading path.
        URL url = new URL(IMSSdk.networkInterface.getExactHost().concat(suffixURI));
        HttpURLConnection connection;
        // With a null or empty sslCACert, the platform opens the URL by its scheme.
        if (TextUtils.isEmpty(sslCACert)) {
            connection = (HttpURLConnection) url.openConnection();
        } else {
            // The cast holds because InfosecURLStreamHandler always returns an
            // InfosecHttpsURLConnection.
            InfosecHttpsURLConnection https = (InfosecHttpsURLConnection) new InfosecURLStreamHandler().openConnection(url);
            https.setTrustCert(sslCACert);
            connection = https;
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // The copy stops when read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /** Returns null on success, else the reason. */
    @Override
    protected String doInBackground(String... args) {
        try {
            HttpURLConnection connection = open(args[0], args[2]);
            // args are {suffixURI, fileName, sslCACert}. The body must be written before the
            // response code is asked for, because that is when the request is sent.
            connection.getOutputStream().write(("fileName=" + URLEncoder.encode(args[1], "UTF-8")).getBytes("UTF-8"));
            // On a non-200 answer the save file is not opened or touched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "invalid response " + connection.getResponseCode();
            }
            // This overwrites the save file. A failure partway through the copy leaves a partial
            // file and reports the IOException.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(saveFile)) {
                copy(in, out);
            }
            return null;
        } catch (IOException e) {
            // The reason is the exception's toString.
            return String.valueOf(e);
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (error == null) {
            callback.onSucceed(saveFile);
        } else {
            callback.onFailed(error);
        }
    }
}
