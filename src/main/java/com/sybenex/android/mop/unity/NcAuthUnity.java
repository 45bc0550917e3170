/*
 * Bridges calls from Unity scripts into the NcAuth authentication API. Each asynchronous method
 * posts a Runnable to the current Unity activity's UI thread and returns at once. The Runnable
 * parses an optional JSON parameter string with SdkParams and calls the matching NcAuth method.
 * Its NcCallback then forwards the NcResult to a named Unity object and callback method through
 * UnityUtils.sendMessage, usually tagged with the caller's callbackId. When parsing or reading
 * parameters throws JSONException, the NcAuth call is skipped and sendJsonErrorMessage reports
 * INVALID_JSON_DATA along the same Unity route; only getLastLoggedInAuthProviderCode and
 * removeGuestToken return a value directly instead.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcAuth;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;

/**
 * Holds only static entry points and a log tag. Every parameter the Runnables and callbacks use is
 * declared final so the anonymous inner classes can capture it.
 */
public class NcAuthUnity {

    /**
     * Log tag passed to every sendJsonErrorMessage call here; its value is the simple class name.
     */
    private static final String TAG = NcAuthUnity.class.getSimpleName();

    /**
     * Private and empty so the class is never instantiated; all entry points are static.
     */
    private NcAuthUnity() {

    }

