/*
 * Bridges Unity calls to NcUser account and profile operations. Callback-based methods run on the
 * UI thread, read their arguments from the JSON string with SdkParams, call the matching NcUser
 * method, and send the NcResult to the named Unity object and callback with the request's
 * callbackId. A JSONException instead sends an INVALID_JSON_DATA error under that operation's
 * domain. getGameAccountId and getUserId are synchronous and return their values directly to the
 * caller.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcAuthProvider;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcUser;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcUserUnity {
    private static final String TAG = NcUserUnity.class.getSimpleName();

    private NcUserUnity() {
    }

    /**
     * Returns the value through UnityUtils.returnStringToUnity, whereas getUserId below returns
     * the NcUser value as is.
     */
    public static String getGameAccountId() {
        return UnityUtils.returnStringToUnity(NcUser.getGameAccountId());
    }

    /**
     * Takes no JSON arguments, so it has no parse step or error message of its own.
     */
    public static void getAssociatedAccountInfo(final String objectName, final String callbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcUser.getAssociatedAccountInfo(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(objectName, callbackName, result, callbackId);
                    }
                });
            }
        });
    }

    public static void getAssociatedAuthProviders(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    String authProviderCode = params.getString("authProviderCode");
                    // Unity sends the literal "all", and it is swapped for the code of
                    // NcAuthProvider._All; the match is case-sensitive, so
                    // {"authProviderCode":"ALL"} sends "ALL" to the SDK unchanged, as does any
                    // other value.
                    if ("all".equals(authProviderCode)) {
                        authProviderCode = NcAuthProvider._All.getCode();
                    }
                    NcUser.getAssociatedAuthProviders(authProviderCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_ASSOCIATED_AUTH_PROVIDERS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void setMyProfileImage(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // imageType and imageKey are read as strings and extraData with getObjectMap;
                    // all three are read before the SDK is called, so a JSONException on any one
                    // stops the request.
                    NcUser.setMyProfileImage(params.getString("imageType"), params.getString("imageKey"), params.getObjectMap("extraData"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SET_MY_PROFILE_IMAGE, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void getProfileImage(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Fetches the image for the account named by gameAccountId, reading extraData
                    // the same way as setMyProfileImage.
                    NcUser.getProfileImage(params.getString("gameAccountId"), params.getObjectMap("extraData"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_PROFILE_IMAGE, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Synchronous, and passed straight through from NcUser without returnStringToUnity.
     */
    public static String getUserId() {
        return NcUser.getUserId();
    }

    public static void getAccountsByGameCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Lists the accounts for the given gameCode; a JSONException while reading it
                    // yields GET_ACCOUNTS_BY_GAME_CODE with INVALID_JSON_DATA instead of an SDK
                    // call.
                    NcUser.getAccountsByGameCode(params.getString("gameCode"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_ACCOUNTS_BY_GAME_CODE, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
