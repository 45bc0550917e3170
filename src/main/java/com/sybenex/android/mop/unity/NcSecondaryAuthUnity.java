/*
 * Bridges Unity script calls to the NcSecondaryAuth device-registration and
 * secondary-authentication API. Each callback-based method moves onto the Android UI thread of
 * UnityPlayer.currentActivity, reads any arguments from a JSON string with SdkParams, calls the
 * matching NcSecondaryAuth method, and relays the NcResult through UnityUtils.sendMessage to the
 * named Unity object and callback. The callbackId goes unchanged into both the success message and
 * the error message, so the Unity side can pair each reply with its request. getDeviceId is the
 * one synchronous call and returns its value directly.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcSecondaryAuth;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcSecondaryAuthUnity {
    private static final String TAG = NcSecondaryAuthUnity.class.getSimpleName();

    /**
     * Private, so the class serves only as a holder of static entry points.
     */
    private NcSecondaryAuthUnity() {}

    /**
     * Runs on the caller's thread and returns the SDK device id through
     * UnityUtils.returnStringToUnity, unlike the callback-based methods below.
     */
    public static String getDeviceId() {
        return UnityUtils.returnStringToUnity(NcSecondaryAuth.getDeviceId());
    }

    /**
     * Reads the "session" string and starts device authentication; the outcome reaches Unity later
     * through the callback, and this method can return before the SDK call has been made.
     */
    public static void authenticateDevice(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it, so the SDK is invoked from the main thread whichever thread Unity calls from.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A JSONException from parsing or from reading a key skips the SDK call and
                    // jumps to the catch block below.
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcSecondaryAuth.authenticateDevice(params.getString("session"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // Forwards the whole NcResult, success or failure alike, tagged with
                            // the callbackId the request came in with.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    // Only JSONException is caught; the message carries this operation's domain
                    // and the raw JSON string, and goes to the same Unity object, callback and
                    // callbackId a normal result would use.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SECONDARY_AUTH_AUTHENTICATE_DEVICE, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same flow as authenticateDevice, but finishes secondary authentication for the given
     * "session" and reports parse errors under its own domain.
     */
    public static void finishSecondaryAuthAuthentication(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcSecondaryAuth.finishSecondaryAuthAuthentication(params.getString("session"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SECONDARY_AUTH_FINISH_SECONDARY_AUTH_AUTHENTICATION, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Takes no JSON arguments, so there is no parse step and no local error path; every reply
     * comes from the SDK callback.
     */
    public static void getDevices(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcSecondaryAuth.getDevices(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    public static void registerDevice(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Both "tokenId" and "deviceAlias" are read before the SDK is called, so a
                    // problem with either one stops registration.
                    NcSecondaryAuth.registerDevice(params.getString("tokenId"), params.getString("deviceAlias"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SECONDARY_AUTH_REGISTER_DEVICE, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Starts secondary authentication for the app named by "targetAppId"; no session is kept in
     * this class, so the later calls must get theirs from Unity's JSON.
     */
    public static void startSecondaryAuthAuthentication(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcSecondaryAuth.startSecondaryAuthAuthentication(params.getString("targetAppId"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SECONDARY_AUTH_START_SECONDARY_AUTH_AUTHENTICATION, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void unregisterDevice(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // "deviceIds" is read as a list of strings, so several devices go to the SDK
                    // in a single call.
                    NcSecondaryAuth.unregisterDevice(params.getStringList("deviceIds"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SECONDARY_AUTH_UNREGISTER_DEVICE, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void updateDeviceAlias(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // "deviceId" picks the device and "deviceAlias" gives its new name; both must
                    // be readable before the call is made.
                    NcSecondaryAuth.updateDeviceAlias(params.getString("deviceId"), params.getString("deviceAlias"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SECONDARY_AUTH_UPDATE_DEVICE_ALIAS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
