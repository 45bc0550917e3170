/*
 * Exposes mobile-stock calls to Unity. Each public static method takes a Unity object name, the
 * name of a callback method on it, a callback id and a JSON parameter string, then returns at once
 * after posting its work to the current Unity activity's UI thread. On that thread the JSON is
 * read through SdkParams, the matching NcMobileStock method is called with the extracted values,
 * and the NcResult handed to the NcCallback is forwarded to Unity with UnityUtils.sendMessage. If
 * a read throws JSONException, no NcMobileStock call is made and UnityUtils.sendJsonErrorMessage
 * reports INVALID_JSON_DATA under that method's own error domain. The class keeps no state between
 * calls, and the callback id is echoed unchanged in both kinds of reply.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileStock;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NcMobileStockUnity {

    /**
     * Simple class name, passed as the first argument of every sendJsonErrorMessage call in this
     * class.
     */
    private static final String TAG = NcMobileStockUnity.class.getSimpleName();

    /**
     * Private and empty, so the class cannot be instantiated from outside; every entry point is
     * static.
     */
    private NcMobileStockUnity() {

    }

    /**
     * Reads only the "parameters" object and passes it to NcMobileStock.getPolicyInfo. The reply
     * reaches Unity only when that method invokes the callback, which may happen after both this
     * method and the posted Runnable have returned.
     */
    public static void getPolicyInfo(final String unityObjectName, final String unityCallbackName,
                                     final String callbackId, final String jsonParamsString) {

        // The work is posted rather than run inline, so the Unity caller gets no return value and
        // learns every outcome, success or parse failure, through a Unity message.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    final JSONObject finalParameter = parameter;

                    NcMobileStock.getPolicyInfo(finalParameter, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    // Sent in place of the request, with the unparsed jsonParamsString and the
                    // same callbackId that a success reply would carry.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_STOCK_GET_POLICY_INFO, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same flow as getPolicyInfo, but calls NcMobileStock.checkSaleLimit and uses the
     * MOBILE_STOCK_CHECK_SALE_LIMIT error domain. Only "parameters" is read.
     */
    public static void checkSaleLimit(final String unityObjectName, final String unityCallbackName,
                                      final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    final JSONObject finalParameter = parameter;

                    NcMobileStock.checkSaleLimit(finalParameter, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_STOCK_CHECK_SALE_LIMIT, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Besides "parameters", reads the integers "pageIndex" and "pageSize" and passes all three, in
     * that order, to NcMobileStock.getMySellingItems. If any of the three reads throws
     * JSONException, the request is never made and only the error reply is sent.
     */
    public static void getMySellingItems(final String unityObjectName, final String unityCallbackName,
                                         final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    // The paging values are read from the top level of the JSON, next to
                    // "parameters" and not inside it, as in
                    // {"parameters":{...},"pageIndex":0,"pageSize":20}.
                    int pageIndex = sdkParams.getInt("pageIndex");
                    int pageSize = sdkParams.getInt("pageSize");

                    final JSONObject finalParameter = parameter;
                    final int finalPageIndex = pageIndex;
                    final int finalPageSize = pageSize;

                    NcMobileStock.getMySellingItems(finalParameter, finalPageIndex, finalPageSize,
                            new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_STOCK_GET_MY_SELLING_ITEMS, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

        /**
         * A single-object request like getPolicyInfo. It forwards "parameters" to
         * NcMobileStock.getSalesData and reports MOBILE_STOCK_GET_SALES_DATA when the JSON cannot
         * be read.
         */
        public static void getSalesData(final String unityObjectName, final String unityCallbackName,
                                     final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    final JSONObject finalParameter = parameter;

                    NcMobileStock.getSalesData(finalParameter, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_STOCK_GET_SALES_DATA, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Paged like getMySellingItems: "parameters", "pageIndex" and "pageSize" go to
     * NcMobileStock.getMyPurchasedItems, and parse failures report
     * MOBILE_STOCK_GET_MY_PURCHASED_ITEMS.
     */
    public static void getMyPurchasedItems(final String unityObjectName, final String unityCallbackName,
                                         final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    int pageIndex = sdkParams.getInt("pageIndex");
                    int pageSize = sdkParams.getInt("pageSize");

                    final JSONObject finalParameter = parameter;
                    final int finalPageIndex = pageIndex;
                    final int finalPageSize = pageSize;

                    NcMobileStock.getMyPurchasedItems(finalParameter, finalPageIndex, finalPageSize,
                            new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_STOCK_GET_MY_PURCHASED_ITEMS, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Paged like getMySellingItems, with the same three top-level reads, but it calls
     * NcMobileStock.getMyUndeliveredItems and reports MOBILE_STOCK_GET_MY_UNDELIVERED_ITEMS on a
     * parse failure.
     */
    public static void getMyUndeliveredItems(final String unityObjectName, final String unityCallbackName,
                                         final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    int pageIndex = sdkParams.getInt("pageIndex");
                    int pageSize = sdkParams.getInt("pageSize");

                    final JSONObject finalParameter = parameter;
                    final int finalPageIndex = pageIndex;
                    final int finalPageSize = pageSize;

                    NcMobileStock.getMyUndeliveredItems(finalParameter, finalPageIndex, finalPageSize,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                                }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_STOCK_GET_MY_UNDELIVERED_ITEMS, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

}
