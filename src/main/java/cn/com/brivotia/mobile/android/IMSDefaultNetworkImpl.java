/*
 * Sends the SDK's network calls through Volley for the asynchronous JSON posts and through
 * HttpURLConnection for the two blocking posts, and hands file transfers to separate async tasks.
 * Whether a trust certificate string was given decides everything scheme-related: getExactHost
 * picks http or https from it, createQueue picks the custom HTTPS stack from it, and the async
 * calls set their retry count by it. The blocking calls take their HTTPS branch because the URL
 * they build carries that scheme. Volley replies and errors reach the caller's NetworkCallback
 * through the two listener classes, and the HTTPS stack records its last connection for
 * getClientIP.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.net.CustomJsonObjectRequest;
import cn.com.brivotia.mobile.android.net.FileDownloadAsyncTask;
import cn.com.brivotia.mobile.android.net.FileUploadAsyncTask;
import cn.com.brivotia.mobile.android.net.InfosecHttpsURLConnection;
import cn.com.brivotia.mobile.android.net.InfosecURLStreamHandler;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@hide}
 * 获取网络操作的默认实现（需使用Volley框架）.
 * @see IMSAction
 */
public class IMSDefaultNetworkImpl extends NetworkInterface {
   
    /**
     * Appended after the scheme by getExactHost; each request's suffix URI is then appended to
     * that result.
     */
    private String host;
    /**
     * A non-empty value switches the instance to HTTPS: it is set as trust certificate on HTTPS
     * connections and passed to the download and upload tasks.
     */
    private String sslCACert;
    /**
     * Used as connect and read timeout and as Volley's initial timeout, read when a request or
     * connection is built, so setTimeout does not change requests already queued. Under the
     * three-argument constructor it stays 0 until setTimeout is called, and 0 means no timeout for
     * URLConnection.
     */
    private int timeoutMillSeconds;

    private Context context;
    /**
     * Cached thread pool used only by doHTTPPostSync, to run its connection off the calling
     * thread.
     */
    private ExecutorService executorService;
    /**
     * Receives the asynchronous requests from doHTTPGet and doHTTPPost; built once per instance by
     * createQueue.
     */
    private RequestQueue requestQueue;

    /**
     * Set by InternalHTTPSHurlStack to the latest connection it built. getClientIP reads from it, so
     * the client IP stays null until a queued HTTPS request has run.
     */
    private InfosecHttpsURLConnection infosecHttpsURLConnection;

    public IMSDefaultNetworkImpl(Context context,String host, String sslCACert) {
        this.context = context;
        this.host = host;
        this.sslCACert = sslCACert;
        // sslCACert must already be assigned here, because createQueue reads it to choose the HTTP
        // stack.
        this.requestQueue = createQueue(context);
        this.executorService = Executors.newCachedThreadPool();
    }

    public IMSDefaultNetworkImpl(Context context,String host, String sslCACert,int timeoutMillSeconds) {
        this.context = context;
        this.host = host;
        this.sslCACert = sslCACert;
        this.timeoutMillSeconds = timeoutMillSeconds;
        this.requestQueue = createQueue(context);
        this.executorService = Executors.newCachedThreadPool();
    }
    
    @SuppressWarnings("deprecation")
    private RequestQueue createQueue(Context context) {
        RequestQueue queue = null;
        // With a certificate the queue uses the inner stack so each connection gets the
        // certificate; without one Volley builds its default stack for the plain http URLs that
        // getExactHost then produces.
        if(!TextUtils.isEmpty(sslCACert)){
            queue = Volley.newRequestQueue(context, new InternalHTTPSHurlStack());
        }
        else{
            queue = Volley.newRequestQueue(context);
        }
        return queue ;
    }

