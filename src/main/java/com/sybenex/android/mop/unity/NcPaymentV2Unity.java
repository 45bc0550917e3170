/*
 * Bridges Unity script calls to the NcPaymentV2 payment API on Android. Each public static method
 * moves onto the UI thread of the Unity activity, turns the caller's JSON parameter string into
 * typed arguments through SdkParams, and starts the matching NcPaymentV2 call. The result comes
 * back asynchronously through an NcCallback. It is sent to the named Unity object and callback
 * method together with the caller's callbackId, so the Unity side can pair replies with requests.
 * When the parameter JSON cannot be parsed, a JSON error under the method's own NcError domain
 * goes back through the same object, callback and callbackId.
 */
package com.sybenex.android.mop.unity;

import static com.sybenex.android.mop.unity.utils.UnityUtils.sendJsonErrorMessage;
import static com.sybenex.android.mop.unity.utils.UnityUtils.sendMessage;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPaymentV2;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcPaymentV2Unity {
    /**
     * Log tag passed to sendJsonErrorMessage when a parameter string fails to parse.
     */
    private final static String TAG = NcPaymentV2Unity.class.getSimpleName();

    /**
     * Reads the "goodsKeys" string list and asks NcPaymentV2 for those items; the reply is relayed
     * unchanged.
     */
    public static void getItems(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // The work is posted to the UI thread of UnityPlayer.currentActivity, so the method
        // returns to Unity at once and the answer only arrives later through sendMessage.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    List<String> goodsKeys = sdkParams.getStringList("goodsKeys");

                    NcPaymentV2.getItems(goodsKeys, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    // Reached when the SdkParams constructor or a getter throws JSONException; no
                    // NcPaymentV2 call is made, and the raw params string goes into the error so
                    // the Unity side sees what it sent.
                    sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_ITEMS_V2, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Starts a purchase of one good described by "goodsKey", the int "goodsType" and the
     * "extraData" object map, and passes the current Unity activity along with them.
     */
    public static void purchase(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    String goodsKey = sdkParams.getString("goodsKey");
                    int goodsType = sdkParams.getInt("goodsType");
                    Map<String, Object> extraData = sdkParams.getObjectMap("extraData");

                    NcPaymentV2.purchase(UnityPlayer.currentActivity, goodsKey, goodsType, extraData, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.PURCHASE_V2, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void restore(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Parsed only to validate the params JSON
                    new SdkParams(jsonParamsString);
                    NcPaymentV2.restore(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    // restore reads no parameters, yet a malformed params string still ends up
                    // here and restore is never started.
                    sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.RESTORE_V2, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * The three showAbnormalRefund methods take no JSON params, so they have no parse-error
     * branch; each forwards the current activity to NcPaymentV2 and relays the result.
     */
    public static void showAbnormalRefund(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                NcPaymentV2.showAbnormalRefund(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult ncResult) {
                        sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                    }
                });
            }
        });
    }

    public static void showAbnormalRefundAlert(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                NcPaymentV2.showAbnormalRefundAlert(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult ncResult) {
                        sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                    }
                });
            }
        });
    }

    public static void showAbnormalRefundRestriction(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                NcPaymentV2.showAbnormalRefundRestriction(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult ncResult) {
                        sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Looks up quotas for the "goodsKeys" goods, scoped to a recipient when a "recipientInfo"
     * object is given, and echoes that recipient back inside the reply data.
     */
    public static void getItemQuotas(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    List<String> goodsKeys = sdkParams.getStringList("goodsKeys");
                    JSONObject recipientInfoJson = sdkParams.getJsonObject("recipientInfo");
                    // Stays null when getJsonObject yields no recipientInfo object, and
                    // NcPaymentV2 then receives null.
                    Map<String, Object> recipientInfo = null;
                    // Final so the callback below can read it; it is built from the converted map,
                    // not the raw JSON, so the echo carries the converted values.
                    final JSONObject recipientInfoForReply;

                    if (recipientInfoJson != null) {
                        recipientInfo = new HashMap<String, Object>();
                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // only present, non-null fields are copied; an empty recipientInfo object
                        // yields an empty map and an echoed {}.
                        if (!recipientInfoJson.isNull("game_server_id")) {
                            // The id is read as text and parsed to an int, so "101" becomes 101; a
                            // value such as "abc" throws NumberFormatException, which the catch
                            // below reports as invalid JSON.
                            recipientInfo.put("game_server_id", Integer.parseInt(recipientInfoJson.getString("game_server_id")));
                        }
                        if (!recipientInfoJson.isNull("char_key")) {
                            recipientInfo.put("char_key", recipientInfoJson.getString("char_key"));
                        }
                        if (!recipientInfoJson.isNull("char_name")) {
                            recipientInfo.put("char_name", recipientInfoJson.getString("char_name"));
                        }
                        recipientInfoForReply = new JSONObject(recipientInfo);
                    } else {
                        recipientInfoForReply = null;
                    }


                    NcPaymentV2.getItemQuotas(goodsKeys, recipientInfo, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            // The echo is added only when the result carries data; recipient_info
                            // is then always set, holding JSONObject.NULL when no recipient was
                            // given, so the Unity side can rely on the key.
                            if (ncResult.getData() != null) {
                                if (recipientInfoForReply != null) {
                                    ncResult.getData().put("recipient_info", recipientInfoForReply);
                                } else {
                                    ncResult.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }
                            sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException | NumberFormatException e) {
                    // A NumberFormatException from the game_server_id parse is reported with the
                    // same INVALID_JSON_DATA error as malformed JSON.
                    sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_ITEM_QUOTAS_V2, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Takes no parameters, so it only forwards a callback and relays the policy info result.
     */
    public static void getAbnormalRefundPolicyInfo(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                NcPaymentV2.getAbnormalRefundPolicyInfo(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult ncResult) {
                        sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                    }
                });
            }
        });
    }

    public static void getMyWarehouseItems(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // Both paging values are read as ints and passed straight through, together
                    // with the "parameters" JSONObject, which is forwarded without conversion.
                    int pageIndex = params.getInt("pageIndex");
                    int pageSize = params.getInt("pageSize");
                    JSONObject parameters = params.getJsonObject("parameters");

                    NcPaymentV2.getMyWareHouseItems(parameters, pageIndex, pageSize, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_MY_WAREHOUSE_ITEMS_V2, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
