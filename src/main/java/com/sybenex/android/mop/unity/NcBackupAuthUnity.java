/*
 * Bridges calls from Unity scripts into the NcBackupAuth API, in the same way NcAuthUnity does for
 * NcAuth. Each method posts a Runnable to the current Unity activity's UI thread, reads its
 * parameters from a JSON string through SdkParams, and calls NcBackupAuth with an NcCallback that
 * sends the NcResult and callbackId to the named Unity object and method. A JSONException while
 * reading parameters skips the NcBackupAuth call and sends an INVALID_JSON_DATA error, under a
 * domain specific to that method, back along the same route. The start methods take authType and
 * an authParams object map; the finish methods take those plus a session string.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcBackupAuth;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

/**
 * Holds only static entry points; parameters are final so the anonymous Runnable and NcCallback
 * classes can capture them.
 */
public class NcBackupAuthUnity {

    /**
     * Log tag for the sendJsonErrorMessage calls; its value is the simple class name.
     */
    private static final String TAG = NcBackupAuthUnity.class.getSimpleName();

    /**
     * Private so the class is never instantiated.
     */
    private NcBackupAuthUnity() {}

    /**
     * Expects JSON with authType, a nested authParams object and a session string, for example
     * {"authType":"x","authParams":{"k":"v"},"session":"s"}. The reply arrives later through the
     * Unity callback.
     */
    public static void finishBackupAuthAuthentication(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SdkParams params = new SdkParams(jsonParamsString);
                            // All three fields are read, authParams through getObjectMap as a map,
                            // before NcBackupAuth is called, so a failure in any of them skips the
                            // call.
                            NcBackupAuth.finishBackupAuthAuthentication(params.getString("authType"), params.getObjectMap("authParams"), params.getString("session"), new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            });
                        } catch (JSONException e) {
                            // Sends the raw jsonParamsString and callbackId so the Unity side
                            // still receives exactly one reply for this request.
                            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                                    NcError.Domain.FINISH_BACKUP_AUTH_AUTHENTICATION, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                        }
                    }
                });
    }

    /**
     * Same JSON shape as finishBackupAuthAuthentication, authType, authParams and session, but
     * completes a registration and reports parse errors under FINISH_BACKUP_AUTH_REGISTRATION.
     */
    public static void finishBackupAuthRegistration(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SdkParams params = new SdkParams(jsonParamsString);
                            NcBackupAuth.finishBackupAuthRegistration(params.getString("authType"), params.getObjectMap("authParams"), params.getString("session"), new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            });
                        } catch (JSONException e) {
                            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                                    NcError.Domain.FINISH_BACKUP_AUTH_REGISTRATION, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                        }
                    }
                });
    }

    /**
     * Needs only an authType string; the information about that type comes back in the NcResult.
     */
    public static void getAuthTypeInfo(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SdkParams params = new SdkParams(jsonParamsString);

                            NcBackupAuth.getAuthTypeInfo(params.getString("authType"), new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            });
                        } catch (JSONException e) {
                            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                                    NcError.Domain.BACKUP_AUTH_GET_AUTH_TYPE_INFO, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                        }
                    }
                });
    }

    /**
     * Takes no JSON, so there is no error branch; the available auth types are delivered only
     * through the callback.
     */
    public static void getAuthTypes(final String unityObjectName, final String unityCallbackName, final String callbackId) {

        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        NcBackupAuth.getAuthTypes(new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                            }
                        });
                    }
                });
    }

    /**
     * Reads authType and the authParams map but no session, unlike the matching finish method;
     * parse errors use START_BACKUP_AUTH_AUTHENTICATION.
     */
    public static void startBackupAuthAuthentication(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SdkParams params = new SdkParams(jsonParamsString);
                            // getObjectMap turns the nested authParams JSON object into the map
                            // NcBackupAuth expects; both reads happen before the call starts.
                            NcBackupAuth.startBackupAuthAuthentication(params.getString("authType"), params.getObjectMap("authParams"), new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            });
                        } catch (JSONException e) {
                            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                                    NcError.Domain.START_BACKUP_AUTH_AUTHENTICATION, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                        }
                    }
                });
    }

    /**
     * Registration counterpart of startBackupAuthAuthentication: same authType and authParams
     * inputs, with parse errors reported under START_BACKUP_AUTH_REGISTRATION.
     */
    public static void startBackupAuthRegistration(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SdkParams params = new SdkParams(jsonParamsString);
                            NcBackupAuth.startBackupAuthRegistration(params.getString("authType"), params.getObjectMap("authParams"), new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            });
                        } catch (JSONException e) {
                            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                                    NcError.Domain.START_BACKUP_AUTH_REGISTRATION, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                        }
                    }
                });
    }
}
