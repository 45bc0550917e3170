/*
 * Builds NcResult objects, each holding an optional data NcJSONObject and an optional error
 * NcJSONObject. The success builders fill only data. The error builders fill only the error,
 * either taken as given or made by NcJSONObject.buildError or buildNpError from a domain plus an
 * HTTP response, an error code, or a code and message. The build methods can set both, and
 * build(String) splits a JSON text into its "data" and "error" members.
 */
package com.sybenex.android.mop.utils;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public class NcResultBuilder {
    private static final String TAG = "NcResultBuilder";

    public static NcResult buildSuccess() {
        // Both parts are null: a success with no payload.
        return new NcResult(null, null);
    }

    /**
     * Unlike build(String), invalid JSON here gives null rather than an error result, so callers
     * must check for null.
     */
    public static NcResult buildSuccess(final String dataValue) {
        try {
            return new NcResult(new NcJSONObject(dataValue), null);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
            return null;
        }
    }

    public static NcResult buildSuccess(JSONObject dataValue) {
        try {
            // Turns the object into a string and parses it again, so the result holds a separate
            // NcJSONObject instead of wrapping the given JSONObject.
            return new NcResult(new NcJSONObject(dataValue.toString()), null);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
            return null;
        }
    }

    public static NcResult buildSuccess(NcJSONObject dataValue) {
        return new NcResult(dataValue, null);
    }

    public static NcResult buildError(final NcJSONObject errorValue) {
        return new NcResult(null, errorValue);
    }

    public static NcResult buildError(NcError.Domain domain, HttpResponse response) {
        return new NcResult(null, NcJSONObject.buildNpError(domain, response));
    }

    public static NcResult buildError(NcError.Domain domain, NcError.Error Error) {
        return new NcResult(null, NcJSONObject.buildError(domain, Error));
    }

    public static NcResult buildError(NcError.Domain domain, NcError.Error Error, String message) {
        return new NcResult(null, NcJSONObject.buildError(domain, Error, message));
    }

    public static NcResult buildError(int domain, int error, String message) {
        return new NcResult(null, NcJSONObject.buildError(domain, error, message));
    }

    public static NcResult build(final String value) {
        // Starts empty, so text with neither key, e.g. "{}", gives a result whose data and error
        // are both null.
        NcResult result = new NcResult(null, null);
        try {
            NcJSONObject json = new NcJSONObject(value);
            // optJSONObject returns null for a missing key or a value that is not an object, so
            // {"data":1} leaves data unset. Both keys can be present, e.g. {"data":{},"error":{}}
            // sets both.
            JSONObject dataValue = json.optJSONObject("data");
            JSONObject errorValue = json.optJSONObject("error");
            if (dataValue != null) {
                result.setData(new NcJSONObject(dataValue));
            }
            if (errorValue != null) {
                result.setError(new NcJSONObject(errorValue));
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
            // Text that is not a JSON object becomes an error result with domain BUILD_RESULT and
            // INVALID_JSON_DATA instead of an exception.
            result.setError(NcJSONObject.buildError(NcError.Domain.BUILD_RESULT, NcError.Error.INVALID_JSON_DATA));
        }
        return result;
    }

    public static NcResult build(NcJSONObject dataValue, NcJSONObject errorValue) {
        return new NcResult(dataValue, errorValue);
    }

    public static NcResult build(NcJSONObject dataValue, NcError.Domain domain, HttpResponse response) {
        return new NcResult(dataValue, NcJSONObject.buildNpError(domain, response));
    }

    public static NcResult build(NcJSONObject dataValue, NcError.Domain domain, NcError.Error Error) {
        return new NcResult(dataValue, NcJSONObject.buildError(domain, Error));
    }

    public static NcResult build(NcJSONObject dataValue, NcError.Domain domain, NcError.Error Error, String message) {
        return new NcResult(dataValue, NcJSONObject.buildError(domain, Error, message));
    }
}
