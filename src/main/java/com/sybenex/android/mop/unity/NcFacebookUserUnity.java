package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcFacebookUser;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

/**
 * Bridges the Facebook user ID query to Unity. It takes no JSON parameters, so this method has no
 * parse-error path.
 */
public class NcFacebookUserUnity {
    private static final String TAG = NcFacebookUser.class.getSimpleName();

    /**
     * Asynchronous to get the Facebook user ID.
     *
     * @param unityObjectName Unity game object name to receive callback.
     * @param unityCallbackName  Unity callback method to receive result.
     * @param callbackId ID of the instance to receive callback.
     */
    public static void getFacebookUserId(final String unityObjectName,
                                            final String unityCallbackName,
                                         final String callbackId) {
        // Posted to the UI thread. The result reaches Unity only through the callback, with
        // callbackId echoed back.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                NcFacebookUser.getFacebookUserId(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }
}
