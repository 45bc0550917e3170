/*
 * Bridges a Unity request to show the NcSimpleAuth login screen. On the UI thread it parses the
 * JSON arguments with SdkParams and hands the current Unity activity and a string map to
 * NcSimpleAuth.showLogin. It then relays the NcResult to the named Unity callback with the
 * request's callbackId, or sends an INVALID_JSON_DATA error if parsing fails.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcSimpleAuth;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;

public class NcSimpleAuthUnity {
    private static final String TAG = NcSimpleAuthUnity.class.getSimpleName();

    private NcSimpleAuthUnity() {
    }

    public static void showLogin(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // The "parameters" entry is read as a map of string pairs and passed to the
                    // SDK without further checks here.
                    Map<String, String> map = params.getStringMap("parameters");
                    NcSimpleAuth.showLogin(UnityPlayer.currentActivity, map, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SIMPLE_AUTH_SHOW_LOGIN, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
