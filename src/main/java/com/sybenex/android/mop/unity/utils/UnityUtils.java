/*
 * Sends native results back to Unity and converts between the string and JSON formats that cross
 * that bridge. Results are serialized with NcResult.toJsonString and can be tagged with a
 * top-level _callbackId field, the same field SdkParams.getCallbackId reads on the way in. Every
 * send path here ends in UnityPlayer.UnitySendMessage with a game object name, a method name and
 * one string body. The error helpers build an NcJSONObject error, wrap it as the second argument
 * of an NcResult, send it, then log. The other static helpers decode newline-separated Base64
 * payloads, flatten JSON into Java collections, parse timestamps and show diagnostic dialogs, and
 * none of them keep state.
 */
package com.sybenex.android.mop.unity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityUtils {
    private static final String TAG = "UnityUtils";

    public static void sendMessage(String objName, String method, NcResult result) {
        UnityUtils.sendMessage(objName, method, result.toJsonString());
    }

    /**
     * Parses the serialized result again so the callback id can be added as a top-level field.
     * With a null callbackId the plain JSON is sent. If the reparse fails, the JSONException is
     * swallowed and the untagged JSON goes out, so Unity still gets a reply, but without an id.
     */
    public static void sendMessage(String objName, String method, NcResult result, String callbackId) {
        String returnValue = result.toJsonString();

        if (callbackId != null) {
            try {
                NcJSONObject json = new NcJSONObject(result.toJsonString());
                json.put("_callbackId", callbackId);
                returnValue = json.toString();
            } catch (JSONException jsonException) {
                // pass
            }
        }
        UnityUtils.sendMessage(objName, method, returnValue);
    }

    /**
     * Prefixes the text with "JSON Exception : " both in the error payload and in the debug log.
     * The NcResult takes a null first argument and the error object second. The overload below
     * does the same but sends through the callback-id tagging path.
     */
    public static void sendJsonErrorMessage(String className, String objName, String method, NcError.Domain domain, NcError.Error error, String errorMessage) {
        NcJSONObject overviewJsonObj = NcJSONObject.buildError(domain, error, "JSON Exception : " + errorMessage);
        UnityUtils.sendMessage(objName, method, new NcResult(null, overviewJsonObj));
        LogUtils.d(className, "JSON Exception : " + errorMessage);
    }

    public static void sendJsonErrorMessage(String className, String objName, String method, NcError.Domain domain, NcError.Error error, String errorMessage, String callbacId) {
        NcJSONObject overviewJsonObj = NcJSONObject.buildError(domain, error, "JSON Exception : " + errorMessage);
        UnityUtils.sendMessage(objName, method, new NcResult(null, overviewJsonObj), callbacId);
        LogUtils.d(className, "JSON Exception : " + errorMessage);
    }

    /**
     * Always uses the UNKNOWN error code, whatever the exception type. The exception message goes
     * into the payload, and the message and stack trace go into the debug log.
     */
    public static void sendUnknownErrorMessage(String className, String objName, String method, NcError.Domain domain, Exception e, String callbackId) {
        NcJSONObject errorJson = NcJSONObject.buildError(domain, NcError.Error.UNKNOWN, "Unkown Exception : " + e.getMessage());
        UnityUtils.sendMessage(objName, method, new NcResult(null, errorJson), callbackId);
        LogUtils.d(className, "Unknown Exception : %s\n%s", e.getMessage(), e.getStackTrace());
    }

    /**
     * Every other send helper here ends in this call, which delivers the string body to the named
     * method on the named game object.
     */
    public static void sendMessage(String objName, String method, String messageBody) {
        UnityPlayer.UnitySendMessage(objName, method, messageBody);
    }

    /**
     * Null or empty input returns null, not an empty list. Otherwise each line split on "\n" is
     * Base64 decoded with NO_WRAP and turned into a String with the platform default charset. The
     * list keeps line order, with one entry per line.
     */
    public static ArrayList<String> stringWithDelimeterToArrayList(String string) {
        if (TextUtils.isEmpty(string)) return null;

        String[] lines = string.split("\n");
        ArrayList<String> array = new ArrayList<String>();
        for (String line : lines) {
            array.add(getBase64DecodedString(line));
        }
        return array;
    }

    /**
     * Expects one key=value entry per line, with a plain-text key and a Base64 value. For
     * "k1=v1\nk2=v2" the map holds k1 and k2 with their decoded values. A repeated key keeps the
     * last line's value, and a line the helper cannot split adds null entries.
     */
    public static Map<String, String> stringWithDelimeterToStringMap(String string) {
        if (TextUtils.isEmpty(string)) return null;

        String[] lines = string.split("\n");
        Map<String, String> map = new HashMap<String, String>();
        for (String line : lines) {
            String[] tuple = getSplitStringWithDelimeter(line);
            map.put(tuple[0], tuple[1]);
        }
        return map;
    }

    public static Map<String, Long> stringWithDelimeterToLongMap(String string) {
        if (TextUtils.isEmpty(string)) return null;

        String[] lines = string.split("\n");
        Map<String, Long> map = new HashMap<String, Long>();
        for (String line : lines) {
            String[] tuple = getSplitStringWithDelimeter(line);
            // parseLong runs on the decoded text, so each value must decode to decimal digits. A
            // null or non-numeric value throws NumberFormatException out of the method.
            map.put(tuple[0], Long.parseLong(tuple[1]));
        }
        return map;
    }

    /**
     * base64로 인코딩된 문자열을 base64로 디코딩한다.
     */
    private static String getBase64DecodedString(String encodedString) {
        return new String(Base64.decode(encodedString, Base64.NO_WRAP));
    }

    /**
     * =을 기준으로 스트링을 스플릿하고, 해당 스트링들을 반환한다.
     */
    private static String[] getSplitStringWithDelimeter(String string) {
        String[] pair = new String[2];
        // indexOf finds the first "=", so any later "=" characters, such as Base64 padding, stay
        // in the value. With no "=" the index is -1, so substring throws, the warning is logged
        // and both slots stay null.
        int delimePos = string.indexOf("=");
        try {
            pair[0] = string.substring(0, delimePos);
            pair[1] = getBase64DecodedString(string.substring(delimePos + 1));
        } catch (Exception e) {
            LogUtils.w(TAG, "String parsing error : ", e);
        }
        return pair;
    }

    /**
     * JsonArray 타입을 String 타입의 List로 변환한다.
     *
     * @param jsonArray String으로 변환할 JsonArray
     * @return 변환 완료된 String List
     */
    public static List<String> toJsonStringList(JSONArray jsonArray) {
        // A null array gives null. Otherwise elements are read in order with optString, so
        // non-string values are added in their text form.
        List<String> result = null;
        if (jsonArray != null) {
            result = new ArrayList<String>();
            for (int i = 0, size = jsonArray.length(); i < size; ++i) {
                String s = jsonArray.optString(i);
                if (s != null) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * AlertDialog를 보여준다.
     *
     * @param context Activity context
     * @param message AlertDialog에 보여질 메세지
     */
    public static void showAlertDialog(Activity context, String message){
        showAlertDialog(context, null, message);
    }

    /**
     * AlertDialog를 보여준다.
     *
     * @param context Activity context
     * @param id identifier
     * @param message AlertDialog에 보여질 메세지
     */
    public static void showAlertDialog(final Activity context, final String id, final String message){
        // A null activity makes this a silent no-op. The dialog is built inside runOnUiThread, so
        // it can be called from any thread.
        if(context == null) return;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.n(id, "showAlertDialog : " + message);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                StringBuffer title = new StringBuffer();
                // The title becomes "id : Result" when an id is given and just "Result" otherwise.
                // The positive button has no listener, so it only dismisses the dialog.
                if(!TextUtils.isEmpty(id)) {
                    title.append(id);
                    title.append(" : ");
                }
                alertDialog.setTitle(title.append("Result").toString());
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton("Confirm", null);
                alertDialog.create().show();
            }
        });
    }

    public static String toWebViewEventJsonString(String event, String value) {
        if(event == null) {
            event = "";
        }
        if(value == null) {
            value = "";
        }

        // Null arguments become empty strings. For example ("close", "1") gives {"event":"close",
        // "values":"1"}. JSONObject escapes a quote or backslash in the value.
        JSONObject json = new JSONObject();
        try {
            json.put("event", event).put("values", value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return json.toString();
    }

    /**
     * Null input returns null. toString is called on every value, so a map holding a null value
     * throws NullPointerException here.
     */
    public static Map<String, String> convertObjectMapToStringMap(Map<String, Object> objectMap) {
        if(objectMap == null) {
            return null;
        }

        Map<String, String> resultMap = new HashMap<String, String>();
        for(String key : objectMap.keySet()) {
            resultMap.put(key, objectMap.get(key).toString());
        }
        return resultMap;
    }

    public static Calendar convertISO8601ToCalender(String iso8601String) throws JSONException {
        Calendar calendar = GregorianCalendar.getInstance();
        // Turns a trailing Z into an explicit +00:00 offset, then removes the character at index
        // 22. In the seconds-precision form yyyy-MM-ddTHH:mm:ss+hh:mm that character is the offset
        // colon, so +09:00 becomes +0900, which the Z pattern letter parses. Input shorter than 23
        // characters, or text the pattern rejects, is rethrown as a JSONException.
        String s = iso8601String.replace("Z", "+00:00");
        try {
            s = s.substring(0, 22) + s.substring(23);  // to get rid of the ":"
        } catch (IndexOutOfBoundsException e) {
            throw new JSONException("ISO8601 Index Out Of Bounds Exception");
        }
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(s);
            calendar.setTime(date);
        } catch (ParseException e) {
            throw new JSONException("SimpleDateFormat Parse Exception");
        }

        return calendar;
    }

    public static void invokePrivateMethod(Class cls, String methodName, Object... args) {
        invokePrivateMethod(cls, methodName, null, args);
    }

    /**
     * cls가 갖고있는 private method를 실행한다.
     * 해당 메소드는 cls의 construction이 필요하다.
     */
    public static void invokePrivateMethod(Class cls, String methodName, Class[] classes, Object... args) {
        try {
            // Needs a no-argument constructor, which may be private because of setAccessible, and
            // builds a fresh instance on every call. getDeclaredMethod only finds methods declared
            // on that exact class. A null classes array matches a no-parameter method, and the
            // shorter overload passes null, so it can only reach such a method. Any reflection or
            // invocation failure is printed and swallowed, so callers cannot tell whether the
            // method ran.
            Constructor c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            Object instance = c.newInstance();

            Method method = instance.getClass().getDeclaredMethod(methodName, classes);
            method.setAccessible(true);
            method.invoke(instance, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Map<String, String> getStringMapFromJsonObject(JSONObject jsonObject) throws JSONException {
        Map<String, String> result = new HashMap<String, String>();

        // getString turns a JSON null into text, so the isNull check stores a real Java null for
        // those keys instead. Nested objects or arrays are stored in their JSON text form.
        Iterator<?> keys = jsonObject.keys();
        while(keys.hasNext()) {
            String key = (String)keys.next();
            String value = jsonObject.getString(key);
            result.put(key, jsonObject.isNull(key) ? null : value);
        }

        return result;
    }

    /**
     * Keeps the array's length and order, storing each element's optString text.
     */
    public static String[] getStringArrayFromJsonObject(JSONArray jsonArray) throws JSONException {
        String[] stringArray = new String[jsonArray.length()];

        for(int i = 0; i < jsonArray.length(); ++i) {
            stringArray[i] = jsonArray.optString(i);
            String value_string = jsonArray.optString(i);
            if(value_string != null) {
                stringArray[i] = value_string;
            }
        }

        return stringArray;
    }

    /**
     * Maps null to an empty string so the value can be used as a Unity message body.
     */
    public static String returnStringToUnity(String value) {
        return (value != null) ? value : "";
    }
}
