/*
 * Bridges Unity's Twitter login, logout and token requests to NcTwitterAuth. None of these methods
 * take JSON arguments, so each one moves onto the UI thread, calls the SDK, and relays the
 * NcResult to the named Unity object and callback with the request's callbackId. There is no local
 * error path.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcTwitterAuth;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

public class NcTwitterAuthUnity {
    private static final String TAG = NcTwitterAuthUnity.class.getSimpleName();

    /**
     * Only login passes UnityPlayer.currentActivity to the SDK; the other two calls take just the
     * callback.
     */
    public static void loginTwitter(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcTwitterAuth.loginTwitter(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    public static void logoutTwitter(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcTwitterAuth.logoutTwitter(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * The token arrives asynchronously inside the NcResult sent to Unity; this method itself
     * returns nothing.
     */
    public static void getTwitterAuthToken(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcTwitterAuth.getTwitterAuthToken(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }
}
