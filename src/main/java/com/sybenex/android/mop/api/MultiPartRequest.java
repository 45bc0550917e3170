/*
 * StringRequest for multipart form-data uploads. It holds header, string field and file maps,
 * declares a multipart content type with a fixed boundary, and decodes the reply using the charset
 * named in the response headers. The field and file maps are exposed through getters; this class
 * adds no body of its own.
 */
package com.sybenex.android.mop.api;

import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.utils.LogUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MultiPartRequest extends StringRequest {

    private static final String TAG = "MultiPartRequest";

    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * The class hashCode stays the same within one process but may differ between runs, so all
     * requests in a run share one boundary.
     */
    public static final String BOUNDARY = "------------------" + MultiPartRequest.class.hashCode();

    private Map<String, File> fileUploads = new HashMap<String, File>();
    private Map<String, String> stringUploads = new HashMap<String, String>();
    private Map<String, String> headers = new HashMap<String, String>();

    public MultiPartRequest(int method, String url, Map<String, String> headerParams, Map<String, String> stringParams,
                            Map<String, File> fileParams, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

        // Non-null maps are kept as given rather than copied, so later changes by the caller show
        // up in the request; a null argument keeps the empty default.
        if (headerParams != null) this.headers = headerParams;
        if (stringParams != null) this.stringUploads = stringParams;
        if (fileParams != null) this.fileUploads = fileParams;

    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (this.headers == null) this.headers = new HashMap<String, String>();
        // These entries are written into the caller's header map on every call and overwrite any
        // value the caller set for the same keys.
        this.headers.put("charset", DEFAULT_ENCODING);
        this.headers.put("User-Agent", HttpHelper.buildUserAgent());
        this.headers.put("Accept-Encoding", "identity");
        this.headers.put("Accept-Language", NcMobileSdk.getLanguageCode());

        LogUtils.d(TAG, "API User-Agent: %s", HttpHelper.buildUserAgent());
        LogUtils.d(TAG, "API Accept-Language: %s", NcMobileSdk.getLanguageCode());
        return this.headers;
    }

    public Map<String, File> getFileUploads() {
        return fileUploads;
    }

    public Map<String, String> getStringUploads() {
        return stringUploads;
    }

    @Override
    public String getBodyContentType() {
        // Whatever writes the parts has to separate them with BOUNDARY, or the server cannot split
        // them.
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from HttpHeaderParser.parseCharset(response.headers). If that charset is not supported, a
            // ParseError result is returned instead of throwing.
            String parsed = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // Cache metadata is still parsed from the headers, even though the client turns
            // caching off for these requests.
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException ex) {
            return Response.error(new ParseError(ex));
        }
    }
}
