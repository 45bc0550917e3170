/*
 * Bridges Unity calls to NcMobileTrade with one pattern throughout. A static entry point posts a
 * Runnable to the current Unity activity's UI thread and returns; the Runnable pulls values out of
 * the JSON string with SdkParams and calls NcMobileTrade; the result is forwarded to the named
 * Unity object and callback with UnityUtils.sendMessage. Apart from the target method and error
 * domain, requests differ only in what they read next to "parameters": nothing, "pageIndex" and
 * "pageSize" for the paged list, or "listSize" for the two earnings lists. A JSONException during
 * those reads skips the NcMobileTrade call and sends INVALID_JSON_DATA, echoing the raw JSON and
 * the callback id.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileTrade;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NcMobileTradeUnity {

    /**
     * Simple class name, passed as the first argument of each error report sent from this class.
     */
    private static final String TAG = NcMobileTradeUnity.class.getSimpleName();

    /**
     * The only paged request in this class. It reads "parameters" plus the integers "pageIndex"
     * and "pageSize"; the paging values sit next to "parameters", as in
     * {"parameters":{...},"pageIndex":1,"pageSize":30}, not inside it.
     */
    public static void getSellingItems(final String unityObjectName, final String unityCallbackName,
                                             final String callbackId, final String jsonParamsString) {

        // The Runnable does the parsing, not this method, so a malformed string is reported back
        // through Unity later instead of being thrown to the caller.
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

                    // The callback may fire after run() has returned, so it uses only the captured
                    // final arguments unityObjectName, unityCallbackName and callbackId.
                    NcMobileTrade.getSellingItems(finalParameter, finalPageIndex, finalPageSize,
                            new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    // Replaces the request entirely; the unparsed jsonParamsString and the same
                    // callbackId a success reply would carry go back to Unity.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_TRADE_GET_SELLING_ITEMS, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Passes only the "parameters" object to NcMobileTrade.getAverageSalePriceInfo. A parse
     * failure reports MOBILE_TRADE_GET_AVERAGE_SALE_PRICE_INFO.
     */
    public static void getAverageSalePriceInfo(final String unityObjectName, final String unityCallbackName,
                                               final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams =  new SdkParams(jsonParamsString);
                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    final JSONObject finalParameter = parameter;

                    NcMobileTrade.getAverageSalePriceInfo(finalParameter, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_TRADE_GET_AVERAGE_SALE_PRICE_INFO, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same shape as NcMobileStockUnity.getPolicyInfo, but it calls NcMobileTrade and reports
     * MOBILE_TRADE_GET_POLICY_INFO, so errors from the two bridges carry different domains.
     */
    public static void getPolicyInfo(final String unityObjectName, final String unityCallbackName,
                                          final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    final JSONObject finalParameter = parameter;

                    NcMobileTrade.getPolicyInfo(finalParameter, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_TRADE_GET_POLICY_INFO, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }

            }
        });
    }

    /**
     * Forwards "parameters" to NcMobileTrade.checkSaleLimit; a JSONException reports
     * MOBILE_TRADE_CHECK_SALE_LIMIT.
     */
    public static void checkSaleLimit(final String unityObjectName, final String unityCallbackName,
                                          final String callbackId, final String jsonParamsString)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    final JSONObject finalParameter = parameter;

                    NcMobileTrade.checkSaleLimit(finalParameter, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {

                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_TRADE_CHECK_SALE_LIMIT, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }

            }
        });
    }

    /**
     * Unlike the stock bridge's method of the same name, this one reads no paging values. Only
     * "parameters" goes to NcMobileTrade.getMySellingItems, so any pageIndex or pageSize in the
     * JSON goes unused here.
     */
    public static void getMySellingItems(final String unityObjectName, final String unityCallbackName,
                                         final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    final JSONObject finalParameter = parameter;

                    NcMobileTrade.getMySellingItems(finalParameter, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_TRADE_GET_MY_SELLING_ITEMS, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads "parameters" and the integer "listSize" and passes both to
     * NcMobileTrade.getUndeliveredEarnings. If either read throws JSONException, the request is
     * not sent and MOBILE_TRADE_GET_UNDELIVERED_EARNINGS is reported.
     */
    public static void getUndeliveredEarnings(final String unityObjectName, final String unityCallbackName,
                                              final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams =  new SdkParams(jsonParamsString);

                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    // listSize is a single count rather than a page index and size pair. It is
                    // read from the top level of the JSON, as in
                    // {"parameters":{...},"listSize":10}.
                    int listSize = sdkParams.getInt("listSize");

                    final JSONObject finalParameter = parameter;
                    final int finalListSize = listSize;

                    NcMobileTrade.getUndeliveredEarnings(finalParameter, finalListSize, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_TRADE_GET_UNDELIVERED_EARNINGS, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Takes the same inputs as getUndeliveredEarnings, sends them to
     * NcMobileTrade.getDeliveredEarnings, and reports MOBILE_TRADE_GET_DELIVERED_EARNINGS on a
     * parse failure.
     */
    public static void getDeliveredEarnings(final String unityObjectName, final String unityCallbackName,
                                              final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    int listSize = sdkParams.getInt("listSize");
                    final JSONObject finalParameter = parameter;
                    final int finalListSize = listSize;

                    NcMobileTrade.getDeliveredEarnings(finalParameter, finalListSize, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_TRADE_GET_DELIVERED_EARNINGS, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Forwards "parameters" to NcMobileTrade.getSellingItemStates and reports
     * MOBILE_TRADE_GET_SELLING_ITEM_STATES if the JSON cannot be read.
     */
    public static void getSellingItemStates(final String unityObjectName, final String unityCallbackName,
                                            final String callbackId, final String jsonParamsString) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    JSONObject parameter = sdkParams.getJsonObject("parameters");
                    final JSONObject finalParameter = parameter;

                    NcMobileTrade.getSellingItemStates(finalParameter, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcError.Domain.MOBILE_TRADE_GET_SELLING_ITEM_STATES, NcError.Error.INVALID_JSON_DATA,
                            jsonParamsString, callbackId);
                }
            }
        });
    }
}
