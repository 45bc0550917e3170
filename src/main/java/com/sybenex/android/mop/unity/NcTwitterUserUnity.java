/*
 * Relays a Unity request for the Twitter user id to NcTwitterUser on the UI thread. It sends the
 * resulting NcResult, tagged with the request's callbackId, to the named Unity object and callback
 * method.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcTwitterUser;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

public class NcTwitterUserUnity {
    private static final String TAG = NcTwitterUserUnity.class.getSimpleName();

    public static void getTwitterUserId(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Takes no arguments from Unity, so nothing is parsed or checked before the SDK
                // call.
                NcTwitterUser.getTwitterUserId(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }
}
