/*
 * Builds a multipart/form-data body by hand on a background thread: one text part per param, then
 * the file part, then the closing boundary. The callback gets the answer's text or a failure
 * reason on the main thread. The connection comes from FileDownloadAsyncTask.open, so it is a
 * POST, and it uses GM-TLS when args[2] is non-empty.
 */
package cn.com.brivotia.mobile.android.net;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads a file to the host: execute(suffixURI, fileName, sslCACert) POSTs the params and the
 * file (as the part fileName) as multipart/form-data to getExactHost() + suffixURI; the callback
 * gets the answer's text on the main thread.
 */
@SuppressWarnings("deprecation")
public class FileUploadAsyncTask extends AsyncTask<String, Void, String[]> {

    private final File srcFile;
    private final Map<String, String> params;
    private final NetworkInterface.NetworkUploadCallback callback;

    public FileUploadAsyncTask(File srcFile, Map<String, String> params, NetworkInterface.NetworkUploadCallback callback) {
        this.srcFile = srcFile;
        this.params = params;
        this.callback = callback;
    }

    /** Returns {answer, null} on success, else {null, reason}. */
    @Override
    protected String[] doInBackground(String... args) {
        // A random UUID as the boundary makes it unlikely to occur inside the file's bytes.
        String boundary = UUID.randomUUID().toString();
        try {
            HttpURLConnection connection = FileDownloadAsyncTask.open(args[0], args[2]);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Closing the output stream finishes the body before the response code is asked for.
            try (OutputStream out = connection.getOutputStream(); InputStream file = new FileInputStream(srcFile)) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                            + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
                }
                // args[1] names the file part, and the file name sent is srcFile's own name.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + args[1] + "\"; filename=\""
                        + srcFile.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                FileDownloadAsyncTask.copy(file, out);
                // The boundary followed by -- ends the multipart body.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new String[] {null, "invalid response " + connection.getResponseCode()};
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                FileDownloadAsyncTask.copy(in, answer);
            }
            // The answer is read as UTF-8 whatever charset the host names.
            return new String[] {answer.toString("UTF-8"), null};
        } catch (IOException e) {
            // Covers a missing srcFile (FileNotFoundException) as well as network failures.
            return new String[] {null, String.valueOf(e)};
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        // A null reason marks success, so the answer itself may be any text.
        if (result[1] == null) {
            callback.onSucceed(result[0]);
        } else {
            callback.onFailed(result[1]);
        }
    }
}
