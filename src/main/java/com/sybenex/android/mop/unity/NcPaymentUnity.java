/*
 * Bridges calls from a Unity script into the NcPayment store API and sends each outcome back to
 * Unity as a message. Each entry point posts a Runnable to the current Unity activity's UI thread
 * and reads its JSON argument there. It then calls the NcPayment method of the same name. That
 * call's callback passes the NcResult to UnityUtils.sendMessage with the caller's object name,
 * callback name and callbackId. purchase and finishOrder take an order object that Unity supplies
 * under Params.orderDatum. Unreadable JSON, or a game_server_id that is not an integer, yields an
 * INVALID_JSON_DATA error reply with a per-method domain and no NcPayment call.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPayment;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static entry points and a log tag; nothing is kept between calls.
 */
public class NcPaymentUnity {

    /**
     * Simple class name, given as the first argument to every sendJsonErrorMessage call here.
     */
    private final static String TAG = NcPaymentUnity.class.getSimpleName();

    /**
     * Reads a "goodsKeys" string list and queries NcPayment without passing an activity. The reply
     * reaches Unity unchanged, tagged with callbackId.
     */
    public static void getItems(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParams) {
        // Parsing and the NcPayment call both run on Android's main thread. This method returns
        // before any result is available.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);
                    List<String> goodsKeys = sdkParams.getStringList("goodsKeys");

                    NcPayment.getItems(goodsKeys, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    // On a parse failure only this error reply is sent, under the GET_ITEMS
                    // domain, and NcPayment is not called.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.GET_ITEMS,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId);
                }
            }
        });
    }

    /**
     * Besides goodsKey and optional recipient info, reads an integer goodsType and passes it to
     * NcPayment.createOrder as is. The reply data is extended with the recipient info that was
     * actually sent.
     */
    public static void createOrder(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);

                    String goodsKey = sdkParams.getString("goodsKey");
                    int goodsType = sdkParams.getInt("goodsType");

                    // When SdkParams gives null for "recipientInfo", NcPayment receives a null map
                    // and the reply gets JSON null under "recipient_info".
                    JSONObject jsonRecipientInfo = sdkParams.getJsonObject("recipientInfo");
                    Map<String, Object> recipientInfo = null;

                    JSONObject recipientInfoForReply = null;
                    if (jsonRecipientInfo != null) {

                        recipientInfo = new HashMap<>();

                        // An absent key and an explicit JSON null are both skipped by isNull. For
                        // example, {"game_server_id": "7", "char_name": null} becomes the map
                        // {game_server_id=7}, with 7 stored as an Integer. A non-numeric id throws
                        // NumberFormatException.
                        if (!jsonRecipientInfo.isNull("game_server_id")) {
                            recipientInfo.put("game_server_id", Integer.parseInt(jsonRecipientInfo.getString("game_server_id")));
                        }

                        if (!jsonRecipientInfo.isNull("char_key")) {
                            recipientInfo.put("char_key", jsonRecipientInfo.getString("char_key"));
                        }

                        if (!jsonRecipientInfo.isNull("char_name")) {
                            recipientInfo.put("char_name", jsonRecipientInfo.getString("char_name"));
                        }

                        // The reply copy is built from the filtered map, so only the three known
                        // keys can appear in it. If none of them is set, the copy is an empty
                        // object rather than null.
                        recipientInfoForReply = new JSONObject(recipientInfo);
                    }

                    // Final copy so the anonymous callback below can capture it.
                    final JSONObject finalRecipientInfo = recipientInfoForReply;
                    NcPayment.createOrder(goodsKey, goodsType, recipientInfo, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // Only results that carry data are annotated; others are forwarded as
                            // they are.
                            if (result.getData() != null) {
                                if (finalRecipientInfo != null) {
                                    result.getData().put("recipient_info", finalRecipientInfo);
                                } else {
                                    // JSONObject.NULL keeps "recipient_info" present in the data
                                    // as an explicit JSON null instead of leaving the key out.
                                    result.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcError.Domain.CREATE_ORDER,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId
                    );
                }
            }
        });
    }

    /**
     * Reads Params.orderDatum directly from the JSON text rather than through SdkParams, and
     * passes the current activity with it to NcPayment.purchase. A missing Params or orderDatum
     * throws JSONException and yields a PURCHASE error reply.
     */
    public static void purchase(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jObj = new JSONObject(jsonParams);
                    JSONObject jParams = jObj.getJSONObject("Params");
                    JSONObject jOrderData = jParams.getJSONObject("orderDatum");

                    NcPayment.purchase(UnityPlayer.currentActivity, jOrderData, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.PURCHASE,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId);
                }
            }
        });
    }

    /**
     * Uses the same Params.orderDatum extraction as purchase, but passes no activity. The order
     * object goes to NcPayment.finishOrder unchanged, and a missing key yields a FINISH_ORDER
     * error reply.
     */
    public static void finishOrder(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jObj = new JSONObject(jsonParams);
                    JSONObject jParams = jObj.getJSONObject("Params");
                    JSONObject jOrderData = jParams.getJSONObject("orderDatum");

                    NcPayment.finishOrder(jOrderData, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.FINISH_ORDER,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId);
                }
            }
        });
    }

    /**
     * Takes no JSON, so there is no parse step and no error branch; the result is forwarded as is.
     */
    public static void getUnfinishedOrders(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcPayment.getUnfinishedOrders(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Passes the activity current on the UI thread to NcPayment.showAbnormalRefund and forwards
     * its result. There is no input and no error branch.
     */
    public static void showAbnormalRefund(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcPayment.showAbnormalRefund(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Same shape as showAbnormalRefund, differing only in the NcPayment method it calls.
     */
    public static void showAbnormalRefundAlert(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcPayment.showAbnormalRefundAlert(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Same shape as showAbnormalRefund, differing only in the NcPayment method it calls.
     */
    public static void showAbnormalRefundRestriction(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcPayment.showAbnormalRefundRestriction(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Combines the goodsKeys list with optional recipient info, built the same way as in
     * createOrder. The reply is annotated with "recipient_info" in the same manner.
     */
    public static void getItemQuotas(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);

                    List<String> goodsKeys = sdkParams.getStringList("goodsKeys");

                    JSONObject jsonRecipientInfo = sdkParams.getJsonObject("recipientInfo");
                    Map<String, Object> recipientInfo = null;

                    JSONObject recipientInfoForReply = null;
                    if (jsonRecipientInfo != null) {

                        recipientInfo = new HashMap<>();

                        if (!jsonRecipientInfo.isNull("game_server_id")) {
                            // Throws NumberFormatException for a non-integer id, which the catch
                            // below turns into a GET_ITEM_QUOTAS error reply.
                            recipientInfo.put("game_server_id", Integer.parseInt(jsonRecipientInfo.getString("game_server_id")));
                        }

                        if (!jsonRecipientInfo.isNull("char_key")) {
                            recipientInfo.put("char_key", jsonRecipientInfo.getString("char_key"));
                        }

                        if (!jsonRecipientInfo.isNull("char_name")) {
                            recipientInfo.put("char_name", jsonRecipientInfo.getString("char_name"));
                        }

                        recipientInfoForReply = new JSONObject(recipientInfo);
                    }

                    final JSONObject finalRecipientInfo = recipientInfoForReply;
                    NcPayment.getItemQuotas(goodsKeys, recipientInfo, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            if (result.getData() != null) {
                                if (finalRecipientInfo != null) {
                                    result.getData().put("recipient_info", finalRecipientInfo);
                                } else {
                                    result.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcError.Domain.GET_ITEM_QUOTAS,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId
                    );
                }
            }
        });
    }

    /**
     * Takes no input and calls NcPayment without an activity. Its result is forwarded unchanged.
     */
    public static void getAbnormalRefundPolicyInfo(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcPayment.getAbnormalRefundPolicyInfo(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Reads integer pageIndex and pageSize and a "parameters" object, and hands all three to
     * NcPayment.getMyWareHouseItems as SdkParams returns them. No range check happens here, so a
     * pageSize of 0 or a negative pageIndex is passed through.
     */
    public static void getMyWarehouseItems(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);
                    int pageIndex = sdkParams.getInt("pageIndex");
                    int pageSize = sdkParams.getInt("pageSize");
                    JSONObject jParams = sdkParams.getJsonObject("parameters");
                    NcPayment.getMyWareHouseItems(jParams, pageIndex, pageSize, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });

                } catch (JSONException e) {
                    // A failed read of any of the three values gives a GET_MY_WAREHOUSE_ITEMS
                    // error reply, and NcPayment is not called.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.GET_MY_WAREHOUSE_ITEMS,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId);
                }
            }
        });
    }
}
