/*
 * Fetches product details for given goods keys and consumes purchases through Google Play billing,
 * using the IabHelper held in mHelper by the base class. Each entry point calls
 * startIabHelperSetup first and does its billing work inside the setup callback, so mHelper is
 * only used after setup has reported back. Query results reach the caller in two ways. Some become
 * success or error events built from NcJSONObject. Others go to a caller-supplied listener, which
 * is invoked from the OnDestroyListener handed to destroy. Consume flows query the inventory first
 * to find the Purchase for an order's goods key, then call consumeAsync on it.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class that controls the getting of InAppProducts.
 */
class GoogleIabQueryInventoryManager extends BaseGoogleIabHelperManager {
    private static final String TAG = GoogleIabQueryInventoryManager.class.getSimpleName();

    /**
     * Constructors are private, so instances come only from the create factories below.
     */
    private GoogleIabQueryInventoryManager(NcCallback callback) {
        super(callback);
    }

    private GoogleIabQueryInventoryManager(NcError.Domain callbackDomain, NcCallback ncCallback) {
        super(callbackDomain, ncCallback);
    }

    /**
     * Builds a manager with a null callback.
     */
    public static GoogleIabQueryInventoryManager create() {
        return create(null);
    }

    public static GoogleIabQueryInventoryManager create(NcCallback callback) {
        return new GoogleIabQueryInventoryManager(callback);
    }

    /**
     * Unlike create(NcCallback), this also passes an error domain to the base class.
     */
    public static GoogleIabQueryInventoryManager create(NcError.Domain callbackDomain, NcCallback ncCallback) {
        return new GoogleIabQueryInventoryManager(callbackDomain, ncCallback);
    }

