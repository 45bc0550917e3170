/*
 * Bridges Volley callbacks for one BaseHttpRequest: success strings become NcJSONObject data, and
 * Volley errors become NcError error objects. Every path ends in mRequest.onResponse, which builds
 * the HttpResponse and notifies the request's listener. The request's ResponseType decides whether
 * a success body is parsed as an object or as an array.
 */
package com.sybenex.android.mop.api;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class HttpResponseHandler implements Response.ErrorListener, Response.Listener<String> {
    private static final String TAG = "HttpResponseHandler";

    private BaseHttpRequest mRequest;

    public HttpResponseHandler (BaseHttpRequest request) {
        mRequest = request;
    }

    // Response.ErrorListener 작업중 에러 처리
    @Override
    public void onErrorResponse(VolleyError volleyError) {

        // A null error is ignored, and the request's listener is never called.
        if (volleyError != null) {
            // NoConnectionError extends Volley's NetworkError, so it has to be tested before the
            // NetworkError branch or it would map to NETWORK_ERROR.
            if (volleyError instanceof NoConnectionError)
            {
                onError(NcError.Error.NETWORK_NO_CONNECTION, volleyError.getMessage());
            }
            else if (volleyError instanceof TimeoutError)
            {
                onError(NcError.Error.NETWORK_TIMEOUT, volleyError.getMessage());
            }
            else if (volleyError instanceof NetworkError)
            {
                onError(NcError.Error.NETWORK_ERROR, volleyError.getMessage());
            }
            else if (volleyError instanceof ServerError)
            {
                // When this check matches 500, the bytes in volleyError.networkResponse.data are parsed as a JSON
                // error object and passed on unchanged. Text that is not JSON becomes
                // INVALID_JSON_DATA carrying that text.
                if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 500) {
                    String errorMessage = null;
                    try
                    {
                        errorMessage = new String(volleyError.networkResponse.data);
                        mRequest.log("API Error", errorMessage);

                        // A parseable body reaches the listener as the error object itself,
                        // without an NcError wrapper.
                        NcJSONObject error = new NcJSONObject(errorMessage);
                        mRequest.onResponse(null, error);
                    }
                    catch ( JSONException e)
                    {
                        onError(NcError.Error.INVALID_JSON_DATA, errorMessage);
                    }
                    catch (Exception e)
                    {
                        onError(NcError.Error.UNKNOWN, e.getMessage());
                    }
                }
                else {
                    // Any other server status maps to UNAVAILABLE_SERVER with the raw body text,
                    // or with null when there is no body.
                    String errorMessage = (volleyError.networkResponse != null && volleyError.networkResponse.data != null)
                            ? new String(volleyError.networkResponse.data)
                            : null;
                    onError(NcError.Error.UNAVAILABLE_SERVER, errorMessage);
                }
            }
            else {
                // Other Volley errors, such as auth or parse failures, fall back to UNKNOWN.
                onError(NcError.Error.UNKNOWN, volleyError.getMessage());
            }
        }
    }

    // Response.Listener<String> 응답 처리
    @Override
    public void onResponse(String response) {
        try
        {
            mRequest.log("API Success", response);
            // An object response is parsed directly, so JSON text that is an array fails here and
            // becomes INVALID_JSON_DATA.
            if (mRequest.getResponseType() == BaseHttpRequest.ResponseType.object) {
                NcJSONObject data = new NcJSONObject(response);
                mRequest.onResponse(data, null);
            } else {
                // Arrays are wrapped so listeners always get an object; e.g. [1,2] becomes an
                // object whose NcJSONObject.KEY_ARRAY entry holds [1,2].
                JSONArray jsonArray = new JSONArray(response);
                NcJSONObject data = new NcJSONObject();
                data.put(NcJSONObject.KEY_ARRAY, jsonArray);
                mRequest.onResponse(data, null);
            }
        }
        catch (JSONException e)
        {
            LogUtils.e(TAG,"JSONException : ", e);
            // The raw text is passed on so the listener can see what failed to parse.
            onError(NcError.Error.INVALID_JSON_DATA, response);
        }
    }

    // 작업 결과가 에러인 경우
    private void onError(NcError.Error error, String message) {
        // Shared exit for local failures: it builds the standard error object, logs it with the
        // transaction id and dispatches it the same way as a server error.
        NcJSONObject errorObject = NcError.buildErrorJsonObject(error, message);
        mRequest.log("API Error", errorObject.toString());
        mRequest.onResponse(null, errorObject);
    }
}