    /**
     * Builds a new InfosecHttpsURLConnection for each request, as Volley's dispatcher threads run
     * several requests at once.
     */
    private final class InternalHTTPSHurlStack extends HurlStack{
        @Override
        protected HttpURLConnection createConnection(URL url){
            // Timeouts and the trust certificate are applied to each new connection.
            InfosecHttpsURLConnection connection = null;
            // Each call opens its connection through a new InfosecURLStreamHandler rather than the
            // URL's default handler.
            InfosecURLStreamHandler handler = new InfosecURLStreamHandler();
            URLConnection conn = handler.openConnection(url);
            conn.setReadTimeout(timeoutMillSeconds);
            conn.setConnectTimeout(timeoutMillSeconds);
            // If the handler returns some other type, nothing is kept and the method returns
            // null.
            if(conn instanceof InfosecHttpsURLConnection || conn.getClass() == InfosecHttpsURLConnection.class){
                connection = (InfosecHttpsURLConnection)conn;
                connection.setTrustCert(sslCACert);
                // Overwritten on every connection, so getClientIP reflects whichever connection
                // was built last.
                infosecHttpsURLConnection = connection;
            }
            return connection;
        }
    }
    
    /**
     * Builds a form-encoded body in which each key and value is URL-encoded and each pair is
     * followed by '&', so {a=1, b=x y} gives "a=1&b=x+y&" with pairs in the map's iteration order.
     * An empty map yields an empty array.
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            // The callers here pass only "UTF-8", which every Java platform supports, so they do
            // not reach this branch.
            throw new RuntimeException("不支持的编码格式: " + paramsEncoding, uee);
        }
    }
    
    @Override
    protected void doDownload(String suffixURI,String fileName,File saveFile,NetworkDownloadCallback callback) {
        // The suffix URI is passed as given, without the host prefix that the JSON requests add,
        // and the certificate goes to the task as its third argument.
        FileDownloadAsyncTask downloadTask = new FileDownloadAsyncTask(saveFile, callback);
        downloadTask.execute(suffixURI,fileName,this.sslCACert);
    }
    

    @Override
    protected void doHTTPGet(String suffixURI,Map<String, String> params,
            NetworkCallback<JSONObject> callback) {
        String fullURL = getExactHost().concat(suffixURI);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, fullURL , params,
                new DefaultResponseListener(callback), new DefaultErrorListener(callback));
        // Without a certificate Volley's default retry count applies; with one, retries are 0, so
        // a failed HTTPS request is reported after a single attempt. Both cases use
        // timeoutMillSeconds as the initial timeout.
        if(TextUtils.isEmpty(this.sslCACert)){
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMillSeconds, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
        else{
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMillSeconds, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
        // Returns at once; the outcome arrives later through the listeners, which Volley calls on
        // the main thread.
        requestQueue.add(request);
    }

    @Override
    protected void doHTTPPost(final String suffixURI, Map<String, String> params,
            final NetworkCallback<JSONObject> callback) {
        String fullURL = getExactHost().concat(suffixURI);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, fullURL , params,
                new DefaultResponseListener(callback), new DefaultErrorListener(callback));
        // Same retry rule as doHTTPGet.
        if(TextUtils.isEmpty(this.sslCACert)){
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMillSeconds, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
        else{
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMillSeconds, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
        requestQueue.add(request);
    }

    @Override
    protected Result doHTTPPostSync(final String suffixURI, final Map<String, String> params) {
        // The whole exchange runs in this callable on the executor while the calling thread waits
        // in future.get below.
        Callable<Result> callable = new Callable<Result>() {

            @SuppressWarnings("deprecation")
            @Override
            public Result call() throws IOException {
                String fullURL = getExactHost().concat(suffixURI);
                URL url = new URL(fullURL);
                HttpURLConnection connection;
                // The scheme comes from getExactHost, so this branch is taken exactly when
                // sslCACert is non-empty.
                if("https".equalsIgnoreCase(url.getProtocol()))
                {
                    InfosecURLStreamHandler handler = new InfosecURLStreamHandler();
                    // This local shadows the field, so synchronous posts leave the connection that
                    // getClientIP reads unchanged. If the handler returned another type, the cast
                    // would throw and the call would end as an IE1009 result.
                    InfosecHttpsURLConnection infosecHttpsURLConnection = (InfosecHttpsURLConnection) handler.openConnection(url);
                    connection = infosecHttpsURLConnection;
                    if(!TextUtils.isEmpty(sslCACert)){
                        infosecHttpsURLConnection.setTrustCert(sslCACert);
                    }

                }
                else{
                    connection = (HttpURLConnection)url.openConnection();
                }
                connection.setConnectTimeout(timeoutMillSeconds);
                connection.setReadTimeout(timeoutMillSeconds);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.connect();
                // Parameters are written after connect(). The body is UTF-8 form encoding.
                OutputStream os = connection.getOutputStream();
                byte[] requestContent = encodeParameters(params,"UTF-8");
                os.write(requestContent);
                // getResponseCode completes the request and reads the status, so the body written
                // above has been sent by then.
                int responseCode = connection.getResponseCode();
                // Only status 200 counts as success; any other code, such as 204 or 302, yields
                // IE1009 with text of the form "invalid response 302:" followed by the server's
                // reason phrase.
                if(HttpURLConnection.HTTP_OK == responseCode){
                    
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] tempContainer = new byte[1024];
                    int readBytes = 0;
                    // read returns -1 at end of stream, which stops the loop; bytes are copied in
                    // chunks of up to 1024.
                    while((readBytes = is.read(tempContainer)) > 0){
                        baos.write(tempContainer, 0, readBytes);
                    }
                    // The body is decoded with the platform default charset and returned as text,
                    // not parsed as JSON.
                    return new Result(Constants.LOCAL_ERROR_CODE_000000,baos.toString());
                }else{
                    return new Result(Constants.LOCAL_ERROR_CODE_IE1009,
                            "invalid response ".concat(String.valueOf(responseCode)).concat(":").concat(connection.getResponseMessage()));
                }
            }
        };
        Result result = null;
        Future<Result> future = this.executorService.submit(callable);
        try {
            // Blocks until the callable finishes; an exception thrown inside arrives wrapped in an
            // ExecutionException.
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including interruption of the waiting thread, becomes IE1009 carrying
            // the exception.
            result = new Result(Constants.LOCAL_ERROR_CODE_IE1009,e);
        }
        return result;
    }

    @Override
    protected void doUpload(String suffixURI,String fileName,File srcFile,Map<String, String> params,NetworkUploadCallback callback) {
        FileUploadAsyncTask uploadTask = new FileUploadAsyncTask(srcFile, params, callback);
        // As in doDownload, the raw suffix URI and the certificate go to the task, and the form
        // parameters go to its constructor.
        uploadTask.execute(suffixURI,fileName,this.sslCACert);
    }

    private final class DefaultResponseListener implements Response.Listener<JSONObject> {
        
        private final NetworkCallback<JSONObject> callback;
        
        DefaultResponseListener(NetworkCallback<JSONObject> callback){
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject response) {
            // Passes the parsed JSON object on unchanged; no result-code check happens at this
            // level.
            callback.onSucceed(response);
        }
    }
    
    private final class DefaultErrorListener implements Response.ErrorListener {
        
        private final NetworkCallback callback;
        
        DefaultErrorListener(NetworkCallback callback){
            this.callback = callback;
        }

        /**
         * Maps the Volley error subtype to a Chinese message. Only that message reaches the
         * callback.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            String msgSuffix = "";
                // Checks run in order and the first match wins. The 3xx test must stay ahead of
                // the plain ServerError test: status 302 gives 302/100 = 3 and the redirect
                // message, while 500 gives 5 and falls through to the server-error message.
                if (error instanceof ParseError) {
                    msgSuffix = "响应数据解析失败";
                }
                else if (error instanceof AuthFailureError) {
                    msgSuffix = "网络请求认证失败";
                }
                else if (error instanceof ServerError && error.networkResponse != null && error.networkResponse.statusCode / 100 == 3) {
                    // Volley 1.2.1 has no RedirectError: an unfollowed redirect is a ServerError with a 3xx status
                    msgSuffix = "请求被重定向";
                }
                else if (error instanceof ServerError) {
                    msgSuffix = "服务器返回错误的响应";
                }
                else if (error instanceof TimeoutError) {
                    msgSuffix = "请求超时";
                }
                else if (error instanceof NoConnectionError) {
                    msgSuffix = "无法连接到服务器";
                }
                else {
                    // String.valueOf turns a null message into the text "null".
                    msgSuffix = "网络请求失败，原因:".concat(String.valueOf(error.getMessage()));
                }
            callback.onFailed(msgSuffix);
        }
        
    }

    @Override
    public String getClientIP() {
        String clientIP = null;
        // On an instance without a certificate the HTTPS stack is never installed, so this always
        // stays null there.
        if(this.infosecHttpsURLConnection != null){
            clientIP = this.infosecHttpsURLConnection.getClientIP();
        }
        return clientIP;
    }

    @Override
    public String getExactHost() {
        // The scheme is chosen only by whether a trust certificate was given, never by host
        // itself.
        return (TextUtils.isEmpty(this.sslCACert) ? "http" : "https").concat("://").concat(this.host);
    }

    @Override
    public String getSSLTrustCert() {
        return this.sslCACert;
    }

    @Override
    public void setTimeout(int mills) {
        // Affects requests built after this call.
        this.timeoutMillSeconds = mills;
    }

    /**
     * Blocking JSON post on the caller's own thread, unlike doHTTPPostSync, which uses the
     * executor. Any caught failure, whether a bad URL, an I/O error, a non-200 status or a body
     * that is not a JSON object, is printed and yields null.
     */
    @Override
    protected JSONObject doHTTPPost(String suffixURI,Map<String, String> params) {
        JSONObject result = null;
        // ProtocolException and MalformedURLException are subclasses of IOException, so their
        // catches must come before the IOException catch for the code to compile.
        try{
            String fullURL = getExactHost().concat(suffixURI);
            URL url = new URL(fullURL);
            HttpURLConnection connection;
            if("https".equalsIgnoreCase(url.getProtocol()))
            {
                InfosecURLStreamHandler handler = new InfosecURLStreamHandler();
                InfosecHttpsURLConnection infosecHttpsURLConnection = (InfosecHttpsURLConnection) handler.openConnection(url);
                connection = infosecHttpsURLConnection;
                if(!TextUtils.isEmpty(sslCACert)){
                    infosecHttpsURLConnection.setTrustCert(sslCACert);
                }

            }
            else{
                connection = (HttpURLConnection)url.openConnection();
            }
            connection.setConnectTimeout(timeoutMillSeconds);
            connection.setReadTimeout(timeoutMillSeconds);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.connect();
            OutputStream os = connection.getOutputStream();
            byte[] requestContent = encodeParameters(params,"UTF-8");
            os.write(requestContent);
            int responseCode = connection.getResponseCode();
            if(HttpURLConnection.HTTP_OK == responseCode){
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] tempContainer = new byte[1024];
                int readBytes = 0;
                while((readBytes = is.read(tempContainer)) > 0){
                    baos.write(tempContainer, 0, readBytes);
                }
                // baos.toString uses the platform default charset, and new JSONObject throws
                // JSONException for a body that is not a single JSON object.
                result = new JSONObject(baos.toString());
            }else{
                // Non-200 statuses become an IOException so they take the same
                // catch-and-return-null path.
                throw new IOException( "invalid response ".concat(String.valueOf(responseCode)).concat(":").concat(connection.getResponseMessage()));
            }

        }
        catch(ProtocolException ex){
            ex.printStackTrace();
        }
        catch(MalformedURLException ex){
            ex.printStackTrace();
        }
        catch(IOException ex){
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