    /**
     * Expects jsonParamsString as a JSON object holding a targetAppId string, for example
     * {"targetAppId":"app1"}. The token is not returned here; it arrives later as a Unity message
     * to unityCallbackName on unityObjectName, carrying callbackId.
     */
    public static void getAuthnToken(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // runOnUiThread queues the Runnable when called off the UI thread, so it runs after this
        // method returns; when already on the UI thread Android runs it inline.
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Parsing happens inside the Runnable, so a malformed string is caught
                            // on the UI thread and reported through the Unity callback rather than
                            // thrown back to the Unity caller.
                            SdkParams params = new SdkParams(jsonParamsString);

                            NcAuth.getAuthnToken(params.getString("targetAppId"), new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    // callbackId goes along with the result so the Unity side can
                                    // tell which of several outstanding requests this reply
                                    // answers.
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            });
                        } catch (JSONException e) {
                            // Sends the raw jsonParamsString and callbackId with the error, so the
                            // Unity callback still gets exactly one reply for a request whose
                            // parameters could not be read.
                            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                                    NcError.Domain.AUTHN_TOKEN, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                        }
                    }
                });
    }

    /**
     * Takes authnToken as a plain string rather than JSON, so there is no parse step and no error
     * branch, and it takes no callbackId.
     */
    public static void tokenLogin(final String objectName, final String callbackName, final String authnToken) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcAuth.tokenLogin(authnToken, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        // Uses the sendMessage overload without a callbackId, so the Unity handler
                        // for tokenLogin has no id to pair replies with requests.
                        UnityUtils.sendMessage(objectName, callbackName, result);
                    }
                });
            }
        });
    }

    /**
     * Takes only the routing arguments; whatever verifySession decides, success or error, reaches
     * Unity only through the callback.
     */
    public static void verifySession(final String objectName, final String callbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        NcAuth.verifySession(new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                UnityUtils.sendMessage(objectName, callbackName, result, callbackId);
                            }
                        });
                    }
                });
    }

    /**
     * Plain logout with no activity argument; logoutAll below is the variant that also hands
     * NcAuth the current activity.
     */
    public static void logout(final String objectName, final String callbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        NcAuth.logout(new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                UnityUtils.sendMessage(objectName, callbackName, result, callbackId);
                            }
                        });
                    }
                });
    }

    /**
     * Reads two strings, authnToken and authProviderCode, for example
     * {"authnToken":"t","authProviderCode":"p"}, and passes them to NcAuth.login in that order.
     */
    public static void login(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SdkParams requestParams = new SdkParams(jsonParamsString);

                            // Both getString calls are evaluated before NcAuth.login runs, so if
                            // reading either field throws, login is never started.
                            NcAuth.login(requestParams.getString("authnToken"), requestParams.getString("authProviderCode")
                                    , new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            });
                        } catch (JSONException e) {
                            // Reported under NcError.Domain.AUTHN_TOKEN, the same domain constant
                            // getAuthnToken, createSession, updateSession and moveGameAccountId
                            // use for their parse errors.
                            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                                    NcError.Domain.AUTHN_TOKEN, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                        }
                    }
                });
    }

    /**
     * Same JSON shape as login, authnToken plus authProviderCode, but calls NcAuth.createSession;
     * parsing, routing and error reporting mirror login.
     */
    public static void createSession(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SdkParams requestParams = new SdkParams(jsonParamsString);

                            NcAuth.createSession(requestParams.getString("authnToken"), requestParams.getString("authProviderCode"), new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            });
                        } catch (JSONException e) {
                            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                                    NcError.Domain.AUTHN_TOKEN, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                        }
                    }
                });
    }

    /**
     * Needs a gameAccountId string in the JSON, for example {"gameAccountId":"g1"}, which is the
     * only value passed to NcAuth.updateSession.
     */
    public static void updateSession(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SdkParams requestParams = new SdkParams(jsonParamsString);

                            NcAuth.updateSession(requestParams.getString("gameAccountId"), new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            });
                        } catch (JSONException e) {
                            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                                    NcError.Domain.AUTHN_TOKEN, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                        }
                    }
                });
    }

    /**
     * Reads targetGameAccountId from the JSON and hands it to NcAuth.moveGameAccountId; a parse
     * failure is reported and the move is not attempted.
     */
    public static void moveGameAccountId(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SdkParams requestParams = new SdkParams(jsonParamsString);

                            NcAuth.moveGameAccountId(requestParams.getString("targetGameAccountId"), new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                }
                            });
                        } catch (JSONException e) {
                            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                                    NcError.Domain.AUTHN_TOKEN, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                        }
                    }
                });
    }

    /**
     * Reads transferCode from the JSON; unlike the session methods, parse errors here use their
     * own MOVE_GAME_ACCOUNT_ID_BY_TRANSFER_CODE domain.
     */
    public static void moveGameAccountIdByTransferCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams requestParams = new SdkParams(jsonParamsString);

                    NcAuth.moveGameAccountIdByTransferCode(requestParams.getString("transferCode"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOVE_GAME_ACCOUNT_ID_BY_TRANSFER_CODE, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads transferCode, like moveGameAccountIdByTransferCode, but asks NcAuth for account info;
     * parse errors use the GET_GAME_ACCOUNT_INFO_BY_TRANSFER_CODE domain.
     */
    public static void getGameAccountInfoByTransferCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams requestParams = new SdkParams(jsonParamsString);

                    NcAuth.getGameAccountInfoByTransferCode(requestParams.getString("transferCode"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.GET_GAME_ACCOUNT_INFO_BY_TRANSFER_CODE, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * No JSON parameters, so no error branch; the new transfer code comes back only inside the
     * NcResult sent to Unity.
     */
    public static void createTransferCode(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcAuth.createTransferCode(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Parameterless query; the movable state arrives asynchronously in the NcResult, not as a
     * return value.
     */
    public static void getGameAccountIdMovableState(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcAuth.getGameAccountIdMovableState(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Synchronous: runs on whatever thread Unity calls from, with no UI-thread hop, and passes
     * NcAuth's value through UnityUtils.returnStringToUnity before returning it.
     */
    public static String getLastLoggedInAuthProviderCode() {
        return UnityUtils.returnStringToUnity(NcAuth.getLastLoggedInAuthProviderCode());
    }

    /**
     * Reads UnityPlayer.currentActivity again inside run(), so NcAuth receives the activity that
     * is current when the Runnable executes, not when it was posted.
     */
    public static void loginPlaync(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcAuth.loginPlaync(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Same pattern as loginPlaync: no JSON, the current activity read on the UI thread, and the
     * result routed back with callbackId.
     */
    public static void loginViaPlaync(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcAuth.loginViaPlaync(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Guest login needs no activity and no parameters, so NcAuth.loginViaGuest gets only the
     * callback.
     */
    public static void loginViaGuest(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcAuth.loginViaGuest(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Expects a boolean cancelable and a string list loginTypes, for example
     * {"cancelable":true,"loginTypes":["a","b"]}. Both are read before NcAuth.showLogin is called,
     * so a failure in either skips the login screen entirely.
     */
    public static void showLogin(final String unityObjectName, final String unityCallbackName, final String callbackId,final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams requestParams = new SdkParams(jsonParamsString);
                    boolean isCancelable = requestParams.getBoolean("cancelable");
                    List<String> loginTypes = requestParams.getStringList("loginTypes");

                    // Argument order differs from the JSON order: activity, then loginTypes, then
                    // isCancelable, then the callback.
                    NcAuth.showLogin(UnityPlayer.currentActivity,loginTypes, isCancelable, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.SHOW_LOGIN, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Synchronous like getLastLoggedInAuthProviderCode: NcAuth's boolean is returned to Unity
     * directly on the calling thread, with no callback.
     */
    public static boolean removeGuestToken() {
        return NcAuth.removeGuestToken();
    }
    /**
     * Reads targetAuthProviderCode and passes it along with the current activity; parse errors use
     * the LOGIN_FOR_TRANSFER_ACCOUNT domain.
     */
    public static void loginForTransferAccount(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams requestParams = new SdkParams(jsonParamsString);

                    NcAuth.loginForTransferAccount(UnityPlayer.currentActivity, requestParams.getString("targetAuthProviderCode"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads targetGameAccountId, the same key moveGameAccountId uses, but calls
     * NcAuth.transferAccount and reports parse errors under TRANSFER_ACCOUNT.
     */
    public static void transferAccount(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams requestParams = new SdkParams(jsonParamsString);

                    NcAuth.transferAccount(requestParams.getString("targetGameAccountId"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.TRANSFER_ACCOUNT, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads authProviderCode and passes it with the current activity to
     * NcAuth.loginViaAuthProviderCode; parse errors use LOGIN_VIA_AUTH_PROVIDER.
     */
    public static void loginViaAuthProviderCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams requestParams = new SdkParams(jsonParamsString);

                    NcAuth.loginViaAuthProviderCode(UnityPlayer.currentActivity, requestParams.getString("authProviderCode"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.LOGIN_VIA_AUTH_PROVIDER, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Unlike logout, hands NcAuth the activity current on the UI thread; the result returns with
     * callbackId like the other asynchronous calls.
     */
    public static void logoutAll(final String objectName, final String callbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcAuth.logoutAll(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(objectName, callbackName, result, callbackId);
                    }
                });
            }
        });
    }

}
