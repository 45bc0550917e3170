package com.sybenex.android.mop.unity.utils;

import android.os.Bundle;

import com.sybenex.android.mop.utils.JsonUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class around JsonObject to read requested properties in a type-safe
 * manner
 */
public class SdkParams {
    private JSONObject _params = null;

    /**
     * Input must be a JSON object whose "Params" member is itself an object, or this throws
     * JSONException. Every getter reads only that inner object, e.g. {"Params":{"a":1}} gives
     * getInt("a") == 1.
     */
    public SdkParams(String params) throws JSONException {
        JSONObject root = new JSONObject(params);
        _params = root.getJSONObject("Params");
    }

    /**
     * Gets a boolean value for the given key - exception if the value is absent
     * or cannot be transformed into a boolean
     *
     * @param key
     * @return boolean at the given key
     * @throws JSONException if key is missing or the value cannot be
     *                       transformed into a boolean
     */
    public boolean getBoolean(String key) throws JSONException {
        return _params.getBoolean(key);
    }

    /**
     * Gets a int value for the given key - exception if the value is absent or
     * cannot be transformed into a int
     *
     * @param key
     * @return int at the given key
     * @throws JSONException if key is missing or the value cannot be
     *                       transformed into a int
     */
    public int getInt(String key) throws JSONException {
        return _params.getInt(key);
    }

    /**
     * Given key, returns the JsonPrimitive as a string, or null if the key is
     * missing or its value is null
     *
     * @throws JSONException if the value cannot be transformed into a String
     */
    public String getString(String key) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so a null value comes back as
        // null rather than as the text "null".
        return _params.isNull(key) ? null : _params.getString(key);
    }

    /**
     * Given key, returns the JsonPrimitive as a long
     * <p>
     * Exception if key is missing
     *
     * @throws JSONException if key is missing or the value cannot be
     *                       transformed into a long
     */
    public long getLong(String key) throws JSONException {
        return _params.getLong(key);
    }

    /**
     * Given key, returns the JsonPrimitive as a double or NaN if the key is
     * missing or the value could not be cast to a double
     */
    public double getDouble(String key) throws JSONException {
        // Unlike the other getters this never throws for a missing key. Missing or non-numeric
        // values give NaN, so callers must test with Double.isNaN.
        return _params.optDouble(key);
    }

    /**
     * Give key, returns a Double
     *
     * @param key key
     * @return Double if not null.
     * @throws JSONException
     */
    public Double optDouble(String key) throws JSONException {
        // Missing or JSON null gives null. A value that is present but not numeric still throws.
        return _params.isNull(key) ? null : _params.getDouble(key);
    }

    /**
     * Given key, returns a Map with String key and Object value
     */
    public Map<String, Object> getObjectMap(String key) throws JSONException {
        return _params.isNull(key) ? null : (Map<String, Object>) JsonUtils.toMap(_params.getJSONObject(key));
    }

    public Map<String, String> getStringMap(String key) throws JSONException {
        return _params.isNull(key) ? null : UnityUtils.getStringMapFromJsonObject(_params.getJSONObject(key));
    }

    public List<String> getStringList(String key) throws JSONException {
        // has() is also true for JSON null, but optJSONArray then returns null and
        // toJsonStringList maps that to null.
        return _params.has(key) ? UnityUtils.toJsonStringList(_params.optJSONArray(key)) : null;
    }

    public String[] getStringArray(String key) throws JSONException {
        JSONArray array = _params.optJSONArray(key);
        return array == null ? null : UnityUtils.getStringArrayFromJsonObject(array);
    }

    /**
     * Make a bundle from a JsonObject
     */
    public Bundle getBundle(String queryItemsKey) throws JSONException {
        JSONObject query_items_json = _params.optJSONObject(queryItemsKey);
        // Check if query_items_json is null.
        if (_params.isNull(queryItemsKey) || query_items_json.length() == 0) {
            return null;
        }
        Bundle bundle = new Bundle();
        Iterator it = query_items_json.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            // check value
            JSONArray valueArray = query_items_json.optJSONArray(key);
            Double valueDouble = query_items_json.optDouble(key);
            String valueString = query_items_json.optString(key);
            if (valueArray != null && valueArray.length() <= 0) {
                // 빈 배열인 경우
                bundle.putStringArray(key, new String[]{});
                continue;
            } else if (valueArray != null && !Double.isNaN(valueArray.optDouble(0))) {
                // 배열이며 배열안의 값이 Double로 변환가능한 경우
                double[] doubleValueArray = new double[valueArray.length()];
                for (int i = 0; i < valueArray.length(); ++i) {
                    // Only element 0 decided the type, so later elements that do not read as
                    // numbers are stored as NaN.
                    doubleValueArray[i] = valueArray.optDouble(i);
                }
                bundle.putDoubleArray(key, doubleValueArray);
                continue;
            } else if (valueArray != null && valueArray.optString(0) != null) {
                // 배열이며 배열안의 값이 String으로 변환가능한 경우
                String[] stringValueArray = new String[valueArray.length()];
                for (int i = 0; i < valueArray.length(); ++i) {
                    stringValueArray[i] = valueArray.optString(i);
                }
                bundle.putStringArray(key, stringValueArray);
                continue;
            }
            // 배열이 아닐경우
            if (!valueDouble.isNaN()) {
                bundle.putDouble(key, valueDouble);
                continue;
            }
            // 배열이 아니며 숫자로 변환할 수 없는 경우는 문자열로 처리한다.
            if (valueString != null) {
                bundle.putString(key, valueString);
                continue;
            }
            throw new JSONException("Unable to transform json to bundle " + queryItemsKey);
        }
        return bundle;
    }

    public String getCallbackId() throws JSONException {
        // The callback id travels inside Params. sendMessage with a callbackId writes it back
        // under the same "_callbackId" key so the Unity side can match the reply.
        return getString("_callbackId");
    }

    public JSONObject getJsonObject(String key) throws JSONException {
        return _params.isNull(key) ? null : _params.getJSONObject(key);
    }

}
