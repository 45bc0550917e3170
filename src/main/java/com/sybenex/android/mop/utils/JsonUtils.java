/*
 * Converts org.json values into plain Java collections. toMap walks an object's keys and passes
 * each value to toValue, which calls back into toMap for nested objects and loops over nested
 * arrays, so the whole tree becomes Maps, Lists and leaf values. JSONObject.NULL becomes Java null
 * along the way. toJsonObjectList only unwraps the top level of an array and leaves its elements
 * as JSONObjects.
 */
package com.sybenex.android.mop.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Summary - JSON 과 Map, List 사이의 변환
 */
public class JsonUtils {

    /**
     * JSONObject 를 Map 으로 바꾼다. 안의 객체와 배열도 Map 과 List 로 바뀐다.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A HashMap keeps no key order, so the order of the keys in the source object is lost.
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    /**
     * JSONArray 의 객체들. null 이면 빈 목록.
     */
    public static List<JSONObject> toJsonObjectList(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws JSONException for any element that is not an object, so a
                // mixed array fails as a whole rather than having that element skipped.
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
