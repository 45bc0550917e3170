/*
 * Bridges Unity to NcUtil device helpers. The advertising id is fetched asynchronously on the UI
 * thread and delivered through the Unity callback, while the time-zone offset and the emulator
 * check return directly on the calling thread.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcUtil;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

public class NcUtilUnity {
    private static final String TAG = NcUtilUnity.class.getSimpleName();

    public static void getAdvertisingId(final String objectName, final String callbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Needs the current Unity activity, and its NcResult goes to the named Unity
                // callback with the request's callbackId.
                NcUtil.getAdvertisingId(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(objectName, callbackName, result, callbackId);
                    }
                });
            }
        });
    }

    public static String getTimeZoneOffset() {
        return UnityUtils.returnStringToUnity(NcUtil.getTimeZoneOffset());
    }

    /**
     * Returns the boolean as is, with no conversion through UnityUtils.
     */
    public static boolean checkAndroidEmulator() {
        return NcUtil.checkAndroidEmulator();
    }
}
