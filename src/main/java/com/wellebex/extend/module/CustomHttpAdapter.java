/*
 * Sends Weex HTTP requests through OkHttp, using either a plain path or a domestic-cipher path.
 * sendRequest checks whether a request targets the app's own address, is a .json call and passes
 * the payload rules. If so, it swaps the scheme and host for one of two gateway addresses. When
 * the path needs signature checking and a client certificate is present, it signs the sorted
 * parameters in signMessage before sending. request() then asks getClient for a client that
 * matches the rewritten URL, applies the per-request timeout and reports headers, progress and the
 * result to the listener. The one-way and plain clients are cached in fields, while the two-way
 * client is rebuilt on each call.
 */
package com.wellebex.extend.module;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.tls.SSL_PROTOCOL;
import cn.com.brivotia.mobile.tls.TLSAndroidUtils;

import com.example.htprfund.R;
import com.wellebex.base.BaseApplication;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.apache.weex.adapter.HttpDns;
import org.apache.weex.adapter.IWXHttpAdapter;
import org.apache.weex.common.WXRequest;
import org.apache.weex.common.WXResponse;
import org.json.JSONObject;

/**
 * Implements the Weex HTTP adapter interface; one instance holds three lazily built clients and
 * the firstIpv4 flag shared by all calls.
 */
public class CustomHttpAdapter implements IWXHttpAdapter {
	/**
	 * 国密单向认证客户端
	 */
	private OkHttpClient mOneWayClient = null;
	/**
	 * 带客户端证书的国密双向认证客户端
	 */
	private OkHttpClient mTwoWayClient = null;
	/**
	 * 普通客户端
	 */
	private OkHttpClient mPlainClient = null;
	/**
	 * Overwritten whenever a client is built; if the main config or its network node is missing,
	 * the value from an earlier build (initially true) is kept.
	 */
	private boolean firstIpv4 = true; //是否优先解析ipv4，读取自main配置的network节点。

	@Override
	public void sendRequest(final WXRequest request, final OnHttpListener listener) {
		// Without a listener the request is not sent at all.
		if (listener == null) {
			return;
		}
		listener.onHttpStart();

		// The app address comes from the current activity's resources; the cipher branch only
		// applies to URLs that start with it.
		String url = HybridCore.getInstance().getCurrentActivity().getString(R.string.app_url);
		if(url.startsWith("cfzd@")){
			//cfzd@前缀表示Base64编码的地址
			url = url.replace("cfzd@","");
			// The text after the prefix is Base64-decoded with NO_WRAP, and the bytes become a
			// string in the platform default charset.
			url = new String(Base64.decode(url, Base64.NO_WRAP));
		}
		//国密才配置
		if(BaseApplication.DOMESTICCIPHER_ENABLE && request.url.startsWith(url) && request.url.contains(".json") && isEncodePayLoad(request.url)) {
			for(int i = 0; i < 3; i++){
				request.url = request.url.substring(request.url.indexOf("/") + 1);
			}
			// Checked on the stripped path, before a gateway prefix is added.
			boolean checkSvsSign = isCheckSvs(request.url);
			// The gateway prefix chosen here later decides in getClient which client carries the
			// call, so it must be set before request() runs.
			if(BaseApplication.isValid && null != BaseApplication.m_cert_client) {
				//有客户端证书时使用双向验签地址
				request.url = BaseApplication.GM_URL_VERIFY + request.url;
			}else{
				//其他情况使用单向验签地址
				request.url = BaseApplication.GM_URL_SIMPLE + request.url;
			}
			// 创建request构造器
			Request.Builder builder = new Request.Builder().url(request.url);
			addHeader(builder, request.paramMap);
			// 需要验签且有客户端证书时先对排序后的参数签名
			if(checkSvsSign && BaseApplication.isValid && null != BaseApplication.m_cert_client) {
				// A null body becomes empty, because URLDecoder.decode and the later concatenation
				// in signMessage need a string.
				if (request.body == null) {
					request.body = "";
				}
				// The signed text is the URL-decoded body plus checkSvsSign=1, split on &, sorted
				// lexicographically and re-joined: b=2&a=1 gives a=1&b=2&checkSvsSign=1. An empty
				// body gives &checkSvsSign=1, because the empty first piece sorts first.
				String decodedBody = URLDecoder.decode(request.body) + "&checkSvsSign=1";
				String[] bodyTemp = decodedBody.split("&");
				Arrays.sort(bodyTemp);
				String body = "";
				for (int i = 0; i < bodyTemp.length; i++) {
					body += bodyTemp[i] + "&";
				}
				// Drops the trailing & left by the join loop.
				body = body.substring(0, body.length() - 1);

				//客户端签名
				signMessage(request,builder,listener,body);
				// signMessage sends the request itself from the SDK callback, so nothing more is
				// done here.
				return;
			}
			//客户端无需签名验签
			Request realRequest = addBody(builder, request);
			request(request, realRequest, listener,request.timeoutMs);
			return;
		}
		//非国密或者国密非签名加密接口
		// 创建request构造器
		Request.Builder builder = new Request.Builder().url(request.url);
		addHeader(builder, request.paramMap);
		//客户端无需签名验签
		Request realRequest = addBody(builder, request);
		request(request, realRequest, listener,request.timeoutMs);
	}
	private boolean isEncodePayLoad(String url){
		//未配置时全部走客户端加解密
		boolean isencodePayLoad = true;
		String permitUrl = url;
		for(int j = 0; j < 4; j++){
			permitUrl = permitUrl.substring(permitUrl.indexOf("/")+1);
		}
		if(!TextUtils.isEmpty(BaseApplication.GM_ENCODEPAYLOAD)) {
			String allow[] = BaseApplication.GM_ENCODEPAYLOAD.split("\\|");
			isencodePayLoad = false;
			if (allow != null && allow.length > 0) {
				for (int i = 0; i < allow.length; i++) {
					if (!allow[i].startsWith("!")) {
						//非黑名单走客户端加解密
						if (permitUrl.startsWith(allow[i])) {
							isencodePayLoad = true;
						}
					} else {
						//黑名单不走客户端加解密
						String tempUrl = allow[i].substring(1);
						if (permitUrl.startsWith(tempUrl)) {
							isencodePayLoad = false;
							break;
						}
					}
				}
			}
		}
		return isencodePayLoad;
	}

