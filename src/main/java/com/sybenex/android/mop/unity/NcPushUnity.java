/*
 * Bridges Unity script calls to the NcPush notification API on Android. The asynchronous methods
 * move onto the UI thread of the Unity activity, parse the caller's JSON parameters and call
 * NcPush. They relay the NcResult to the named Unity object and callback along with the caller's
 * callbackId, or send an INVALID_JSON_DATA error under the method's NcError domain when parsing
 * fails. getDeviceToken and getNotification instead answer synchronously on the calling thread
 * with a string. getNotification reads notification fields from the current activity's intent and
 * removes them, so a notification is reported once.
 */
package com.sybenex.android.mop.unity;

import static com.sybenex.android.mop.unity.utils.UnityUtils.convertISO8601ToCalender;
import static com.sybenex.android.mop.unity.utils.UnityUtils.convertObjectMapToStringMap;
import static com.sybenex.android.mop.unity.utils.UnityUtils.returnStringToUnity;
import static com.sybenex.android.mop.unity.utils.UnityUtils.sendJsonErrorMessage;
import static com.sybenex.android.mop.unity.utils.UnityUtils.sendMessage;
import static com.sybenex.android.mop.utils.JsonUtils.toMap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPush;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcPushUnity {
    /**
     * Log tag for JSON error replies and for the debug log in getNotification.
     */
    private static final String TAG = NcPushUnity.class.getSimpleName();

    /**
     * Intent extra keys read by getNotification; the same strings are reused as key names in the
     * JSON it returns.
     */
    final private static String KEY_PUSH_ID = "push_id";
    final private static String KEY_NOTIFICATION_ID = "notification_id";
    final private static String KEY_TYPE = "type";
    final private static String KEY_EXTRA_DATA = "extra_data";

    /**
     * Private constructor: the class is used only through its static entry points.
     */
    private NcPushUnity() {
    }

    public static String getDeviceToken() {
        // Answered synchronously on the calling thread; the token passes through
        // returnStringToUnity before going back to Unity.
        return returnStringToUnity(NcPush.getDeviceToken());
    }

    public static void registerDeviceToken(final String unityObjectName, final String unityCallbackName, final String callbackId, final String paramsJsonString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike the SdkParams-based methods, this parses the raw string and requires
                    // a top-level "Params" object; getJSONObject throws JSONException when it is
                    // missing or not an object, which lands in the catch.
                    JSONObject paramObj = new JSONObject(paramsJsonString);
                    JSONObject sdkParamsObj = paramObj.getJSONObject("Params");

                    // isNull is true for a missing "options" key and for an explicit JSON null,
                    // and both send null to NcPush; otherwise the options object is turned into a
                    // Map by toMap.
                    NcPush.registerDeviceToken(sdkParamsObj.isNull("options") ? null : toMap(sdkParamsObj.optJSONObject("options")), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.REGISTER_DEVICE_TOKEN,
                            NcError.Error.INVALID_JSON_DATA, paramsJsonString, callbackId);
                }
            }
        });
    }

    public static void unregisterDeviceToken(final String objectName, final String callbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No parameters to parse, so there is no error branch; the result is relayed as
                // is.
                NcPush.unregisterDeviceToken(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult ncResult) {
                        sendMessage(objectName, callbackName, ncResult, callbackId);
                    }
                });
            }
        });
    }

    public static void getDeviceTokenInfo(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcPush.getDeviceTokenInfo(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult ncResult) {
                        sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                    }
                });
            }
        });
    }

    public static void updateDeviceTokenOptions(final String unityObjectName, final String unityCallbackName, final String callbackId, final String paramsJsonString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject paramObj = new JSONObject(paramsJsonString);
                    JSONObject sdkParamsObj = paramObj.getJSONObject("Params");

                    // Same options handling as registerDeviceToken: an absent or null "options"
                    // entry means null is passed.
                    NcPush.updateDeviceTokenOptions(sdkParamsObj.isNull("options") ? null : toMap(sdkParamsObj.optJSONObject("options")), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.UPDATE_DEVICE_TOKEN_OPTIONS,
                            NcError.Error.INVALID_JSON_DATA, paramsJsonString, callbackId);
                }
            }
        });
    }

    public static void registerLocalNotificationWithInterval(final String unityObjectName, final String unityCallbackName, final String callbackId, final String paramsJsonString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(paramsJsonString);
                    // intervalSeconds and notificationId are both read as ints; notificationId is
                    // the same kind of id that unregisterLocalNotification takes.
                    int intervalSeconds = sdkParams.getInt("intervalSeconds");
                    int notificationId = sdkParams.getInt("notificationId");
                    String title = sdkParams.getString("title");
                    String message = sdkParams.getString("message");
                    String iconName = sdkParams.getString("iconName");
                    // The options object map is turned into a String-to-String map by
                    // convertObjectMapToStringMap before it reaches NcPush.
                    Map<String, String> options = convertObjectMapToStringMap(sdkParams.getObjectMap("options"));

                    NcPush.registerLocalNotificationWithInterval(UnityPlayer.currentActivity, intervalSeconds, notificationId, title, message,
                            iconName, options, new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                }
                            });
                } catch (JSONException e) {
                    sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.REGISTER_LOCAL_NOTIFICATION_WITH_INTERVAL,
                            NcError.Error.INVALID_JSON_DATA, paramsJsonString, callbackId);
                }
            }
        });
    }

    public static void registerLocalNotificationWithCalendar(final String unityObjectName, final String unityCallbackName, final String callbackId, final String paramsJsonString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(paramsJsonString);
                    int notificationId = sdkParams.getInt("notificationId");
                    String notificationTime = sdkParams.getString("scheduledTime");
                    String title = sdkParams.getString("title");
                    String message = sdkParams.getString("message");
                    String iconName = sdkParams.getString("iconName");
                    Map<String, String> options = convertObjectMapToStringMap(sdkParams.getObjectMap("options"));
                    // The "scheduledTime" string, read above with the other fields, is converted
                    // to a Calendar here by convertISO8601ToCalender before NcPush is called.
                    Calendar scheduledTime = convertISO8601ToCalender(notificationTime);

                    NcPush.registerLocalNotificationWithCalendar(UnityPlayer.currentActivity, scheduledTime, notificationId, title, message, iconName, options, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.REGISTER_LOCAL_NOTIFICATION_WITH_CALENDAR,
                            NcError.Error.INVALID_JSON_DATA, paramsJsonString, callbackId);
                }
            }
        });
    }

    public static void unregisterLocalNotification(final String unityObjectName, final String unityCallbackName, final String callbackId, final String paramsJsonString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(paramsJsonString);
                    int notificationId = sdkParams.getInt("notificationId");

                    // Cancels by the same notificationId that the two register methods take.
                    NcPush.unregisterLocalNotification(UnityPlayer.currentActivity, notificationId, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.UNREGISTER_LOCAL_NOTIFICATION,
                            NcError.Error.INVALID_JSON_DATA, paramsJsonString, callbackId);
                }
            }
        });
    }

    /**
     * Reaches NcPush's sendPushMessage by reflection through UnityUtils.invokePrivateMethod,
     * looked up with the parameter types String, String, Boolean; mode is boxed to a Boolean to
     * match. There is no UI-thread step and no callback, so nothing is returned to Unity.
     */
    public static void sendPushMessage(String regName, String senderId, boolean mode) {
        UnityUtils.invokePrivateMethod(NcPush.class, "sendPushMessage",
                new Class[]{String.class, String.class, Boolean.class},
                new Object[]{regName, senderId, mode});
    }

    /**
     * Runs on the calling thread and returns the pending notification as a JSON string, or "{}"
     * when there is none.
     */
    public static String getNotification() {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = activity.getIntent();
        Bundle bundle = intent.getExtras();

        // An intent with no extras, or with an empty extras bundle, has nothing to report.
        if (bundle == null || bundle.keySet().size() <= 0) {
            return "{}";
        }

        String push_id = null;
        String notification_id = null;
        String type = null;
        String extra_data = null;

        if (intent.hasExtra(KEY_PUSH_ID)) {
            push_id = intent.getStringExtra(KEY_PUSH_ID);
            // Each field is removed once read, so a second call on the same intent returns "{}"
            // instead of repeating the notification.
            intent.removeExtra(KEY_PUSH_ID);
        }

        if (intent.hasExtra(KEY_NOTIFICATION_ID)) {
            notification_id = intent.getStringExtra(KEY_NOTIFICATION_ID);
            intent.removeExtra(KEY_NOTIFICATION_ID);
        }

        if (intent.hasExtra(KEY_TYPE)) {
            type = intent.getStringExtra(KEY_TYPE);
            intent.removeExtra(KEY_TYPE);
        }

        if (intent.hasExtra(KEY_EXTRA_DATA)) {
            extra_data = intent.getStringExtra(KEY_EXTRA_DATA);
            intent.removeExtra(KEY_EXTRA_DATA);
        }

        // Sets the trimmed intent back on the activity so the removals stay with it.
        activity.setIntent(intent);

        // push_id or notification_id must be present; a bundle holding only type or extra_data
        // yields "{}", and those two extras have already been removed by this point.
        if (push_id == null && notification_id == null) {
            return "{}";
        }

        try {
            // Only the fields that were found are written, so for push_id "p1" and type "t" the
            // result is {"push_id":"p1","type":"t"}.
            JSONObject notiObj = new JSONObject();
            if (push_id != null) {
                notiObj.put(KEY_PUSH_ID, push_id);
            }
            if (notification_id != null) {
                notiObj.put(KEY_NOTIFICATION_ID, notification_id);
            }
            if (type != null) {
                notiObj.put(KEY_TYPE, type);
            }
            if (extra_data != null) {
                notiObj.put(KEY_EXTRA_DATA, extra_data);
            }
            return notiObj.toString();
        } catch (JSONException e) {
            // On a JSON error the message is logged at debug level and the caller still gets "{}".
            Log.d(TAG, e.getMessage());
            return "{}";
        }
    }
}