    /**
     * Queries the given keys and reports them as an item_list event. A null result is reported as
     * UNKNOWN, and a true result.isFailure() as INVALID_ITEM_INFO.
     */
    void getItemsWithNcCallback(List<String> googleGoodsKeyList) {
        getItems(googleGoodsKeyList, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // getItems passes a null result to this listener when queryInventoryAsync throws,
                // so this branch covers that exception path.
                if (result == null) {
                    sendErrorEventAndDestroyManager(NcJSONObject.buildError(NcError.Domain.GET_ITEMS,
                            NcError.Error.UNKNOWN, "IabAsyncInProgressException"));
                    return;
                }

                // When result.isFailure() is true, the error carries the result's text and the inventory
                // is never read.
                if (result.isFailure()) {
                    sendErrorEventAndDestroyManager(NcJSONObject.buildError(NcError.Domain.GET_ITEMS,
                            NcError.Error.INVALID_ITEM_INFO, result.toString()));
                    return;
                }

                // Only the keys that were requested are looked up in the returned inventory.
                List<SkuDetails> detailList =
                        inventory.getSkuDetailsList(googleGoodsKeyList);

                // Converts the details into the item_list success event; a malformed detail JSON
                // there produces an INVALID_JSON_DATA error event instead.
                sendInAppItemsInfoEvent(detailList);
            }
        });
    }

    /**
     * Wraps the single key in a one-element list and delegates to getItems, so the listener sees
     * the same result shapes, including (null, null) on an exception.
     */
    void getItem(final String googleGoodsKey, IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
        List<String> goodsKeyList = new ArrayList<String>();
        goodsKeyList.add(googleGoodsKey);
        getItems(goodsKeyList, queryInventoryFinishedListener);
    }

    /**
     * Runs billing setup, then queries the inventory with SKU details for the given keys, and
     * hands the result to the listener through sendQueryInventoryFinishedListener, which tears the
     * manager down first.
     */
    void getItems(final List<String> googleGoodsKeyList,
                  final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {

        // IabHelper 설정.
        startIabHelperSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    // The leading true asks IabHelper for SKU details, and the key list is passed
                    // as the item SKUs to include.
                    mHelper.queryInventoryAsync(true, googleGoodsKeyList, null, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            sendQueryInventoryFinishedListener(result, inventory,
                                    queryInventoryFinishedListener);
                        }
                    });
                } catch (Exception e) {
                    // On a thrown exception the listener still gets called, with (null, null),
                    // before the exception log is sent, so callers must handle a null result.
                    LogUtils.e(TAG, "Exception : %s", e);
                    sendQueryInventoryFinishedListener(null, null, queryInventoryFinishedListener);
                    PaymentUtils.sendPaymentExceptionLog("get_item_query_inventory_async_exception",
                            null, null, e.toString(), null);
                }
            }
        });
    }

    /**
     * Finishes an order by finding the owned Purchase for orderDatum's goods key, checking that
     * its payment id matches, and consuming it. Every outcome ends in exactly one result or error
     * event in the FINISH_ORDER domain.
     */
    void consumeItem(final OrderDatum orderDatum) {
        startIabHelperSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    // This two-argument query is not limited to a key list; the purchase is then
                    // picked out by goods key.
                    mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                            // The inventory is searched only when result.isSuccess() is true. Otherwise
                            // the order fails with INVALID_ITEM_INFO.
                            if (result.isSuccess()) {
                                Purchase purchase =
                                        inventory.getPurchase(orderDatum.getGoodsKey());

                                // No owned purchase for the goods key means there is nothing to
                                // consume, so the order fails with IAB_CONSUMING_ITEM.
                                if (purchase == null) {
                                    sendErrorEventAndDestroyManager(
                                            NcJSONObject.buildError(NcError.Domain.FINISH_ORDER,
                                                    NcError.Error.IAB_CONSUMING_ITEM,
                                                    "Purchase is null."));
                                } else {
                                    // The payment id is recovered from the purchase's developer
                                    // payload and compared with the order's id below.
                                    String paymentId =
                                            PaymentUtils.getPaymentIdByDeveloperPayload(
                                                    purchase.getDeveloperPayload());

                                    // CHECK PAYMENT ID
                                    if (orderDatum.isPromo() ||
                                            TextUtils.equals(paymentId,
                                                    orderDatum.getPaymentId())) {
                                        // Promo orders skip the payment-id comparison.
                                        // TextUtils.equals counts two nulls as equal, so a null id
                                        // on both sides passes the check.
                                        try {
                                            // CONSUME
                                            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                                @Override
                                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                    // The finish log is sent before the result is
                                                    // checked, so it records both successful and failed
                                                    // consumes, always with error code 0.
                                                    PaymentUtils.sendPaymentLog("finish",
                                                            orderDatum.getPaymentId(), orderDatum.getGoodsKey(), result, 0);

                                                    if (result.isSuccess()) { // SUCCESS
                                                        // The status is changed only on success, and before
                                                        // the order is serialized into the result.
                                                        orderDatum.setStatus(4);
                                                        sendConsumedItemResultAndDestroyManager(orderDatum);
                                                    } else { // FAIL
                                                        sendErrorEventAndDestroyManager(
                                                                NcJSONObject.buildError(NcError.Domain.FINISH_ORDER,
                                                                NcError.Error.IAB_CONSUMING_ITEM,
                                                                "IabHelper.consumeAsync is fail."));
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            // Here consumeAsync threw before any consume callback,
                                            // so the order fails as UNKNOWN and an exception log
                                            // with the order's ids follows.
                                            LogUtils.e(TAG, "Exception : %s", e);
                                            sendErrorEventAndDestroyManager(
                                                    NcJSONObject.buildError(NcError.Domain.FINISH_ORDER,
                                                            NcError.Error.UNKNOWN,
                                                            "IIabAsyncInProgressException"));
                                            PaymentUtils.sendPaymentExceptionLog("consume_item_consume_async_exception",
                                                    orderDatum.getPaymentId(), orderDatum.getGoodsKey(), e.toString(), null);
                                        }
                                    } else { // INVALID PAYMENT
                                        // This error carries no message text, unlike the other
                                        // FINISH_ORDER errors.
                                        sendErrorEventAndDestroyManager(
                                                NcJSONObject.buildError(NcError.Domain.FINISH_ORDER,
                                                NcError.Error.INVALID_PAYMENT_ID));
                                    }
                                }
                            } else {
                                sendErrorEventAndDestroyManager(
                                        NcJSONObject.buildError(NcError.Domain.FINISH_ORDER,
                                                NcError.Error.INVALID_ITEM_INFO,
                                                "IabHelper.queryInventoryAsync is fail."));
                            }
                        }
                    });
                } catch (Exception e) {
                    // This catch covers a throw from queryInventoryAsync itself, which is reported
                    // the same way as a throw from consumeAsync but with its own log tag.
                    LogUtils.e(TAG, "Exception : %s", e);
                    sendErrorEventAndDestroyManager(
                            NcJSONObject.buildError(NcError.Domain.FINISH_ORDER, NcError.Error.UNKNOWN,
                                    "IIabAsyncInProgressException"));
                    PaymentUtils.sendPaymentExceptionLog("consume_item_query_inventory_async_exception",
                            orderDatum.getPaymentId(), orderDatum.getGoodsKey(), e.toString(), null);
                }
            }
        });
    }

    /**
     * Wraps the order's JSON under the key order_datum in a success result, then sends it and
     * destroys the manager.
     */
    private void sendConsumedItemResultAndDestroyManager(OrderDatum orderDatum) {
        // RETURN RESULT
        NcJSONObject jCallback = new NcJSONObject();
        jCallback.put("order_datum", orderDatum.toJsonObject());
        sendEventAndDestroyManager(NcResultBuilder.buildSuccess(jCallback));
    }

    /**
     * Start getting orders that were not Consumed upon successfully Purchasing them.
     *
     * @param queryInventoryFinishedListener Listener called when the inventory query is finished.
     */
    void getUnfinishedOrders(final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {

        // start IabHelper setup.
        startIabHelperSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    // Query results pass to the caller unchanged, so the caller decides which
                    // owned purchases count as unfinished.
                    mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            sendQueryInventoryFinishedListener(result, inventory,
                                    queryInventoryFinishedListener);
                        }
                    });
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception : %s", e);
                    // As in getItems, the caller's listener receives (null, null) when the query
                    // throws.
                    sendQueryInventoryFinishedListener(null, null, queryInventoryFinishedListener);
                    PaymentUtils.sendPaymentExceptionLog("get_unfinished_orders_query_inventory_async_exception",
                            null, null, e.toString(), null);
                }
            }
        });
    }

    /**
     * Destroys the manager and forwards result and inventory from inside onDestroy. With a null
     * listener it only destroys, and getItemsWithNcCallback depends on receiving nulls here for
     * its UNKNOWN branch.
     */
    private void sendQueryInventoryFinishedListener(final IabResult result, final Inventory inv,
                                                    final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
        destroy(new BaseIabHelperManager.OnDestroyListener() {
            @Override
            public void onDestroy() {
                if (queryInventoryFinishedListener != null) {
                    queryInventoryFinishedListener.onQueryInventoryFinished(result, inv);
                }
            }
        });
    }

    /**
     * Start the consumption of the purchase of an unfinished order.
     *
     * @param purchase An instance of Purchase for the order that will be Consumed.
     */
    void consumeItemForUnfinishOrders(final Purchase purchase,
                                                     final IabHelper.OnConsumeFinishedListener onConsumeFinishedListener) {
        // Consumes a Purchase the caller already holds, with no inventory query first. The outcome
        // is relayed through sendOnConsumeFinishedListener.
        startIabHelperSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            sendOnConsumeFinishedListener(purchase, result, onConsumeFinishedListener);
                        }
                    });
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception : %s", e);
                    // On an exception the listener gets (null, null). The purchase's toString is
                    // added to the exception log because no order ids exist here.
                    sendOnConsumeFinishedListener(null, null, onConsumeFinishedListener);
                    PaymentUtils.sendPaymentExceptionLog("consume_item_for_unfinish_orders_consume_async_exception",
                            null, null, e.toString(), purchase.toString());
                }
            }
        });
    }

    /**
     * Consumes the purchase for an order whose purchase flow failed, recording npErrorCode in the
     * payment log. No result reaches any caller; the outcome only shows up in the logs.
     */
    void consumeItemForPurchaseError(final OrderDatum orderDatum, final int npErrorCode) {
        startIabHelperSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // When result.isFailure() is true, only a warning is logged and nothing is
                            // consumed.
                            if (result.isFailure()) {
                                LogUtils.w(TAG, "consumeItemForPurchaseError onQueryInventoryFinished error");
                                return;
                            }

                            // The goods key is used to find the purchase, and it is passed to
                            // consumeAsync without a null check.
                            final Purchase p =
                                    inventory.getPurchase(orderDatum.getGoodsKey());

                            try {
                                mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                        PaymentUtils.sendPaymentLog("purchase_error_finish",
                                                orderDatum.getPaymentId(), orderDatum.getGoodsKey(), result, npErrorCode);
                                        LogUtils.i(TAG, "consumeItemForPurchaseError result : %s",
                                                result.isSuccess());

                                        // Passing all nulls makes this call only destroy the
                                        // manager, since there is no listener to forward to.
                                        sendOnConsumeFinishedListener(null, null, null);
                                    }
                                });
                            } catch (Exception e) {
                                LogUtils.w(TAG, "Exception : %s", e);
                                sendOnConsumeFinishedListener(null, null, null);
                                PaymentUtils.sendPaymentExceptionLog("consume_item_for_purchase_consume_async_exception",
                                        orderDatum.getPaymentId(), orderDatum.getGoodsKey(), e.toString(), null);
                            }
                        }
                    });
                } catch (Exception e) {
                    // When the query itself throws, the exception is only logged.
                    LogUtils.w(TAG, "Exception : %s", e);
                    PaymentUtils.sendPaymentExceptionLog("consume_item_for_purchase_query_inventory_async_exception",
                            orderDatum.getPaymentId(), orderDatum.getGoodsKey(), e.toString(), null);
                }
            }
        });
    }

    /**
     * Same pattern as sendQueryInventoryFinishedListener: destroy first, then forward purchase and
     * result if a listener was given.
     */
    private void sendOnConsumeFinishedListener(final Purchase purchase, final IabResult result,
                                               final IabHelper.OnConsumeFinishedListener onConsumeFinishedListener) {
        destroy(new BaseIabHelperManager.OnDestroyListener() {
            @Override
            public void onDestroy() {
                if (onConsumeFinishedListener != null) {
                    onConsumeFinishedListener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /**
     * Builds one item per SkuDetails. Each item holds the SKU under pg_goods_key and, under
     * details, the parsed original JSON with display_price added.
     */
    private void sendInAppItemsInfoEvent(List<SkuDetails> detailList) {
        Log.w(TAG, "sendInAppItemsInfoEvent ");
        final ArrayList<NcJSONObject> itemList = new ArrayList<>();
        for (SkuDetails skuDetail : detailList) {
            if (detailList != null && detailList.size() > 0) {
                NcJSONObject jItem = new NcJSONObject();
                jItem.put("pg_goods_key", skuDetail.getSku());
                NcJSONObject jDetails;
                try {
                    // The details object starts from the store's original JSON, so all of its
                    // fields are kept alongside display_price.
                    jDetails = new NcJSONObject(skuDetail.getOriginalJson());

                    // changes price
                    double changedPrice = (double) skuDetail.getPriceAmountMicros() / (double) 1000000;
                    // The value from skuDetail.getPriceAmountMicros() is divided by 1,000,000. For example, 1990000
                    // becomes 1.99.
                    jDetails.put("display_price", changedPrice);
                    jItem.put("details", jDetails);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException : ", e);
                    sendErrorEvent(NcJSONObject.buildError(NcError.Domain.QUERY_INVENTORY,
                            NcError.Error.INVALID_JSON_DATA));
                    return;
                }

                itemList.add(jItem);
            }
        }

        // The success event is sent only after destroy has run, from inside onDestroy.
        destroy(new BaseIabHelperManager.OnDestroyListener() {
            @Override
            public void onDestroy() {
                NcJSONObject jObject = new NcJSONObject();
                // An empty item list becomes an empty JSONArray, so item_list is present even when
                // no details came back.
                jObject.put("item_list",
                        itemList.size() == 0 ? new JSONArray() : new JSONArray(itemList));

                sendEvent(NcResultBuilder.buildSuccess(jObject));
            }
        });
    }
}