	/**
	 * Takes the path already stripped of scheme and host and drops one more segment, so
	 * GM_CHECKSVS rules match the same part as in isEncodePayLoad. Unlike there, an empty list
	 * means no signature check. A matching ! rule returns false at once; otherwise any matching
	 * plain rule gives true.
	 */
	private boolean isCheckSvs(String url){
		boolean isCheckSvs = false;
		if(!TextUtils.isEmpty(BaseApplication.GM_CHECKSVS)) {
			String permitUrl = url.substring(url.indexOf("/")+1);
			String checkSvs[] = BaseApplication.GM_CHECKSVS.split("\\|");
			if (checkSvs != null && checkSvs.length > 0) {
				for (int i = 0; i < checkSvs.length; i++) {
					if (!checkSvs[i].startsWith("!")) {
						//非黑名单走验签
						if (permitUrl.startsWith(checkSvs[i])) {
							isCheckSvs = true;
						}
					} else {
						//黑名单不走验签
						String tempUrl = checkSvs[i].substring(1);
						if (permitUrl.startsWith(tempUrl)) {
							return false;
						}
					}
				}
			}
		}
		return isCheckSvs;
	}

	/**
	 * Chooses by the rewritten URL: a URL under either gateway that also contains .json and passes
	 * isEncodePayLoad gets a cipher client, and any other URL gets the plain client. Returns null
	 * when building a cipher client throws, and request() turns that into an error reply.
	 */
	private OkHttpClient getClient(WXRequest request){
		if((request.url.startsWith(BaseApplication.GM_URL_VERIFY) || request.url.startsWith(BaseApplication.GM_URL_SIMPLE)) && request.url.contains(".json") && isEncodePayLoad(request.url)) {
			if(BaseApplication.isValid && null != BaseApplication.m_cert_client) {
				//带客户端证书的国密双向认证
				if (!BaseApplication.GM_URL_VERIFY.equals(BaseApplication.GM_URL_SIMPLE)) {
					mOneWayClient = null;
					//每次按当前证书重新创建
					mTwoWayClient = null;
					// Any failure here, including the provider's IllegalArgumentException when the
					// user has no certificate, leaves mTwoWayClient null.
					try {
						String loginCentInfo = HybridCore.getInstance().readConfig("S_APP_LOGINCENT");
						String userName = "";
						String pin = "";
						if (!TextUtils.isEmpty(loginCentInfo)) {
							// The stored login info must have exactly three |-separated fields;
							// the first is the user name and the third the PIN, otherwise both
							// stay empty.
							String[] loginFields = loginCentInfo.split("\\|");
							if (loginFields != null && loginFields.length == 3) {
								userName = loginFields[0];
								pin = loginFields[2];
							}
						}
						IMSSDKCredentialedProvider provider = new IMSSDKCredentialedProvider(BaseApplication.getAppContext(), userName, pin);
						OkHttpClient.Builder builder = TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GM, false, true, BaseApplication.GM_CA_CENTS, provider);

						JSONObject config = GmuManager.getInstance().loadGmuConfig("main");
						if (config != null) {
							JSONObject configObj = config.optJSONObject("config");
							if (configObj != null) {
								JSONObject network = configObj.optJSONObject("network");
								if (network != null) {
									firstIpv4 = network.optBoolean("firstIpv4", true);
								}
							}
						}
						// HttpDns is only installed when firstIpv4 is true, which is also the
						// default.
						if (firstIpv4) {
							builder.dns(new HttpDns());
						}

						mTwoWayClient = builder.retryOnConnectionFailure(true).build();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return mTwoWayClient;
				}
			}
			// Reached without a certificate or when the gateways are equal; the one-way client is
			// built once and reused after that.
			mTwoWayClient = null;//无客户端证书时不用双向认证客户端
			if(mOneWayClient == null){
				try {
					OkHttpClient.Builder builder = TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GMThenGJ, false, true, BaseApplication.GM_CA_CENTS);

					JSONObject config = GmuManager.getInstance().loadGmuConfig("main");
					if (config != null) {
						JSONObject configObj = config.optJSONObject("config");
						if (configObj != null) {
							JSONObject network = configObj.optJSONObject("network");
							if (network != null) {
								firstIpv4 = network.optBoolean("firstIpv4", true);
							}
						}
					}
					if (firstIpv4) {
						builder.dns(new HttpDns());
					}

					mOneWayClient = builder.retryOnConnectionFailure(true).build();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return mOneWayClient;
		}else{
			//普通请求
			if (mPlainClient == null) {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				JSONObject config = GmuManager.getInstance().loadGmuConfig("main");
				if (config != null) {
					JSONObject configObj = config.optJSONObject("config");
					if (configObj != null) {
						JSONObject network = configObj.optJSONObject("network");
						if (network != null) {
							firstIpv4 = network.optBoolean("firstIpv4", true);
						}
					}
				}
				if (firstIpv4) {
					builder.dns(new HttpDns());
				}
				mPlainClient = builder.retryOnConnectionFailure(true).build();
			}
			return mPlainClient;
		}
	}

	private void request(WXRequest wxRequest, Request realRequest, final OnHttpListener listener,int timeoutMs) {
		OkHttpClient baseClient = getClient(wxRequest);
		if (baseClient == null) {
			//客户端创建失败（如证书不可用）时回复错误，页面不再空等
			WXResponse wxResponse = new WXResponse();
			wxResponse.statusCode = "-1";
			wxResponse.errorCode = "-1";
			wxResponse.errorMsg = "ERR_CLIENT_UNAVAILABLE";
			listener.onHttpFinish(wxResponse);
			return;
		}
		// newBuilder shares the cached client's pool and settings, so only the connect and read
		// timeouts change per call, both in milliseconds.
		OkHttpClient client = baseClient.newBuilder()
				.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.build();

		// bytesRead is narrowed to int for the listener, so counts above Integer.MAX_VALUE wrap.
		final ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
			@Override
			public void update(long bytesRead, long contentLength, boolean done) {
				if (listener != null){
					listener.onHttpResponseProgress((int) bytesRead);
				}
			}
		};

		// The network interceptor wraps each response body so that reads report progress; it goes
		// on a per-call copy, leaving the cached client as it was.
		client.newBuilder().addNetworkInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Response originalResponse = chain.proceed(chain.request());
				return originalResponse.newBuilder()
						.body(new ProgressResponseBody(originalResponse.body(), progressListener))
						.build();
			}
		}).build().newCall(realRequest).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if (listener == null){
					return;
				}
				WXResponse wxResponse = new WXResponse();
				wxResponse.statusCode = "-1";
				wxResponse.errorCode = "-1";
				wxResponse.errorMsg = e.getMessage();
				listener.onHttpFinish(wxResponse);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (listener == null){
					return;
				}
				WXResponse wxResponse = new WXResponse();
				wxResponse.statusCode = String.valueOf(response.code());
				// Headers are passed on before the body is read.
				listener.onHeadersReceived(response.code(), toMultimap(response.headers()));

				if (response.isSuccessful()){
					// bytes() reads the whole body into memory and closes it.
					wxResponse.originalData = response.body().bytes();
				}else{
					wxResponse.errorCode = String.valueOf(response.code());
					if (response.body()!=null){
						// Non-2xx replies keep the status as error code and the body text as the
						// message.
						wxResponse.errorMsg = readInputStream(response.body().byteStream());
					}
				}

				if (listener != null){
					listener.onHttpFinish(wxResponse);
				}
			}
		});
	}

	/**
	 * Read input stream to String
	 * @param inStream stream to read, may be null
	 * @return string, or null if the stream is null
	 * @throws IOException
	 */
	private String readInputStream(InputStream inStream) throws IOException {
		if(inStream==null)
			return null;
		StringBuilder result = new StringBuilder();
		// InputStreamReader without a charset decodes with the platform default; closing br also
		// closes inStream.
		BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
		char[] buffer = new char[2048];
		int count;
		while ((count = br.read(buffer)) != -1) {
			result.append(buffer, 0, count);
		}
		br.close();
		return result.toString();
	}

	public Map<String, List<String>> toMultimap(Headers headers){
		// CASE_INSENSITIVE_ORDER lets callers find Content-Type under any casing; each name keeps
		// all of its values in order.
		Map<String, List<String>> multimap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String name : headers.names()) {
			multimap.put(name, headers.values(name));
		}
		return multimap;
	}

	/**
	 * Add http request method and body
	 * @param builder
	 * @param mWXRequest
	 */
	private Request addBody(Request.Builder builder, WXRequest mWXRequest) {
		// A missing method becomes GET, and every method is upper-cased so permitsRequestBody and
		// OkHttp get a canonical name.
		if (TextUtils.isEmpty(mWXRequest.method)) {
			mWXRequest.method = "GET";
		}

		mWXRequest.method = mWXRequest.method.toUpperCase();
		//check if this http method permit request body
		if (HttpMethod.permitsRequestBody(mWXRequest.method)) {
			RequestBody requestBody = null;
			if (mWXRequest.body != null) {
				MediaType mediaType = null;
				//find content-type
				if (mWXRequest.paramMap != null) {
					Set<String> keySet = mWXRequest.paramMap.keySet();
					// Keys are matched case-insensitively; if several keys differ only in case,
					// the last one iterated wins.
					for (String key : keySet) {
						if (key == null) {
							continue;
						}
						String keyStr = key.toLowerCase();
						if (keyStr.equals("content-type")) {
							String contentType = mWXRequest.paramMap.get(key);
							if (contentType != null) {
								mediaType = MediaType.parse(contentType);
							}
						}
					}
				}
				//if no find content-type
				if (mediaType == null) {
					// Without a content-type entry, the body string is sent as UTF-8 labelled
					// application/octet-stream.
					mediaType = MediaType.parse("application/octet-stream; charset=utf-8");
				}
				requestBody = RequestBody.create(mediaType, mWXRequest.body);
			}

			//if requestBody == null, you need create a empty body
			if (requestBody == null) {
				requestBody = RequestBody.create(null, new byte[0]);
				return builder.method(mWXRequest.method, requestBody).build();
			} else {
				return builder.method(mWXRequest.method, requestBody).build();
			}

		}
		//not permit body
		return builder.method(mWXRequest.method, null).build();
	}

	private void addHeader(Request.Builder builder, Map<String, String> headers) {
		if (headers == null || headers.isEmpty()) {
			return;
		}

		Set<Map.Entry<String, String>> entries = headers.entrySet();
		String key = null;
		String value = null;
		for (Map.Entry<String, String> entry : entries) {
			key = entry.getKey();
			value = entry.getValue();
			// Entries with a null name or value are skipped instead of reaching OkHttp.
			if (key == null || value == null) {
				continue;
			}
			builder.addHeader(key, value);
		}
	}

	/**
	 * Signs body with the user's stored credentials. From the SDK callback, it then sends the
	 * request either with the signature or, when signing fails, to the app's own host with the
	 * failure text in place of the signature.
	 */
	public void signMessage(final WXRequest request, final Request.Builder builder, final OnHttpListener listener, final String body){
		String userName = "";
		String pin = "";
		String loginCentInfo = HybridCore.getInstance().readConfig("S_APP_LOGINCENT");
		if(!TextUtils.isEmpty(loginCentInfo)) {
			String[] loginFields = loginCentInfo.split("\\|");
			if (loginFields != null && loginFields.length == 3) {
				userName = loginFields[0];
				pin = loginFields[2];
			}
		}
		SignManager signManager;
		signManager = new SignManager(BaseApplication.getAppContext());
		signManager.sign(userName,
				pin,
				body.getBytes(), 2, new Result.ResultListener() {
					@Override
					public void handleResult(Result result) {
						// Result ID 000000 is the one treated as success, and the signature is in
						// the description.
						if(TextUtils.equals("000000", result.getResultID())){
							String signValue = result.getResultDesc();
							try {
								// The signature is URL-encoded so it can travel as a form value;
								// on error the raw value is used.
								signValue = URLEncoder.encode(new String(signValue.getBytes(), "UTF-8"), "UTF-8");
							}catch (Exception ex) {
								ex.printStackTrace();
							}
							// The sent body is sorted like the signed text but from the undecoded
							// request.body; SvsSign is appended after sorting, so it always comes
							// last.
							request.body = request.body + "&checkSvsSign=1";
							String[] bodyTemp = request.body.split("&");
							Arrays.sort(bodyTemp);
							request.body = "";
							for(int i =0; i < bodyTemp.length; i++){
								request.body += (bodyTemp[i] + "&");
							}
							request.body = request.body.substring(0, request.body.length()-1);
							request.body = request.body + "&SvsSign=" + signValue;
							Request realSvsRequest = addBody(builder, request);
							request(request,realSvsRequest,listener,request.timeoutMs);
						}else{
							//签名失败时改走原地址，并带上失败信息
							String signValue;
							if(TextUtils.isEmpty(result.getResultDesc())) {
								signValue = "客户端签名失败，SDK报错信息为空，resultCode=" + result.getResultID();
							}else{
								signValue = "客户端签名失败，resultCode=" + result.getResultID()+"，message="+result.getResultDesc();
							}
							String url = HybridCore.getInstance().getCurrentActivity().getString(R.string.app_url);
							if(url.startsWith("cfzd@")){
								//cfzd@前缀表示Base64编码的地址
								url = url.replace("cfzd@","");
								url = new String(Base64.decode(url, Base64.NO_WRAP));
							}
							//去掉国密地址的协议和主机，换回应用地址的协议和主机
							for(int i = 0; i < 3; i++){
								request.url = request.url.substring(request.url.indexOf("/") + 1);
							}
							Uri appUri = Uri.parse(url);
							request.url = appUri.getScheme() + "://" + appUri.getEncodedAuthority() + "/" + request.url;
							// 创建request构造器
							Request.Builder builderTemp = new Request.Builder().url(request.url);
							addHeader(builderTemp, request.paramMap);
							// The Uri-encoded failure message takes the signature's place, and no
							// checkSvsSign flag is added on this path.
							request.body = request.body + "&SvsSign=" + Uri.encode(signValue);
							Request realNoSvsRequest = addBody(builderTemp, request);
							request(request,realNoSvsRequest,listener,request.timeoutMs);
						}
					}
				});
	}
}
