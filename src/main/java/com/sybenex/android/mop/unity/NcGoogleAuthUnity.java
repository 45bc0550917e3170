package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcGoogleAuth;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

/**
 * Bridges Unity calls to Google and Google Play Game sign-in. None of these methods take JSON
 * parameters, so this layer sends no error replies of its own; every outcome comes from the
 * NcGoogleAuth callback.
 */
public class NcGoogleAuthUnity {
    private static final String TAG = NcGoogleAuthUnity.class.getSimpleName();

    /**
     * Invokes Google sign-in and executes the login procedure.
     *
     * @param objectName Unity game object name to receive callback.
     * @param callbackName  Unity callback method to receive result.
     * @param callbackId ID of the instance to receive callback.
     */
    public static void loginViaGoogle(final String objectName, final String callbackName, final String callbackId) {
        // Posted to the UI thread. UnityPlayer.currentActivity is read when the task runs, not
        // when this method is called.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcGoogleAuth.loginViaGoogle(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        // The result goes back unchanged, with callbackId echoed so Unity can pair
                        // it with this request.
                        UnityUtils.sendMessage(objectName, callbackName,
                                result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Logs in via Google Play Game.
     *
     * @param objectName Unity game object name to receive callback.
     * @param callbackName  Unity callback method to receive result.
     * @param callbackId ID of the instance to receive callback.
     */
    public static  void loginViaGooglePlayGame(final String objectName, final String callbackName, final String callbackId) {
        // Same pattern as loginViaGoogle. The reply arrives only through the callback, never as a
        // return value.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcGoogleAuth.loginViaGooglePlayGame(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(objectName, callbackName,
                                result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Logs in to Google Play Game.
     *
     * @param objectName Unity game object name to receive callback.
     * @param callbackName  Unity callback method to receive result.
     * @param callbackId ID of the instance to receive callback.
     */
    public static  void loginGooglePlayGame(final String objectName, final String callbackName, final String callbackId) {

        // A separate entry point from loginViaGooglePlayGame. Each calls its own NcGoogleAuth
        // method, so the two must not be merged on the Unity side.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcGoogleAuth.loginGooglePlayGame(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(objectName, callbackName,
                                result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Logouts from Google Play Game.
     *
     * @param objectName Unity game object name to receive callback.
     * @param callbackName  Unity callback method to receive result.
     * @param callbackId ID of the instance to receive callback.
     */
    public static void  logoutGooglePlayGame(final String objectName, final String callbackName, final String callbackId) {
        // Logout is also asynchronous. Unity should wait for the callback before assuming the
        // Google Play Game session has ended.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcGoogleAuth.logoutGooglePlayGame(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(objectName, callbackName,
                                result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Get the current login state of Google Play Game.
     *
     * @param objectName Unity game object name to receive callback.
     * @param callbackName  Unity callback method to receive result.
     * @param callbackId ID of the instance to receive callback.
     */
    public static void  getGooglePlayGameLoginState(final String objectName, final String callbackName, final String callbackId) {
        // The state is reported through the callback rather than returned, so it reflects the
        // moment the UI thread runs this task.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcGoogleAuth.getGooglePlayGameLoginState(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(objectName, callbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Requests authentication token information for Google Play Game.
     *
     * @param unityObjectName Unity game object name to receive callback.
     * @param unityCallbackName  Unity callback method to receive result.
     * @param callbackId ID of the instance to receive callback.
     */
    public static  void getGooglePlayGameAuthnToken(final String unityObjectName, final String unityCallbackName,
                                              final String callbackId) {
        // Token details come back inside the NcResult passed to the callback; nothing is cached
        // here.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcGoogleAuth.getGooglePlayGameAuthnToken(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Requests authentication token information for Google.
     *
     * @param unityObjectName Unity game object name to receive callback.
     * @param unityCallbackName  Unity callback method to receive result.
     * @param callbackId ID of the instance to receive callback.
     */
    public static void getGoogleAuthnToken(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        // Same shape as the Google Play Game token request, but it calls the plain Google token
        // method.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcGoogleAuth.getGoogleAuthnToken(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Logs in to Google.
     *
     * @param unityObjectName Unity game object name to receive callback.
     * @param unityCallbackName  Unity callback method to receive result.
     * @param callbackId ID of the instance to receive callback.
     */
    public static  void loginGoogle(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        // Separate from loginViaGoogle. Each maps to its own NcGoogleAuth call.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcGoogleAuth.loginGoogle(UnityPlayer.currentActivity, new NcCallback() {

                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Logouts from Google.
     *
     * @param unityObjectName Unity game object name to receive callback.
     * @param unityCallbackName  Unity callback method to receive result.
     * @param callbackId ID of the instance to receive callback.
     */
    public static  void logoutGoogle(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        // Asynchronous like the other calls. The Unity callback is the only signal that logout has
        // finished.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcGoogleAuth.logoutGoogle(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }
}
