/*
 * A JSONObject whose put overloads log a JSONException and return null instead of throwing, plus
 * static factories that build error objects. Every buildError overload ends in the four-argument
 * one, which writes the keys domain, error, message and extras. buildNpError reads "error" and
 * "text" from a server error object, strips fixed keys from it, and copies whatever is left into
 * extras.
 */
package com.sybenex.android.mop.api;

import android.text.TextUtils;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcJSONObject extends JSONObject{
    private static final String TAG = NcJSONObject.class.getSimpleName();

    /**
     * Built from the simple class name, so it reads "_KEY_ARRAY_NcJSONObject".
     */
    final static public String KEY_ARRAY = "_KEY_ARRAY_"+TAG;

    public NcJSONObject ()
    {
        super ();
    }

    /**
     * Copies by serializing jobj to text and parsing it again, so the new object shares no map
     * with jobj; a parse failure propagates as JSONException.
     */
    public NcJSONObject (JSONObject jobj) throws JSONException {
        this(jobj.toString());
    }

    public NcJSONObject (String json) throws JSONException
    {
        super (json);
    }

    public NcJSONObject (Map paramsMap)
    {
        super (paramsMap);
    }

    public static NcJSONObject toNcJsonObject(JSONObject jsonObject) throws JSONException {
        return new NcJSONObject(jsonObject);
    }

    /**
     * httpResponse must be non-null; a null getError() result is handled by the overload below.
     */
    public static NcJSONObject buildNpError(NcError.Domain domain, HttpResponse httpResponse){
        return buildNpError(domain, httpResponse.getError());
    }

    public static NcJSONObject buildNpError(NcError.Domain domain, NcJSONObject error){
        // With a null error object the result carries errno 0, no message and no extras.
        int errno = 0;
        String msg = null;
        JSONObject extras = null;

        if (error != null) {
            // optInt gives 0 and optString gives "" when the key is missing, so a partial error
            // object still yields values.
            errno = error.optInt("error");
            msg = error.optString("text");

            // Remove npsdk default key/value
            error.remove("error");
            error.remove("text");
            error.remove("line");
            error.remove("module");
            error.remove("product");
            error.remove("server");

            // The removals above change the caller's object, and the copy is taken after them, so
            // extras hold only the leftover keys: {"error":5,"text":"x","foo":1} gives errno 5,
            // msg "x" and extras {"foo":1}. If the copy fails, extras stay null.
            try {
                extras = new JSONObject(error.toString());
            } catch (JSONException e) {
                LogUtils.e(TAG, "JSONException : ", e);
            }
        }

        return buildError(domain.getDomainCode(), errno, msg, extras);
    }

    public static NcJSONObject buildError(NcError.Domain errorDomain, NcError.Error error){
        return buildError(errorDomain, error, null);
    }

    public static NcJSONObject buildError(NcError.Domain errorDomain, NcError.Error error, String message){
        String msg = message;
        // A null or empty message is replaced with text built from the two enums' toString values.
        if(TextUtils.isEmpty(message)){
            msg = String.format("(domain : %s, error : %s)", errorDomain, error);
        }

        return buildError(errorDomain.getDomainCode(), error.getErrorCode(), msg, null);
    }

    public static NcJSONObject buildError(int domainCode, int errorCode, String message){
        return buildError(domainCode, errorCode, message, null);
    }

    /**
     * put with a null value removes the key in org.json, so a null message or null extras leaves
     * that key out instead of storing JSON null.
     */
    public static NcJSONObject buildError(int domainCode, int errorCode, String message, JSONObject extras){
        NcJSONObject obj = new NcJSONObject();
        obj.put("domain" , domainCode);
        obj.put("error"  , errorCode);
        obj.put("message", message);
        obj.put("extras" , extras);

        return obj;
    }

    /**
     * Each put override keeps the parent's behaviour but turns a JSONException, for example from a
     * null name, into a log line and a null return value.
     */
    @Override
    public JSONObject put(String name, boolean value){
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return null;
    }

    /**
     * Besides a null name, a NaN or infinite double makes the parent throw, so this returns null
     * for those values.
     */
    @Override
    public JSONObject put(String name, double value){
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return null;
    }

    @Override
    public JSONObject put(String name, int value){
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return null;
    }

    @Override
    public JSONObject put(String name, long value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return null;
    }

    @Override
    public JSONObject put(String name, Object value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return null;
    }
}
