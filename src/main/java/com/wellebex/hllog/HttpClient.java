/*
 * Sends log data to a server with HttpURLConnection on a shared thread pool. post writes a JSON
 * body, and upload streams one file as a single multipart part. Both return at once and report
 * through an UploadCallback on a pool thread: onSuccess for status 200, onError otherwise, then
 * onFinish. getInstance hands out one lazily created client, but the public constructor lets other
 * clients, each with its own pool, exist.
 */
package com.wellebex.hllog;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;


public class HttpClient {

    /**
     * The pool has four core threads, up to fifty threads and a queue of ten. Threads beyond four
     * start only once the queue is full. With 50 busy and 10 queued, the next execute throws
     * RejectedExecutionException in the caller under the default policy. The zero keep-alive lets
     * threads above four end as soon as they are idle.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 50, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(10), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "LOG_UPLOAD_THREAD");
        }
    });

    public HttpClient() {
    }

    public static HttpClient getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * headers and params must be non-null. A null reaches the catch below and is reported as
     * onError with the exception's message. The body is params.toString() in the platform default
     * charset.
     */
    public void post(final String mUrl, final HashMap<String, String> headers, final JSONObject params, final UploadCallback callback) {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                Logger.d("HttpClient",
                        Thread.currentThread().getId() + ":post[url:" + mUrl + "]  [params:" + params.toString() + "]");
                URL url = new URL(mUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Set<Map.Entry<String, String>> entries = headers.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    conn.addRequestProperty(entry.getKey(), entry.getValue());
                }

                conn.setRequestMethod("POST");

                OutputStreamWriter outputStreamWriter = null;
                try {
                    outputStreamWriter = new OutputStreamWriter(conn.getOutputStream(), Charset.defaultCharset());
                    outputStreamWriter.write(params.toString());
                    outputStreamWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A body that was not sent fails the request, through onError below.
                    throw e;
                } finally {
                    if (outputStreamWriter != null) {
                        try {
                            outputStreamWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // getResponseCode sends the request if it has not been sent and waits for the
                // status. Only 200 counts as success, so other 2xx codes such as 204 also go to
                // onError with the code.
                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line gets its newline back, so the text passed to onSuccess ends
                        // with one.
                        builder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    Logger.d("HttpClient",
                            Thread.currentThread().getId() + "[responseCode:" + code + "]  [result:" + builder.toString() + "]");

                    callback.onSuccess(builder.toString());
                } else {

                    Logger.d("HttpClient",
                            Thread.currentThread().getId() + "[responseCode:" + code + "]");

                    callback.onError(-1, "网络状态异常：" + code);
                }
                conn.disconnect();

            } catch (Exception e) {
                if (conn != null) {
                    conn.disconnect();
                }
                callback.onError(-1, e.getMessage());
            }

            // Reached after both the success path and the error path, so onFinish comes after the
            // other callback.
            callback.onFinish();
        });
    }

    /**
     * boundary is the multipart boundary. The filename that is sent comes from the file
     * itself. No multipart Content-Type is set here, so headers must carry one with the same
     * boundary. callback may be null.
     */
    public void upload(final String mUrl, final HashMap<String, String> headers, final String filePath, final String boundary, final UploadCallback callback) {
        executor.execute(() -> {
            Logger.d("HttpClient",
                    Thread.currentThread().getId() + ":upload[url:" + mUrl + "]  [filePath:" + filePath + "]");
            File file = new File(filePath);
            HttpURLConnection conn = null;
            DataOutputStream outputStream = null;
            FileInputStream fileInputStream = null;
            // result stays {} when the body is empty, which HttpCallback parses as a response with
            // err_no 0.
            String result = "{}";
            int responseCode;
            try {
                URL url = new URL(mUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                Set<Map.Entry<String, String>> entries = headers.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    conn.addRequestProperty(entry.getKey(), entry.getValue());
                }
                conn.setRequestMethod("GET");
                // Builds the part header: the boundary line, a Content-Disposition naming the
                // field file, an octet-stream Content-Type and the blank line that ends the
                // header.
                StringBuffer sb = new StringBuffer();
                sb.append("--")
                        .append(boundary)
                        .append("\r\n");
                String uuidFileName = file.getName();
                String name = uuidFileName;
                String suffix = "";
                // The name is split at the last dot, so report.2.log gives name report.2 and
                // suffix log. A name with no dot is kept whole, and its suffix comes from
                // HllogUtils.
                int indexOf = uuidFileName.lastIndexOf(".");
                if (indexOf != -1) {
                    name = uuidFileName.substring(0, indexOf);
                    suffix = uuidFileName.substring(indexOf + 1);
                }
                // An empty suffix, or one of these placeholder suffixes, is replaced by
                // HllogUtils.getFileExtension.
                if ("".equals(suffix) || "image".equals(suffix) || "file".equals(suffix) || "video".equals(suffix) || "audio".equals(suffix)) {
                    suffix = HllogUtils.getFileExtension(file);
                }
                sb.append("Content-Disposition: form-data; name=\"")
                        .append("file")
                        .append("\"; filename=\"")
                        .append(name)
                        .append(".")
                        .append(suffix)
                        .append("\"\r\n");
                sb.append("Content-Type: application/octet-stream\r\n");
                sb.append("\r\n");
                byte[] head = sb.toString().getBytes("utf-8");
                // end closes the file's bytes with CRLF and the closing boundary, which carries
                // two trailing dashes.
                byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes("utf-8");
                conn.connect();
                outputStream = new DataOutputStream(conn.getOutputStream());
                outputStream.write(head);
                fileInputStream = new FileInputStream(file);
                // The file is copied in 1 KB chunks, so it is never held in memory at once.
                byte[] bytes = new byte[1024];
                int len = 0;
                while ((len = fileInputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, len);
                }
                outputStream.write(end);
                outputStream.flush();
                responseCode = conn.getResponseCode();
                // A status for which getInputStream throws ends in the catch. The catch reports -1
                // with the exception's message instead of the status code.
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer outSb = new StringBuffer();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    // Unlike post, lines are joined without separators.
                    outSb.append(line);
                }
                result = outSb.toString();
                result = TextUtils.isEmpty(result) ? "{}" : result;
                Logger.d("HttpClient",
                        Thread.currentThread().getId() + "[responseCode:" + responseCode + "]  [result:" + result + "]");

                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // -1 marks a failure with no HTTP status, and the dispatch below tells it apart
                // from real statuses.
                responseCode = -1;
                result = e.getMessage();
                Logger.d("HttpClient",
                        Thread.currentThread().getId() + "[responseCode:" + responseCode + "]  [result:" + result + "]");

            } finally {
                // The streams are closed before disconnect. A failure to close is only printed, so
                // the callback still runs.
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Dispatch happens after cleanup, on the pool thread. -1 gives onError with the
            // failure text, 200 gives onSuccess with the body, and any other status gives onError
            // with the code. onFinish follows only when a callback was given.
            if (callback != null) {
                if (responseCode == -1) {
                    callback.onError(-1, result);
                } else if (responseCode == 200) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(-1, "网络状态异常：" + responseCode);
                }

                callback.onFinish();
            }

        });
    }

    /**
     * The holder class is initialized on first use, so the shared client and its pool are created
     * once, by class initialization, when getInstance is first called.
     */
    public abstract static class InstanceHolder {
        public static HttpClient instance = new HttpClient();
    }

    /**
     * In both methods every onError call passes status -1, and onFinish follows the other
     * callback.
     */
    public interface UploadCallback {
        void onSuccess(String result);

        void onError(int status, String result);

        void onFinish();
    }
}
