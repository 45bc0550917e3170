/*
 * Bridges calls from a Unity script into the NcOneStorePaymentV2 store API and returns each
 * outcome to Unity as a message. Every entry point posts a Runnable to the current Unity
 * activity's UI thread and reads its JSON argument string there. It then calls the matching
 * NcOneStorePaymentV2 method. That call's callback hands the NcResult to UnityUtils.sendMessage,
 * together with the caller's object name, callback name and callbackId, so Unity can pair each
 * reply with its request. JSON that cannot be read, or a game_server_id that is not an integer,
 * produces an INVALID_JSON_DATA error reply and no store call. Four methods reach
 * NcOneStorePaymentV2 by method name through UnityUtils.invokePrivateMethod instead of calling it
 * directly.
 */
package com.sybenex.android.mop.unity;

import android.content.Context;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcOneStorePaymentV2;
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
 * Holds only static entry points and a log tag. Nothing is stored between calls, so each request
 * carries everything it needs in its own arguments.
 */
public class NcOneStorePaymentV2Unity {

    /**
     * Simple class name, passed as the first argument to each sendJsonErrorMessage call below.
     */
    private final static String TAG = NcOneStorePaymentV2Unity.class.getSimpleName();

    /**
     * Reads a "goodsKeys" string list from jsonParams and asks the store for those items. The
     * reply goes to unityCallbackName on unityObjectName unchanged and tagged with callbackId. The
     * method returns at once, before any result exists.
     */
    public static void getItems(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParams) {
        // Both JSON parsing and the store call run on Android's main thread.
        // UnityPlayer.currentActivity is read when the Runnable runs, not when this method is
        // called.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);
                    List<String> goodsKeys = sdkParams.getStringList("goodsKeys");

                    NcOneStorePaymentV2.getItems(UnityPlayer.currentActivity, goodsKeys, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    // A parse failure sends an error reply carrying the raw jsonParams and
                    // callbackId, so Unity still gets an answer for this request while the store
                    // is never called.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.ONE_STORE_GET_ITEMS_V2,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId);
                }
            }
        });
    }

    /**
     * Starts a purchase of one goodsKey with the promotionApplicable flag and optional recipient
     * info. The store's reply data is extended with a "recipient_info" entry built from the
     * normalised input, so Unity sees what was actually sent.
     */
    public static void purchase(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);

                    String goodsKey = sdkParams.getString("goodsKey");
                    boolean isUserPromo = sdkParams.getBoolean("promotionApplicable");

                    // Recipient info is optional. When SdkParams yields null here, recipientInfo
                    // and recipientInfoForReply both stay null, the store receives a null map, and
                    // the reply carries JSON null.
                    JSONObject jsonRecipientInfo = sdkParams.getJsonObject("recipientInfo");
                    Map<String, Object> recipientInfo = null;

                    JSONObject recipientInfoForReply = null;
                    if (jsonRecipientInfo != null) {

                        recipientInfo = new HashMap<>();

                        // isNull is true both for an absent key and for an explicit JSON null, so
                        // either case leaves the key out of the map. getString turns a number into
                        // text, so {"game_server_id": 101} and {"game_server_id": "101"} both
                        // become Integer 101. A value such as "abc" throws NumberFormatException,
                        // which the catch below turns into an error reply.
                        if (!jsonRecipientInfo.isNull("game_server_id")) {
                            recipientInfo.put("game_server_id", Integer.parseInt(jsonRecipientInfo.getString("game_server_id")));
                        }

                        if (!jsonRecipientInfo.isNull("char_key")) {
                            recipientInfo.put("char_key", jsonRecipientInfo.getString("char_key"));
                        }

                        if (!jsonRecipientInfo.isNull("char_name")) {
                            recipientInfo.put("char_name", jsonRecipientInfo.getString("char_name"));
                        }

                        // Built from the filtered map rather than the raw input, so any extra keys
                        // sent by Unity are dropped here too. An object with all three keys absent
                        // gives an empty map, which shows up as {} in the reply rather than null.
                        recipientInfoForReply = new JSONObject(recipientInfo);
                    }

                    // Copied into a final local so the anonymous callback can capture it.
                    final JSONObject finalRecipientInfo = recipientInfoForReply;
                    NcOneStorePaymentV2.purchase(UnityPlayer.currentActivity, goodsKey, isUserPromo,  recipientInfo, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // Data is annotated only when the result has some; a result whose data
                            // is null reaches Unity unchanged.
                            if (result.getData() != null) {
                                if (finalRecipientInfo != null) {
                                    result.getData().put("recipient_info", finalRecipientInfo);
                                } else {
                                    // JSONObject.NULL is used instead of a Java null so the
                                    // "recipient_info" key stays in the data as an explicit JSON
                                    // null.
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
                            NcError.Domain._ONE_STORE_CREATE_ORDER_V2,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId
                    );
                }
            }
        });
    }

    /**
     * Applies the same recipient-info normalisation and reply annotation as purchase, but to a
     * list of goods keys. Unlike getItems and purchase, no activity is passed to the store call.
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
                    NcOneStorePaymentV2.getItemQuotas(goodsKeys, recipientInfo, new NcCallback() {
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
                            NcError.Domain.ONE_STORE_GET_ITEM_QUOTAS_V2,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId
                    );
                }
            }
        });
    }

    /**
     * Takes no JSON, so there is no parse step and no error branch; the store result is forwarded
     * as is.
     */
    public static void restore(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcOneStorePaymentV2.restore(UnityPlayer.currentActivity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }

    /**
     * Reads integer pageIndex and pageSize and a "parameters" object, and passes all three to the
     * store as SdkParams returns them. For example, pageIndex 0 and pageSize 20 go through
     * unchanged. No range check happens here.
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
                    NcOneStorePaymentV2.getMyWareHouseItems(jParams, pageIndex, pageSize, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.GET_MY_WAREHOUSE_ITEMS_V2,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId);
                }
            }
        });
    }

    /* Reflect call - For unity */
    public static void createOrder(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParams) {
        // Creates an order for goodsKey with the same recipient-info normalisation as purchase,
        // but reaches NcOneStorePaymentV2.createOrder through UnityUtils.invokePrivateMethod
        // instead of a direct call. The reply data gains "recipient_info" the same way.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);

                    String goodsKey = sdkParams.getString("goodsKey");

                    JSONObject jsonRecipientInfo = sdkParams.getJsonObject("recipientInfo");
                    Map<String, Object> recipientInfo = null;

                    JSONObject recipientInfoForReply = null;
                    if (jsonRecipientInfo != null) {

                        recipientInfo = new HashMap<>();

                        if (!jsonRecipientInfo.isNull("game_server_id")) {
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

                    // The type array must list the target method's parameters in order. The Object
                    // array below supplies one argument per entry in that same order: activity,
                    // goodsKey, recipientInfo map (possibly null), callback.
                    Class[] parameterTypes = new Class[] {Context.class, String.class, Map.class, NcCallback.class};

                    final JSONObject finalRecipientInfo = recipientInfoForReply;
                    // The callback is built inline in the argument array, so this is the
                    // NcCallback the reflected method receives and later completes.
                    UnityUtils.invokePrivateMethod(NcOneStorePaymentV2.class, "createOrder", parameterTypes, new Object[]{UnityPlayer.currentActivity, goodsKey, recipientInfo, new NcCallback() {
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
                    }});
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcError.Domain._ONE_STORE_CREATE_ORDER_V2,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId
                    );
                }
            }
        });
    }

    /* Reflect call - For unity */
    public static void purchaseManual(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParams) {
        // Completes payment for an order object Unity already holds. It reads
        // Params.oneStoreOrderDatum and Params.promotionApplicable straight from the JSON text
        // instead of through SdkParams, then calls the store's purchase overload that takes the
        // order object.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jObj = new JSONObject(jsonParams);
                    // getJSONObject and getBoolean throw JSONException when a key is missing or
                    // has the wrong type. A request lacking Params, oneStoreOrderDatum or
                    // promotionApplicable therefore becomes a _ONE_STORE_PURCHASE_V2 error reply.
                    JSONObject jParams = jObj.getJSONObject("Params");

                    JSONObject jOrderData = jParams.getJSONObject("oneStoreOrderDatum");
                    boolean isUserPromo = jParams.getBoolean("promotionApplicable");

                    // The primitive boolean.class is listed here while the argument below is the
                    // autoboxed isUserPromo. The type list and the argument array must stay
                    // aligned position by position.
                    Class[] parameterTypes = new Class[] {Context.class, JSONObject.class, boolean.class, NcCallback.class };

                    // The reply is forwarded without a "recipient_info" entry, since this path has
                    // no recipient input.
                    UnityUtils.invokePrivateMethod(NcOneStorePaymentV2.class, "purchase", parameterTypes, new Object[]{UnityPlayer.currentActivity, jOrderData, isUserPromo, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }});
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcError.Domain._ONE_STORE_PURCHASE_V2,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId
                    );
                }
            }
        });
    }

    /* Reflect call - For unity */
    public static void getUnfinishedOrders(final String unityObjectName, final String unityCallbackName, final String callbackId) {
        // Takes no JSON and has no catch. Its only path is the reflective call with the activity
        // and a callback that forwards the result.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Class[] parameterTypes = new Class[] {Context.class, NcCallback.class};

                UnityUtils.invokePrivateMethod(NcOneStorePaymentV2.class, "getUnfinishedOrders", parameterTypes, new Object[]{UnityPlayer.currentActivity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                            }
                        }});            }
        });
    }

    /* Reflect call - For unity */
    public static void finishOrder(final String unityObjectName, final String unityCallbackName, final String callbackId, String jsonParams) {
        // Reads the same Params.oneStoreOrderDatum object as purchaseManual and passes it
        // reflectively to finishOrder. There is no promotion flag here, so the type list has three
        // entries.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any missing level of Params.oneStoreOrderDatum throws JSONException and
                    // leads to the _ONE_STORE_FINISH_ORDER_V2 error reply below.
                    JSONObject jObj = new JSONObject(jsonParams);
                    JSONObject jParams = jObj.getJSONObject("Params");
                    JSONObject jOrderData = jParams.getJSONObject("oneStoreOrderDatum");

                    Class[] parameterTypes = new Class[] {Context.class, JSONObject.class, NcCallback.class};

                    UnityUtils.invokePrivateMethod(NcOneStorePaymentV2.class, "finishOrder", parameterTypes, new Object[]{UnityPlayer.currentActivity, jOrderData, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }});

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(
                            TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcError.Domain._ONE_STORE_FINISH_ORDER_V2,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            callbackId
                    );
                }
            }
        });
    }
}
