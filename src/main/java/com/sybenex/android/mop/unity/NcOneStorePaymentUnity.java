/*
 * Routes Unity requests to NcOneStorePayment. Each entry point posts a Runnable to the current
 * Unity activity's UI thread, extracts its arguments from the JSON string, calls
 * NcOneStorePayment, and relays the NcResult to the named Unity object and callback with
 * UnityUtils.sendMessage, echoing the callback id. Most methods read their input through
 * SdkParams. The two purchase methods instead parse the string directly and expect a "Params"
 * object holding "oneStoreOrderDatum", and getUnfinishedOrders takes no JSON at all. createOrder
 * and getItemQuotas rebuild an optional recipient object into a map of at most three keys, then
 * add that normalized copy to the result data as "recipient_info".
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcOneStorePayment;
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
 * Unity bridge for the NcOneStorePayment API.
 */

public class NcOneStorePaymentUnity {

    /**
     * Simple class name, passed as the first argument of every error report in this class.
     */
    private static final String TAG = NcOneStorePaymentUnity.class.getSimpleName();

    /**
     * Reads the "goodsKeys" string list and passes it, together with the current Unity activity,
     * to NcOneStorePayment.getItems; no "parameters" object is read here. A JSONException from the
     * list read reports ONE_STORE_GET_ITEMS.
     */
    public static void getItems(final String unityObjectName, final String unityCallbackName,
                                final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    List<String> goodsKeyList = sdkParams.getStringList("goodsKeys");

                    NcOneStorePayment.getItems(UnityPlayer.currentActivity, goodsKeyList, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.ONE_STORE_GET_ITEMS, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * Reads "goodsKey" and the optional "recipientInfo" object and sends them with the current
     * activity to NcOneStorePayment.createOrder. Before relaying the result, it adds the
     * normalized recipient data to it. Parse failures report ONE_STORE_CREATE_ORDER.
     */
    public static void createOrder(final String unityObjectName, final String unityCallbackName,
                                   final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    final String goodsKey = sdkParams.getString("goodsKey");

                    JSONObject recipientInfoObject = sdkParams.getJsonObject("recipientInfo");

                    // recipientInfo stays null when no recipient object is given, so createOrder
                    // receives null rather than an empty map. recipientInfoForReply is final and
                    // is assigned on both branches because the callback captures it.
                    Map<String, Object> recipientInfo = null;
                    final JSONObject recipientInfoForReply;

                    if (recipientInfoObject != null) {
                        recipientInfo = new HashMap<>();

                        // isNull is true both for a missing key and for a JSON null, so either
                        // case leaves the key out of the map rather than storing a null.
                        if (!recipientInfoObject.isNull("game_server_id")) {
                            // The id may arrive as a JSON string or a number. getString yields its
                            // text, and the value is stored as an int, so "12" and 12 both become
                            // 12. Text that is not a whole number throws NumberFormatException,
                            // which the handler below reports as INVALID_JSON_DATA.
                            int value = Integer.parseInt(recipientInfoObject.getString("game_server_id"));
                            recipientInfo.put("game_server_id", value);
                        }

                        // char_key and char_name are stored as text; getString gives a number's
                        // string form, so {"char_key":5} is stored as "5".
                        if (!recipientInfoObject.isNull("char_key")) {
                            recipientInfo.put("char_key", recipientInfoObject.getString("char_key"));
                        }

                        if (!recipientInfoObject.isNull("char_name")) {
                            recipientInfo.put("char_name", recipientInfoObject.getString("char_name"));
                        }

                        // Built from the map rather than the incoming object, so the reply carries
                        // the normalized values and drops any other keys:
                        // {"game_server_id":"7","char_name":"A","x":1} becomes
                        // {"game_server_id":7,"char_name":"A"}.
                        recipientInfoForReply = new JSONObject(recipientInfo);
                    }
                    else
                    {
                        recipientInfoForReply = null;
                    }

                    final Map<String, Object> finalRecipientInfo = recipientInfo;

                    NcOneStorePayment.createOrder(UnityPlayer.currentActivity,
                            goodsKey,
                            finalRecipientInfo,
                            new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {

                            // The recipient data is added only when the result has a data object.
                            // When no recipient object was given, the key is still set, to
                            // JSONObject.NULL, so Unity sees recipient_info as a JSON null rather
                            // than a missing field.
                            if (ncResult.getData() != null) {
                                if (recipientInfoObject != null) {
                                    ncResult.getData().put("recipient_info", recipientInfoForReply);
                                }
                                else {
                                    ncResult.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }

                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });



                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.ONE_STORE_CREATE_ORDER, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Parses jsonParamsString itself instead of using SdkParams and requires "Params" holding
     * "oneStoreOrderDatum", both as JSON objects. getJSONObject throws JSONException if either is
     * missing or not an object, which reports ONE_STORE_PURCHASE; otherwise the order object is
     * passed to NcOneStorePayment.purchase.
     */
    public static void purchase(final String unityObjectName, final String unityCallbackName,
                                final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject rootJson = new JSONObject(jsonParamsString);
                    JSONObject jsonParam = rootJson.getJSONObject("Params");
                    JSONObject orderDatumJson = jsonParam.getJSONObject("oneStoreOrderDatum");

                    NcOneStorePayment.purchase(UnityPlayer.currentActivity,
                            orderDatumJson,
                            new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {

                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.ONE_STORE_PURCHASE, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Takes the same input as purchase plus a required "promotionApplicable" inside "Params", and
     * calls the NcOneStorePayment.purchase overload that takes that flag. If the flag is missing,
     * or getBoolean cannot read it as a boolean, the error is reported under ONE_STORE_PURCHASE,
     * the same domain purchase uses.
     */
    public static void purchaseForV4(final String unityObjectName, final String unityCallbackName,
                                final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject rootJson = new JSONObject(jsonParamsString);
                    JSONObject jsonParam = rootJson.getJSONObject("Params");
                    JSONObject orderDatumJson = jsonParam.getJSONObject("oneStoreOrderDatum");
                    boolean promotionApplicable = jsonParam.getBoolean("promotionApplicable");

                    NcOneStorePayment.purchase(UnityPlayer.currentActivity,
                            orderDatumJson,
                            promotionApplicable,
                            new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {

                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.ONE_STORE_PURCHASE, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Takes no JSON string, so there is nothing to parse and no error-reply path. The only reply
     * to Unity is the one sent when NcOneStorePayment.getUnfinishedOrders calls back with its
     * result.
     */
    public static void getUnfinishedOrders(final String unityObjectName, final String unityCallbackName,
                                       final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                NcOneStorePayment.getUnfinishedOrders(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult ncResult) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);

                    }
                });
            }
        });
    }
    
    /**
     * Reads "goodsKeys" and the optional "recipientInfo", normalizes the recipient as createOrder
     * does, and calls NcOneStorePayment.getItemQuotas without passing an activity. Errors report
     * ONE_STORE_GET_ITEM_QUOTAS.
     */
    public static void getItemQuotas(final String unityObjectName, final String unityCallbackName,
                                final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    List<String> goodsKeyList = sdkParams.getStringList("goodsKeys");
                    JSONObject recipientInfoObject = sdkParams.getJsonObject("recipientInfo");

                    Map<String, Object> recipientInfo = null;
                    final JSONObject recipientInfoForReply;

                    if (recipientInfoObject != null) {
                        recipientInfo = new HashMap<>();

                        if (!recipientInfoObject.isNull("game_server_id")) {
                            // The id is accepted as a JSON string or a number and stored as an
                            // int. Text that is not a whole number throws NumberFormatException,
                            // which the handler below catches along with JSONException.
                            int value = Integer.parseInt(recipientInfoObject.getString("game_server_id"));
                            recipientInfo.put("game_server_id", value);
                        }

                        if (!recipientInfoObject.isNull("char_key")) {
                            recipientInfo.put("char_key", recipientInfoObject.getString("char_key"));
                        }

                        if (!recipientInfoObject.isNull("char_name")) {
                            recipientInfo.put("char_name", recipientInfoObject.getString("char_name"));
                        }

                        // The reply copy comes from the normalized map, so it holds at most these
                        // three keys, with the id stored as an int.
                        recipientInfoForReply = new JSONObject(recipientInfo);
                    }
                    else
                    {
                        recipientInfoForReply = null;
                    }

                    final Map<String, Object> finalRecipientInfo = recipientInfo;

                    NcOneStorePayment.getItemQuotas(goodsKeyList, finalRecipientInfo, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {

                            // Same reply rule as createOrder: recipient_info is added only when
                            // data is present, and it is JSON null when no recipient object was
                            // given.
                            if (ncResult.getData() != null) {
                                if (recipientInfoObject != null) {
                                    ncResult.getData().put("recipient_info", recipientInfoForReply);
                                }
                                else {
                                    ncResult.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }

                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });

                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.ONE_STORE_GET_ITEM_QUOTAS, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

}
