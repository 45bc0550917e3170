/*
 * Builds and sends one authenticated JSON API call through Volley and turns the outcome into an
 * HttpResponse for a Listener. The caller sets host, path, params, token, flag bits and timeout,
 * then calls execute or executeMapRequest. doApiRequest joins host and path and queues an
 * anonymous StringRequest whose getHeaders, getBody and parseNetworkResponse read this object's
 * fields. Volley hands the result to the HttpResponseHandler, which calls back onResponse, and
 * onResponse forwards it to mListener. Each instance takes a transaction id from a static counter,
 * so its log lines can be matched up.
 */
package com.sybenex.android.mop.api;

import android.text.TextUtils;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.utils.LogUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class BaseHttpRequest {
	private static final String TAG = "BaseHttpRequest";

	protected NcAccessToken mAccessToken;

	private int mMethod;

	protected String mUrl;
	private String mHost;
	private String mAppId;
	private String mAppSignature;

	private JSONObject mParams;
	/**
	 * Bit set of RequestType flags tested by hasFlagBit; e.g. jwt|body (1|32 = 33) signs an empty
	 * request object into the token and sends params as the body.
	 */
	private int mRequestType;
	/**
	 * Milliseconds passed to Volley's DefaultRetryPolicy as the initial socket timeout.
	 */
	private int mTimeout;
	/**
	 * Number of Volley retries; the default of 0 means a single attempt.
	 */
	private int mRetryCount = 0;
	private AtomicBoolean refreshed = new AtomicBoolean(false);

	private Listener mListener;

	private ResponseType mResponseType;

    private HttpResponseHandler mResponseHandler;

    /**
     * Date header of the latest network response, written on Volley's worker thread in
     * parseNetworkResponse; null until a response arrives.
     */
    private String mResponseServerDate;

    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Two process-wide queues, each created lazily on first use and shared by every request that
     * uses it.
     */
    private static RequestQueue mRequestQueue;
    private static RequestQueue mMapRequestQueue;

	public static final int FLAG_NULL = 0;

	/*HTTP header keys*/
    public static final String HTTP_DATE_HEADER = "Date";

	/**
	 * The auth scheme bits (jwt, bearer) sit in the low bits and the placement bits (header, body)
	 * are 16 and 32, so one int holds both; jwt is tested before bearer, so a value with both set
	 * uses JWT.
	 */
	public class RequestType {
		public static final int jwt = 1;
		public static final int bearer = 2;
		public static final int header = 1 << 4;
		public static final int body = 1 << 5;

	}
	public static final int MAX_RETRY_COUNT = 2;

	public interface Listener {
		void onResponse(HttpResponse response);
		void onError(HttpResponse response);
	}

	public enum ResponseType {
		object, array
	}

	public BaseHttpRequest(int method, String url, JSONObject params, NcAccessToken accessToken, Integer requestType, ResponseType responseType, int timeout, Listener listener) {
		mMethod = method;
		mUrl = url;
		mParams = params;
		// Null picks jwt|header (1|16 = 17): params go inside the signed JWT, and since the body
		// bit (32) is absent, no request body is sent.
		mRequestType = (requestType == null) ? (RequestType.jwt | RequestType.header) : requestType;
		mAccessToken = accessToken;
		mListener = listener;

		mResponseType = (responseType == null) ? ResponseType.object : responseType;

		mTimeout = timeout;

		// The handler keeps a back reference to this request and acts as both the Volley success
		// listener and the Volley error listener.
		mResponseHandler = new HttpResponseHandler(this);

		// Host and app credentials are read from the SDK once, here; setHost and setAppInfo
		// override them before execute.
		mHost = NcEnvironment.get().getApiUrl();
		mAppId = NcMobileSdk.getAppId();
		mAppSignature = NcMobileSdk.getAppSignature();

		mResponseServerDate = null;

	}

	public void setHost(String host) {
		mHost = host;
	}

    public void setAppInfo(String appId, String appSignature) {
        mAppId = appId;
        mAppSignature = appSignature;
    }


	public String getHost() {
		return mHost;
	}

	public void setUrl(String url){
		mUrl = url;
	}

	public String getUrl(){
		return mUrl;
	}

	public void setRetry(int retry) {
		mRetryCount = retry;
	}

	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}

	public int getTimeout() {
		return mTimeout;
	}

	public void setRefreshed() {
		refreshed.set(true);
	}

	public boolean isRefreshed() {
		return refreshed.get();
	}

	public Listener getListener() {
		return mListener;
	}

	public String getResponseServerDate() {
		return mResponseServerDate;
	}

	public void setResponseType(ResponseType responseType) {
		mResponseType = responseType;
	}

	public ResponseType getResponseType(){
		return mResponseType;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public static RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(NcMobileSdk.getApplicationContext());
		}
		return mRequestQueue;
	}

	private RequestQueue getMapRequestQueue() {
		if (mMapRequestQueue == null) {
			mMapRequestQueue = Volley.newRequestQueue(NcMobileSdk.getApplicationContext());
		}
		return mMapRequestQueue;

	}

	public void execute() {
		executeRequestInternal(getRequestQueue());
	}

	public void executeMapRequest() {
		executeRequestInternal(getMapRequestQueue());
	}

	/**
	 * An empty or null host stops here: the listener gets NOT_SET_SERVER_URL synchronously on the
	 * calling thread, onStart is not called and nothing is queued.
	 */
	private void executeRequestInternal(RequestQueue requestQueue) {
		if (TextUtils.isEmpty(mHost)) {
			LogUtils.e(TAG, "Http host is not set.");
			if (mListener != null) {
				NcJSONObject error = NcError.buildErrorJsonObject(NcError.Error.NOT_SET_SERVER_URL, "Http host is not set.");
				HttpResponse response = new HttpResponse(this, null, error);
				mListener.onError(response);
			}
			return;
		}

		onStart();

		doApiRequest(requestQueue, mMethod, mUrl, mParams, mAccessToken);
	}

	/**
	 * Hook for subclasses, run just before the request is queued; empty by default.
	 */
	protected void onStart() {
	}

	private StringRequest doApiRequest(RequestQueue requestQueue, int method, String url, final JSONObject params, final NcAccessToken accessToken) {
		// Plain concatenation with no separator, so host "a" and path "/b" give "a/b"; the path
		// has to carry any slash it needs.
		url = mHost + url;
		StringRequest request = new StringRequest(method, url, mResponseHandler, mResponseHandler) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Volley calls this at send time, so the token's iat and its signature are
				// computed then, not when the request is built.
				Map<String, String> headers = new HashMap<String, String>();

				JSONObject wrappedParams = (hasFlagBit(RequestType.header)) ? params : null;
				String authorization = null;
				// With neither jwt nor bearer set, authorization stays null and the Authorization
				// entry is mapped to null.
				if (hasFlagBit(RequestType.jwt)) {
					authorization = HttpHelper.buildJwtHeader(accessToken, (wrappedParams == null) ? new JSONObject() : wrappedParams, mAppId, mAppSignature);
				} else if (hasFlagBit(RequestType.bearer)) {
					authorization = HttpHelper.buildBearerHeader(accessToken.getValue());
				}

				headers.put("Authorization", authorization);
                headers.put("charset", DEFAULT_ENCODING);
                headers.put("User-Agent", HttpHelper.buildUserAgent());
                headers.put("Accept-Encoding", "identity");
                headers.put("Accept-Language", NcMobileSdk.getLanguageCode());

				// The credential itself is never written to the log
				log("API Authorization", (authorization == null) ? null : "(hidden)");
                log("API User-Agent", HttpHelper.buildUserAgent());
                log("API Accept-Language", NcMobileSdk.getLanguageCode());

				return headers;
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				// Without the body bit Volley sends no body; with it, params are serialized as
				// UTF-8 JSON, matching the content type declared below.
				if (hasFlagBit(RequestType.body)) {
					try {
						return params.toString().getBytes(DEFAULT_ENCODING);
					} catch (UnsupportedEncodingException e) {
						LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
					}
				}
				return null;
			}

			@Override
			public String getBodyContentType() {
				return "application/json;charset=" + DEFAULT_ENCODING;
			}

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Records the server Date header before the base class decodes the body; a missing
                // header stores null, and any exception is only logged so parsing still goes on.
                try {
                    Map<String, String> headers = response.headers;
                    String getDate = headers.get(HTTP_DATE_HEADER);
                    log("parseNetworkResponse headers getDate : ", getDate);

                    mResponseServerDate = getDate;

                } catch(Exception e)
                {
                    LogUtils.e(TAG,"parseNetworkResponse Exception: ", e);
                }


                return super.parseNetworkResponse(response);
            }
        };

		log("API URL", url);
		log("API Method", String.valueOf(method));
		log("API Params", (params == null) ? "" : params.toString());

		request.setShouldCache(false);
		// A backoff multiplier of 0 keeps the timeout the same on every retry; e.g. timeout 10000
		// with retry 2 allows up to three attempts of 10 s each.
		request.setRetryPolicy(buildRetryPolicy(mTimeout, mRetryCount, 0));
		requestQueue.add(request);

		return request;
	}

	/**
	 * A non-null error wins even when data is also given; the listener gets onError or onResponse,
	 * and the same HttpResponse is returned to the caller either way.
	 */
	public HttpResponse onResponse(NcJSONObject data, NcJSONObject error) {
		HttpResponse response;
		if (error != null) {  // ERROR
			response = new HttpResponse(this, null, error);
			if (mListener != null) {
				mListener.onError(response);
			}
		} else {  // SUCCESS
			response = new HttpResponse(this, data, null);
			if (mListener != null) {
				mListener.onResponse(response);
			}
		}
		return response;
	}

	/**
	 * True only when every bit of bit is set; e.g. for 17 (jwt|header), hasFlagBit(2) computes
	 * 17&2 = 0, so bearer is off.
	 */
	private boolean hasFlagBit(int bit) {
		int result = (mRequestType) & (bit);
		return result == bit;
	}

	private long getTxId() {
		return mTxId;
	}

	/**
	 * Writes label[txId]: value at debug level, e.g. API URL[3]: followed by the URL, and only
	 * while the environment has logging enabled.
	 */
	public void log(String format, String s) {
		if (NcEnvironment.get().getCurrentEnableLog()) {
			LogUtils.d(TAG, String.format("%s[%d]: %s", format, getTxId(), s));
		}
	}

	private DefaultRetryPolicy buildRetryPolicy(int timeout, int retry, float backOff) {
		return new DefaultRetryPolicy(timeout, retry , backOff) {
			@Override
			public void retry(VolleyError error) throws VolleyError {
				// The base policy raises the count and grows the timeout, or rethrows when no
				// attempts remain, so the log line runs only when another attempt follows.
				super.retry(error);
				LogUtils.n(TAG, "DefaultRetryPolicy Retry = " + getCurrentRetryCount());
			}
		};
	}

	/**
	 * Each new instance takes the next id from this counter, starting at 0, during field
	 * initialization and before the constructor body runs.
	 */
	private static AtomicLong mMaxTransactionId = new AtomicLong(0);
	private long mTxId = mMaxTransactionId.getAndIncrement();
}
