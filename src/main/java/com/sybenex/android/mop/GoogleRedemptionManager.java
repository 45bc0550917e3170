/*
 * Finds Google Play purchases with an empty order id, treated here as redeemed items, and either
 * lists them or completes them with the billing server. getRedeemedItemsInfo() only reports their
 * original JSON. purchaseRedeemedItems() collects their SKUs and queries details for them. It then
 * sends one promo-complete request per item in sequence through redeemedItemQueue, consuming each
 * item the server accepts. Successes and failures accumulate in successArray and failureArray, and
 * finish() reports both in one success event and destroys the manager.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.data.response.PayCompleteResponse;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleRedemptionManager extends BaseGoogleIabHelperManager {

    private static final String TAG = GoogleRedemptionManager.class.getSimpleName();

    /**
     * Caller data from purchaseRedeemedItems(), copied into each promo-complete request.
     */
    private String paymentRequestData;
    /**
     * SKUs of inventory purchases with an empty order id; rebuilt on each purchaseRedeemedItems()
     * run and used for the detail query.
     */
    private List<String> skuIdList;
    /**
     * SKU details waiting to be sent; pushRedeemedItemQueue polls one per request.
     */
    private BlockingQueue<SkuDetails> redeemedItemQueue = new LinkedBlockingQueue<SkuDetails>();
    /**
     * Purchase per SKU from the detailed query; if two purchases share a SKU, the later one in the
     * list overwrites the earlier.
     */
    Map<String, Purchase> mPurchaseMap;
    /**
     * Server reply data of each item that was accepted and consumed, reported as item_list.
     */
    private JSONArray successArray;
    /**
     * Error objects of each item that failed, reported as err_list.
     */
    private JSONArray failureArray;

    public static GoogleRedemptionManager create(NcCallback callback) {
        return new GoogleRedemptionManager(callback);
    }

    /**
     * The result arrays start empty here, so results accumulate across the items of one run.
     */
    public GoogleRedemptionManager(NcCallback ncCallbackFunctor) {
        super(ncCallbackFunctor);
        successArray = new JSONArray();
        failureArray = new JSONArray();
    }

    public void getRedeemedItemsInfo() {
        startIabHelperSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                try {
                    mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (checkQueryInventoryResult(result)) return;

                            JSONArray redeemedItemList = new JSONArray();
                            for (Purchase p : inventory.getAllPurchases()) {
                                LogUtils.d(TAG, "purchaseList - p : " + p.getOriginalJson() + "\n");

                                // A purchase with an empty order id counts as redeemed; its
                                // original JSON is parsed back into a JSONObject, and a parse
                                // failure only skips that entry.
                                if (TextUtils.isEmpty(p.getOrderId())) {
                                    try {
                                        redeemedItemList.put(new JSONObject(p.getOriginalJson()));
                                    } catch (JSONException e) {
                                        LogUtils.w(TAG, "JSONException : ", e);
                                    }
                                }
                            }

                            final NcJSONObject result1 = new NcJSONObject();
                            result1.put("item_list", redeemedItemList);

                            // Reports the list, empty if nothing matched, and destroys the manager
                            // in one step.
                            sendEventAndDestroyManager(NcResultBuilder.buildSuccess(result1));
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores the payment request data first, because every later request reads it.
     */
    public void purchaseRedeemedItems(final String paymentRequestData) {
        this.paymentRequestData = paymentRequestData;
        startIabHelperSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                try {
                    mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (checkQueryInventoryResult(result)) return;
                            List<Purchase> purchaseList = inventory.getAllPurchases();

                            skuIdList = new ArrayList<String>();
                            for (Purchase p : purchaseList) {
                                LogUtils.d(TAG, "purchaseList - p : " + p.getOriginalJson() + "\n");

                                if (TextUtils.isEmpty(p.getOrderId())) {
                                    skuIdList.add(p.getSku());
                                }
                            }

                            // With no redeemed SKUs, it reports an empty item_list and err_list
                            // right away instead of querying details.
                            if (skuIdList.size() == 0) {
                                finish();
                            } else {
                                prepareRedeemedItemInLine();
                            }
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requires skuIdList to be filled. Any SKU without details aborts the whole run with an
     * INVALID_ITEM_INFO error before a request is sent; e.g. for SKUs a and b with b missing, only
     * that error is reported and nothing is sent for a.
     */
    protected void prepareRedeemedItemInLine() {
        try {
            // This query asks for details of the collected SKUs, so titles and prices are
            // available for the requests.
            mHelper.queryInventoryAsync(true, skuIdList, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    LogUtils.d(TAG, "Query inventory finished.");

                    if (checkQueryInventoryResult(result)) return;

                    List<Purchase> purchaseList = inventory.getAllPurchases();
                    List<SkuDetails> redeemedList = new ArrayList<SkuDetails>();
                    for (String skuId : skuIdList) {
                        SkuDetails skuDetail = inventory.getSkuDetails(skuId);
                        LogUtils.d(TAG, "SKU:%s - %s", skuId, skuDetail);
                        if (skuDetail == null || TextUtils.isEmpty(skuDetail.getSku())) {
                            sendErrorEventAndDestroyManager(NcJSONObject.buildError(NcError.Domain.QUERY_INVENTORY, NcError.Error.INVALID_ITEM_INFO));
                            return;
                        } else {
                            redeemedList.add(skuDetail);
                        }
                    }

                    // The map comes from the same detailed query, so each queued SKU can find its
                    // purchase for signature and JSON.
                    mPurchaseMap = new HashMap<String, Purchase>();
                    for (Purchase p : purchaseList) {
                        mPurchaseMap.put(p.getSku(), p);
                    }
                    redeemedItemQueue.addAll(redeemedList);
                    // Starts the sequential send; later items are sent from stackSuccess or
                    // stackFailure.
                    pushRedeemedItemQueue();
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends one item. It expects a non-empty queue and the SKU present in mPurchaseMap; takeNext
     * calls it only while items remain.
     */
    private void pushRedeemedItemQueue() {
        final SkuDetails redeemed = redeemedItemQueue.poll();
        final Purchase purchase = mPurchaseMap.get(redeemed.getSku());


        final NcJSONObject params = new NcJSONObject();
        params.put("payment_request_data", paymentRequestData);
        params.put("game_account_id", NcPreference.getGameAccountId());
        // pg_account_key is filled with the same game account id as game_account_id.
        params.put("pg_account_key", NcPreference.getGameAccountId());
        params.put("pg_goods_key", redeemed.getSku());
        params.put("pg_goods_name", redeemed.getTitle());
        params.put("pg_goods_price", redeemed.getPrice());
        params.put("currency_code", redeemed.getPriceCurrencyCode());
        params.put("payment_amount", redeemed.getPriceAmountMicros());
        // Goods type 1 is sent for every redeemed item.
        params.put("pg_goods_type", 1);

        // payment_data has the same data_signature and purchase_data shape used for retried
        // purchases.
        NcJSONObject paymentDataMap = new NcJSONObject();
        paymentDataMap.put("data_signature", purchase.getSignature());
        paymentDataMap.put("purchase_data", purchase.getOriginalJson());
        params.put("payment_data", paymentDataMap);

        BillingApiManager.get().requestPayPromoComplete(params, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(final HttpResponse response) {
                final NcJSONObject data = response.getData();
                final PayCompleteResponse payCompleteResponse = new PayCompleteResponse(data);

                LogUtils.n(TAG, "requestPayPromoComplete Response = " + data.toString() + " / " + payCompleteResponse.toString());
                // Success leads to consuming the purchase before recording; the recorded value is
                // the server reply data, not the purchase.
                if (payCompleteResponse.isSuccess()) {

                    if (mHelper != null) {
                        try {
                            // stackSuccess runs from the consume callback whatever its result, so
                            // the next item is sent only after the consume ends.
                            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    stackSuccess(data);
                                }
                            });
                        } catch (Exception e) {
                            // An exception when starting the consume records a failure with its
                            // message and moves on.
                            stackFailure(NcJSONObject.buildError(NcError.Domain.PAY_PROMO_COMPLETE, NcError.Error.UNKNOWN, e.getMessage()));
                        }
                    }
                } else {
                    // A reply that is not a success records an UNKNOWN error; a transport error
                    // records the NP error built from the response.
                    stackFailure(NcJSONObject.buildError(NcError.Domain.PAY_PROMO_COMPLETE, NcError.Error.UNKNOWN));
                }
            }

            @Override
            public void onError(final HttpResponse response) {
                stackFailure(NcJSONObject.buildNpError(NcError.Domain.PAY_PROMO_COMPLETE, response));
            }

        });
    }


    private void stackFailure(NcJSONObject failure) {
        failureArray.put(failure);
        takeNext();
    }

    private void stackSuccess(NcJSONObject success) {
        successArray.put(success);
        takeNext();
    }

    /**
     * Continues with the next item or, once the queue is empty, reports all results; e.g. for 3
     * items with one failure, item_list has 2 entries and err_list has 1.
     */
    private void takeNext() {
        if (redeemedItemQueue.isEmpty()) {
            // finish
            finish();
        } else {
            pushRedeemedItemQueue();
        }
    }

    /**
     * The result is sent as a success event even when every item failed, so callers must read
     * err_list.
     */
    private void finish() {
        NcJSONObject result = new NcJSONObject();
        result.put("item_list", successArray);
        result.put("err_list", failureArray);

        sendEventAndDestroyManager(NcResultBuilder.buildSuccess(result));
    }

}
