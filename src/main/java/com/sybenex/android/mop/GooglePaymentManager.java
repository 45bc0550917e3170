/*
 * Runs store purchases for BasePaymentManager: GoogleIabQueryInventoryManager supplies item
 * details, owned purchases and consumption, while CommonPaymentApiManager and
 * GooglePaymentApiManager carry the server side of each order. A purchase goes createOrder, then
 * purchase, then finishOrder, and purchaseProcess and purchaseInternal chain these steps through
 * nested NcCallback results that pass the order along as an "order_datum" object.
 * getUnfinishedOrders and restore match purchases still in the store inventory against server
 * payment records. They walk their lists by removing the head and recursing from the step's
 * callback, so one list never has two of its steps running at once. Per-call state lives in the
 * lists, maps and arrays these methods pass to each other; the class fields hold only the lazily
 * created singleton.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpRequestTaskQueueExecutor;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.internal.RefundAlertDialog;
import com.sybenex.android.mop.internal.RefundRestrictionDialog;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Package-private singleton reached through get(); it overrides the BasePaymentManager order steps
 * and adds flows such as restore and purchaseProcess that call them through get().
 */
class GooglePaymentManager extends BasePaymentManager {
    private static final String TAG = "GooglePaymentManager";

    /**
     * The field must be volatile for the double-checked locking in get(). Without it, under the
     * Java memory model a thread could see a non-null reference to an instance whose construction
     * other threads have not yet seen finished.
     */
    private static volatile GooglePaymentManager mInstance;

    /**
     * A private constructor leaves get() as the way to obtain the instance.
     */
    private GooglePaymentManager() {}

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    static GooglePaymentManager get() {
        if (mInstance == null) {
            synchronized (GooglePaymentManager.class) {
                if (mInstance == null) {
                    mInstance = new GooglePaymentManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * When checkCommonError returns true for GET_ITEMS, the method returns at once and starts no
     * query.
     */
    void getItems(List<String> goodsKeys, final NcCallback callback) {
        if (checkCommonError(NcError.Domain.GET_ITEMS, callback)) {
            return;
        }

        // The query manager gets the callback when it is created, and getItemsWithNcCallback is
        // given only the keys, so this method never handles the result itself.
        GoogleIabQueryInventoryManager mgr = GoogleIabQueryInventoryManager.create(callback);
        mgr.getItemsWithNcCallback(goodsKeys);
    }

    @Override
    void createOrder(final String goodsKey, final int goodsType, final String parentPaymentId, final Map<String, Object> extra, final NcCallback callback) {
        if (checkCommonError(NcError.Domain.CREATE_ORDER, callback)) {
            return;
        }

        GoogleIabQueryInventoryManager mgr = GoogleIabQueryInventoryManager.create(NcError.Domain.CREATE_ORDER, callback);
        mgr.getItem(goodsKey, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // The checks run in order: null result, failed result, null inventory, missing
                // SKU. The first one that fails decides the error, and a null result is reported
                // as UNKNOWN with the message "IabAsyncInProgressException".
                if (result == null) {
                    PaymentUtils.sendOrderDatumWithNcCallback(
                            callback, null,
                            NcError.Domain.CREATE_ORDER,
                            NcError.Error.UNKNOWN,
                            "IabAsyncInProgressException");
                    return;
                }
                if (result.isFailure()) {
                    PaymentUtils.sendOrderDatumWithNcCallback(
                            callback, null,
                            NcError.Domain.CREATE_ORDER,
                            NcError.Error.INVALID_ITEM_INFO,
                            result.toString());
                    return;
                }
                if (inventory == null) {
                    PaymentUtils.sendOrderDatumWithNcCallback(
                            callback, null,
                            NcError.Domain.CREATE_ORDER,
                            NcError.Error.INVALID_ITEM_INFO,
                            "Inventory is null.");
                    return;
                }

                // skuDetails is final because the server callback below reads its title, price and
                // currency again to fill the OrderDatum.
                final SkuDetails skuDetails = inventory.getSkuDetails(goodsKey);
                if (skuDetails == null) {
                    PaymentUtils.sendOrderDatumWithNcCallback(
                            callback, null,
                            NcError.Domain.CREATE_ORDER,
                            NcError.Error.INVALID_ITEM_INFO,
                            "SkuDetails is null. [goodsKey=" + goodsKey + "]");
                    return;
                }

                LogUtils.w(TAG, "createOrder : onQueryInventoryFinished = " + skuDetails);

                // The goods name, currency and amount sent to the server come from the store's SKU
                // details, not from the caller.
                NcJSONObject postData = new NcJSONObject();
                postData.put("app_id", NcMobileSdk.getAppId());
                postData.put("pg_id", NcEnvironment.get().getPgId());
                postData.put("game_account_id", NcPreference.getGameAccountId());
                postData.put("pg_account_key", NcPreference.getGameAccountId());
                postData.put("pg_goods_key", goodsKey);
                postData.put("pg_goods_type", goodsType);
                postData.put("pg_goods_name", skuDetails.getTitle());
                postData.put("currency_code", skuDetails.getPriceCurrencyCode());
                postData.put("payment_amount", skuDetails.getPriceAmount());

                // TextUtils.isEmpty treats null and "" alike, so either value leaves
                // parent_payment_id out of the request.
                if (!TextUtils.isEmpty(parentPaymentId)) {
                    postData.put("parent_payment_id", parentPaymentId);
                }

                // extra is optional, and null adds nothing. Its entries are put after the fixed
                // fields above, in the map's iteration order.
                if (extra != null) {
                    for (String key : extra.keySet()) {
                        postData.put(key, extra.get(key));
                    }
                }

                CommonPaymentApiManager.get().requestPayTry(postData, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // A response can reach onResponse and still carry an error. That case and
                        // onError both send a null order with an error built by buildNpError.
                        if (!response.hasError()) {
                            OrderDatum item = new OrderDatum();
                            item.setPaymentId(response.getData().optString("payment_id"));
                            item.setGoodsKey(goodsKey);
                            item.setGoodsType(goodsType);
                            item.setGoodsName(skuDetails.getTitle());
                            item.setPaymentAmount(skuDetails.getPriceAmount());
                            item.setCurrencyCode(skuDetails.getPriceCurrencyCode());
                            // isNewOrder true makes purchase() go to purchaseNewOrder. Status 1 is
                            // also the status that processingForRestore sends through
                            // purchaseInternal.
                            item.setIsNewOrder(true);
                            item.setStatus(1);
                            item.setIsPromo(false);
                            if (!TextUtils.isEmpty(parentPaymentId)) {
                                item.setParentPaymentId(parentPaymentId);
                            }

                            PaymentUtils.sendOrderDatumWithNcCallback(callback, item);

                        } else {
                            PaymentUtils.sendOrderDatumWithNcCallback(
                                    callback, null, NcJSONObject.buildNpError(NcError.Domain.CREATE_ORDER, response)
                            );
                        }
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        PaymentUtils.sendOrderDatumWithNcCallback(
                                callback, null, NcJSONObject.buildNpError(NcError.Domain.CREATE_ORDER, response)
                        );
                    }
                });
            }
        });
    }

    @Override
    void purchase(final Context context, final OrderDatum orderDatum, final NcCallback callback) {
        if (checkCommonError(NcError.Domain.PURCHASE_ORDER, callback)) {
            return;
        }

        GoogleIabQueryInventoryManager mgr = GoogleIabQueryInventoryManager.create(NcError.Domain.PURCHASE_ORDER, callback);
        mgr.getItem(orderDatum.getGoodsKey(), new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result == null) {
                    PaymentUtils.sendOrderDatumWithNcCallback(
                            callback, null,
                            NcJSONObject.buildError(NcError.Domain.PURCHASE_ORDER, NcError.Error.UNKNOWN,
                                                    "IabAsyncInProgressException"));
                    return;
                }

                // Unlike createOrder, a failed query here is reported with a fixed message rather
                // than result.toString().
                if (result.isFailure()) {
                    PaymentUtils.sendOrderDatumWithNcCallback(callback, null, NcJSONObject.buildError(
                            NcError.Domain.PURCHASE_ORDER, NcError.Error.INVALID_ITEM_INFO,
                            "IabHelper.queryInventoryAsync is fail."));
                    return;
                }

                if (inventory == null) {
                    PaymentUtils.sendOrderDatumWithNcCallback(
                            callback, null,
                            NcError.Domain.PURCHASE_ORDER,
                            NcError.Error.INVALID_ITEM_INFO,
                            "Inventory is null."
                    );
                    return;
                }

                // A new order has no store purchase yet, so only the SKU is checked here; the
                // buying itself happens in GooglePaymentFragment.
                if (orderDatum.isNewOrder()) {
                    SkuDetails skuDetails = inventory.getSkuDetails(orderDatum.getGoodsKey());
                    if (skuDetails == null) {
                        PaymentUtils.sendOrderDatumWithNcCallback(
                                callback, null,
                                NcError.Domain.PURCHASE_ORDER,
                                NcError.Error.IAB_INVALID_GOODS_KEY,
                                "SkuDetails is null. [goodsKey=" + orderDatum.getGoodsKey() + "]"
                        );
                        return;
                    }
                    purchaseNewOrder(context, orderDatum, callback);
                } else {
                    // An existing order is completed from a purchase that is already owned, so a
                    // goods key with no purchase in the inventory ends with INVALID_ITEM_INFO.
                    Purchase purchase = inventory.getPurchase(orderDatum.getGoodsKey());
                    if (purchase == null) {
                        PaymentUtils.sendOrderDatumWithNcCallback(
                                callback,
                                null,
                                NcJSONObject.buildError(NcError.Domain.PURCHASE_ORDER, NcError.Error.INVALID_ITEM_INFO,
                                        "Purchase is null.")
                        );
                        return;
                    }

                    purchase = inventory.getPurchase(orderDatum.getGoodsKey());

                    // parseInventoryAndSendOrderDatumWithNcCallback sets isPromo true for
                    // purchases whose developer payload gives no payment id, so those orders carry
                    // no server payment id to complete.
                    if (orderDatum.isPromo()) {
                        purchaseRedeemedItem(orderDatum, purchase, callback);
                    } else {
                        purchaseUnfinishedOrder(orderDatum, purchase, callback);
                    }
                }
            }
        });
    }

    /**
     * Reports a purchase that has no server payment id to requestPayPromoComplete, sending goods
     * data from orderDatum and the purchase signature and original JSON nested under
     * "payment_data". On success it stores the returned pg_payment_key, sets status 2 and returns
     * the order. On failure it runs finishOrderByPurchaseError and still returns the order,
     * together with the error.
     */
    private void purchaseRedeemedItem(final OrderDatum orderDatum, final Purchase purchase, final NcCallback callback) {
        final NcJSONObject postData = new NcJSONObject();
        postData.put("pg_id", NcEnvironment.get().getPgId());
        postData.put("game_account_id", NcPreference.getGameAccountId());
        postData.put("pg_account_key", NcPreference.getGameAccountId());
        postData.put("pg_goods_key", orderDatum.getGoodsKey());
        postData.put("pg_goods_name", orderDatum.getGoodsName());
        // pg_goods_price and payment_amount both carry getPaymentAmount(). The goods type is fixed
        // at 1, the same type parseInventoryAndSendOrderDatumWithNcCallback gives these orders.
        postData.put("pg_goods_price", orderDatum.getPaymentAmount());
        postData.put("currency_code", orderDatum.getCurrencyCode());
        postData.put("payment_amount", orderDatum.getPaymentAmount());
        postData.put("pg_goods_type", 1);

        // The signature and purchase JSON sit in a nested object here, while
        // purchaseUnfinishedOrder puts the same two values at the top level of its request.
        if (purchase != null) {
            NcJSONObject paymentData = new NcJSONObject();
            paymentData.put("data_signature", purchase.getSignature());
            paymentData.put("purchase_data", purchase.getOriginalJson());
            postData.put("payment_data", paymentData);
        }


        GooglePaymentApiManager.get().requestPayPromoComplete(postData, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (!response.hasError()) {
                    final String key = response.getData().optString("pg_payment_key");
                    // When the response has no non-empty pg_payment_key, the order keeps whatever
                    // payment key it already had.
                    if (!key.isEmpty()) {
                        orderDatum.setPaymentKey(key);
                    }
                    // Status 2 is one of the statuses processingForRestore sends straight to
                    // finishOrderInternal.
                    orderDatum.setStatus(2);
                    PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum);
                } else {
                    // finishOrderByPurchaseError runs before the callback, so any consumption it
                    // decides on has already been started when the caller hears of the error.
                    finishOrderByPurchaseError(orderDatum, response);
                    PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum, NcJSONObject.buildNpError(NcError.Domain.PURCHASE_ORDER, response));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                finishOrderByPurchaseError(orderDatum, response);
                PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum, NcJSONObject.buildNpError(NcError.Domain.PURCHASE_ORDER, response));
            }
        });
    }

    /**
     * Completes an order that already has a server payment_id by sending it with the purchase
     * signature and data to requestPayCompleteUnfinishedOrders. Success sets status 2; both error
     * paths run finishOrderByPurchaseError and return the order with a PURCHASE_ORDER error.
     */
    private void purchaseUnfinishedOrder(final OrderDatum orderDatum, final Purchase purchase, final NcCallback callback) {
        NcJSONObject postData = new NcJSONObject();
        postData.put("app_id", NcMobileSdk.getAppId());
        postData.put("pg_id", NcEnvironment.get().getPgId());
        postData.put("payment_id", orderDatum.getPaymentId());

        if (purchase != null) {
            postData.put("data_signature", purchase.getSignature());
            postData.put("purchase_data", purchase.getOriginalJson());
        }

        GooglePaymentApiManager.get().requestPayCompleteUnfinishedOrders(postData, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (!response.hasError()) {
                    orderDatum.setStatus(2);
                    PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum);
                } else {
                    finishOrderByPurchaseError(orderDatum, response);
                    PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum, NcJSONObject.buildNpError(NcError.Domain.PURCHASE_ORDER, response));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                finishOrderByPurchaseError(orderDatum, response);
                PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum, NcJSONObject.buildNpError(NcError.Domain.PURCHASE_ORDER, response));
            }
        });
    }

    /**
     * Hands a new order to GooglePaymentFragment and returns without calling callback. The
     * callback is registered with CallbackHelper under the Payment id first, so the fragment can
     * reach it when the purchase ends.
     */
    private void purchaseNewOrder(final Context context, final OrderDatum orderDatum, final NcCallback callback) {
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Payment, callback);
        Bundle bundle = new Bundle();
        // The fragment receives the order as a parcelable under "extra_order_datum" and the game
        // account id from UserManager.
        bundle.putParcelable("extra_order_datum", orderDatum);
        bundle.putString("game_account_id", UserManager.get().getGameAccountId());

        // context is cast to Activity, so a Context that is not an Activity throws
        // ClassCastException here.
        Utils.startNcActivity((Activity) context, GooglePaymentFragment.class, bundle);
    }

    @Override
    void finishOrder(final OrderDatum orderDatum, final NcCallback callback) {
        if (checkCommonError(NcError.Domain.FINISH_ORDER, callback)) {
            return;
        }

        GoogleIabQueryInventoryManager mgr = GoogleIabQueryInventoryManager.create(NcError.Domain.FINISH_ORDER, callback);
        mgr.consumeItem(orderDatum);
    }

    @Override
    void getUnfinishedOrders(final NcCallback callback) {
        if (checkCommonError(NcError.Domain.GET_UNFINISHED_ORDERS, callback)) {
            return;
        }

        GoogleIabQueryInventoryManager mgr = GoogleIabQueryInventoryManager.create(NcError.Domain.GET_UNFINISHED_ORDERS, callback);

        mgr.getUnfinishedOrders(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result == null) {
                    PaymentUtils.sendOrderDatumWithNcCallback(
                            callback, null,
                            NcError.Domain.GET_UNFINISHED_ORDERS,
                            NcError.Error.UNKNOWN,
                            "IabAsyncInProgressException"
                    );
                    return;
                }

                if (result.isFailure()) {
                    PaymentUtils.sendOrderDatumWithNcCallback(
                            callback, null,
                            NcError.Domain.GET_UNFINISHED_ORDERS,
                            NcError.Error.INVALID_ITEM_INFO,
                            result.toString()
                    );
                    return;
                }

                if (inventory == null) {
                    PaymentUtils.sendOrderDatumWithNcCallback(
                            callback, null,
                            NcError.Domain.GET_UNFINISHED_ORDERS,
                            NcError.Error.INVALID_ITEM_INFO,
                            "Inventory is null."
                    );
                    return;
                }

                parseInventoryAndSendOrderDatumWithNcCallback(inventory, callback);
            }
        });
    }

    /**
     * Fetches unfinished orders, turns the "order_data" array into OrderDatum objects, and settles
     * them one after another with processingForRestore. The final success data holds "success" and
     * "fail" arrays; an error from either stage is wrapped under RESTORE_V2. A null callback is
     * allowed, and the steps still run.
     */
    void restore(final NcCallback callback) {
        if (checkCommonError(NcError.Domain.RESTORE_V2, callback)) {
            return;
        }

        get().getUnfinishedOrders(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                // The error from getUnfinishedOrders is passed to setCallbackBuildError, which
                // rebuilds it under the RESTORE_V2 domain.
                if (result.hasError()) {
                    LogUtils.e(TAG, "restore/getUnfinishedOrders - Error : %s", result.getError());

                    if (callback != null) {
                        setCallbackBuildError(NcError.Domain.RESTORE_V2, result, callback);
                    }
                } else {
                    // The cast to JSONObject and the JSON reads can throw; the catch turns any
                    // exception here into INVALID_JSON_DATA.
                    try {
                        LogUtils.d(TAG, "restore/getUnfinishedOrders - Success. result : %s", result.getData());
                        List<OrderDatum> unfinishedOrders = new ArrayList<>();

                        JSONArray orderDatumArr = result.getData().optJSONArray("order_data");
                        for (int i = 0; i < orderDatumArr.length(); i++) {
                            unfinishedOrders.add(OrderDatum.create((JSONObject) orderDatumArr.get(i)));
                        }

                        // Both arrays are created once and shared by reference through every
                        // recursive step of processingForRestore, which appends to them as orders
                        // settle.
                        JSONArray successOrderDatum = new JSONArray();
                        JSONArray failOrderDatum = new JSONArray();

                        processingForRestore(unfinishedOrders, successOrderDatum, failOrderDatum, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "restore/processingForUnfinishedOrder - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(NcError.Domain.RESTORE_V2, result, callback);
                                    }

                                } else {
                                    LogUtils.d(TAG, "restore/processingForUnfinishedOrder - Success. result : %s", result.getData());

                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        LogUtils.e(TAG, "Exception : ", e);

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(
                                    NcError.Domain.RESTORE_V2, NcError.Error.INVALID_JSON_DATA
                            ));
                        }
                    }
                }
            }
        });
    }

    /**
     * Settles one order per call: it removes the head of the list, runs the step for its status,
     * and the step's callback calls this method again with the shorter list. Per-order failures do
     * not stop the walk; they add a {"goods_key", "error"} entry to failedOrders. When the list is
     * empty, it reports both arrays as success. For example, statuses [2, 1] run
     * finishOrderInternal, then purchaseInternal (which finishes the order too), then report.
     */
    private void processingForRestore(final List<OrderDatum> unfinishedOrderDataList, final JSONArray successOrders, final JSONArray failedOrders, final NcCallback callback) {
        if (unfinishedOrderDataList.size() > 0) {
            try {
                // remove(0) changes the caller's list, so the list must be mutable; restore passes
                // an ArrayList it builds itself.
                final OrderDatum orderDatum = unfinishedOrderDataList.remove(0);

                LogUtils.d(TAG, "processingForRestore - orderDatum : %s", orderDatum.toString());

                switch (orderDatum.getStatus()) {
                    case -1:
                    case 2:
                    case 3:
                        // Statuses -1, 2 and 3 only need finishing. Status 1 goes through
                        // purchaseInternal with a null context, which completes the purchase and
                        // then finishes it.
                        finishOrderInternal(orderDatum, NcError.Domain.RESTORE_V2, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "processingForRestore/finishOrderInternal - Error : %s", result.getError());

                                    NcJSONObject fail = new NcJSONObject();
                                    fail.put("goods_key", orderDatum.getGoodsKey());
                                    fail.put("error", result.getError());
                                    failedOrders.put(fail);

                                } else {
                                    LogUtils.d(TAG, "processingForRestore/finishOrderInternal - Success. result : %s", result.getData());
                                    // A success entry is the "order_datum" object from the step's
                                    // result data, not the OrderDatum taken from the list.
                                    successOrders.put(result.getData().optJSONObject("order_datum"));
                                }
                                processingForRestore(unfinishedOrderDataList, successOrders, failedOrders, callback);
                            }
                        });
                        break;
                    case 1:
                        purchaseInternal(null, orderDatum, NcError.Domain.RESTORE_V2, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "processingForRestore/purchaseInternal - Error : %s", result.getError());

                                    NcJSONObject fail = new NcJSONObject();
                                    fail.put("goods_key", orderDatum.getGoodsKey());
                                    fail.put("error", result.getError());
                                    failedOrders.put(fail);

                                } else {
                                    LogUtils.d(TAG, "processingForRestore/purchaseInternal - Success. result : %s", result.getData());
                                    successOrders.put(result.getData().optJSONObject("order_datum"));
                                }
                                processingForRestore(unfinishedOrderDataList, successOrders, failedOrders, callback);
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // An exception here reports INVALID_JSON_DATA and ends the walk without reporting
                // the arrays gathered so far.
                LogUtils.e(TAG, "Exception : ", e);

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(
                            NcError.Domain.RESTORE_V2, NcError.Error.INVALID_JSON_DATA
                    ));
                }
            }
        } else {
            // Reached once the list is empty; with an empty starting list this reports two empty
            // arrays.
            NcJSONObject response = new NcJSONObject();
            response.put("success", successOrders);
            response.put("fail", failedOrders);

            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess(response));
            }
        }
    }

    /**
     * Runs a full purchase: createOrder with no parent payment id, then purchaseInternal on the
     * order it returns. Errors from any stage reach the callback wrapped under PURCHASE_V2.
     */
    void purchaseProcess(final Context context, final String goodsKey, final int goodsType, final Map<String, Object> extraDict, final NcCallback callback) {
        if (checkCommonError(NcError.Domain.PURCHASE_V2, callback)) {
            return;
        }

        get().createOrder(goodsKey, goodsType, null, extraDict, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "purchaseProcess/createOrder - Error : %s", result.getError());

                    // Callback generation and call
                    if (callback != null) {
                        setCallbackBuildError(NcError.Domain.PURCHASE_V2, result, callback);
                    }
                } else {
                    LogUtils.d(TAG, "purchaseProcess/createOrder - Success. result : %s", result.getData());

                    // The order is rebuilt from the "order_datum" object in the createOrder
                    // result, which carries the server payment_id and isNewOrder true.
                    OrderDatum orderDatum = OrderDatum.create(result.getData().optJSONObject("order_datum"));
                    purchaseInternal(context, orderDatum, NcError.Domain.PURCHASE_V2, callback);
                }
            }
        });
    }

    /**
     * Runs purchase and then finishOrder on the order that purchase returns, wrapping an error
     * from either step under the given domain. For a new order, purchase answers through the
     * callback registered for GooglePaymentFragment, so the finish step waits until that screen
     * reports.
     */
    private void purchaseInternal(Context context, final OrderDatum orderDatum, final NcError.Domain domain, final NcCallback callback) {
        get().purchase(context, orderDatum, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "purchaseInternal/purchase - Error : %s", result.getError());

                    // Callback generation and call
                    if (callback != null) {
                        setCallbackBuildError(domain, result, callback);
                    }
                } else {
                    LogUtils.d(TAG, "purchaseInternal/purchase - Success. result : %s", result.getData());

                    // The order is read again from the purchase result rather than taken from the
                    // argument, so changes such as status 2 or a new payment key reach
                    // finishOrder.
                    OrderDatum orderDatum = OrderDatum.create(result.getData().optJSONObject("order_datum"));
                    finishOrderInternal(orderDatum, domain, callback);
                }
            }
        });
    }

    /**
     * Wraps finishOrder. On success it passes the result data on unchanged in a new success
     * result; on error it rewraps under the given domain.
     */
    private void finishOrderInternal(final OrderDatum orderDatum,  final NcError.Domain domain, final NcCallback callback) {
        get().finishOrder(orderDatum, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "finishOrderInternal/finishOrder - Error : %s", result.getError());

                    // Callback generation and call
                    if (callback != null) {
                        setCallbackBuildError(domain, result, callback);
                    }
                } else {
                    LogUtils.d(TAG, "finishOrderInternal/finishOrder - Success. result : %s", result.getData());

                    // Callback generation and call
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                    }
                }
            }
        });
    }

    /**
     * Builds the unfinished-order list in two groups. A purchase whose developer payload yields no
     * payment id becomes a promo order at once. Any other purchase gets a
     * GetPaymentInfoHttpRequestTask on one executor and is remembered by payment id. Once all
     * responses are in, server data builds the orders, refund-flagged orders are set aside,
     * mismatch errors are queued for consumption, and the refund and consume chains finish the
     * report.
     */
    private void parseInventoryAndSendOrderDatumWithNcCallback(final Inventory inventory, final NcCallback callback) {
        final JSONArray unfinishedOrderArr = new JSONArray();
        final Map<String, Purchase> normalPaymentItemMap = new HashMap<>();
        final List<ErrorPayment> errorPaymentList = new ArrayList<>();
        final List<OrderDatum> refundOrderDatumList = new ArrayList<>();

        HttpRequestTaskQueueExecutor e = new HttpRequestTaskQueueExecutor();
        for (Purchase purchase : inventory.getAllPurchases()) {
            final String developerPayLoad = purchase.getDeveloperPayload();
            final String paymentId = PaymentUtils.getPaymentIdByDeveloperPayload(developerPayLoad);
            // Promo orders take goods key, name, price and currency from the store's SKU details,
            // with goods type 1, status 1, isNewOrder false and isPromo true.
            if (TextUtils.isEmpty(paymentId)) {
                final SkuDetails skuDetails = inventory.getSkuDetails(purchase.getSku());

                OrderDatum item = new OrderDatum();
                item.setPaymentId(paymentId);
                item.setGoodsKey(skuDetails.getSku());
                item.setGoodsType(1);
                item.setGoodsName(skuDetails.getTitle());
                item.setPaymentAmount(skuDetails.getPriceAmount());
                item.setCurrencyCode(skuDetails.getPriceCurrencyCode());
                item.setIsNewOrder(false);
                item.setStatus(1);
                item.setIsPromo(true);

                // Unfinished Order Data List
                unfinishedOrderArr.put(item.toJsonObject());

            } else {
                NcJSONObject postData = new NcJSONObject();
                postData.put("payment_id", paymentId);
                postData.put("pg_id", NcEnvironment.get().getPgId());
                postData.put("game_account_id", NcPreference.getGameAccountId());

                // The map is keyed by payment id so a later server response, or the payment_id in
                // its request URL, can be matched back to its purchase.
                e.add(new GetPaymentInfoHttpRequestTask(postData));
                normalPaymentItemMap.put(paymentId, purchase);
            }
        }

        // onComplete gets the responses as one list; null entries are skipped.
        e.execute(new HttpRequestTaskQueueExecutor.OnCompleteListener() {
            @Override
            public void onComplete(List<HttpResponse> responses) {
                for (HttpResponse response : responses) {
                    if (response == null) {
                        continue;
                    }

                    if (!response.hasError()) {
                        try {
                            NcJSONObject responseData = response.getData();
                            String pgGoodsKey = responseData.optString("pg_goods_key");

                            // The purchase is looked up again by the server's pg_goods_key, and a
                            // response whose key has no purchase in the inventory adds no order.
                            Purchase purchase = inventory.getPurchase(pgGoodsKey);
                            if (purchase != null) {
                                String paymentId = responseData.optString("payment_id");

                                OrderDatum item = new OrderDatum();
                                item.setPaymentId(paymentId);
                                item.setPaymentKey(purchase.getOrderId());
                                item.setGoodsKey(pgGoodsKey);
                                item.setGoodsType(responseData.optInt("pg_goods_type"));
                                item.setGoodsName(responseData.optString("pg_goods_name"));
                                item.setPaymentAmount(responseData.optLong("payment_amount"));
                                item.setCurrencyCode(responseData.optString("currency_code"));
                                item.setIsNewOrder(false);

                                // Order status follows the server's delivery status only for purchased items
                                int deliveryStatus = responseData.optInt("delivery_status", -1);
                                int paymentStatus = -1;
                                if (purchase.getPurchaseState() == 0) {
                                    switch (deliveryStatus) {
                                        case -1:
                                        case 1:
                                        case 4:
                                            paymentStatus = 1;
                                            break;
                                        case 5:
                                            break;
                                        default:
                                            paymentStatus = 2;
                                            break;
                                    }
                                }
                                item.setStatus(paymentStatus);
                                item.setIsPromo(false);

                                // checkRefund is run on the developer payload of the purchase
                                // stored under the response's payment_id. Flagged orders with
                                // status 1 or 2 go to the refund list instead of the reported
                                // list, while status -1 is still reported.
                                if (PaymentUtils.checkRefund(normalPaymentItemMap.get(paymentId).getDeveloperPayload())) {
                                    if (paymentStatus == 1
                                            || paymentStatus == 2) {
                                        LogUtils.d(TAG, "refund process...");
                                        LogUtils.d(TAG, "refund orderDatum : %s", item);
                                        refundOrderDatumList.add(item);
                                        continue;
                                    }
                                }

                                LogUtils.d(TAG, "normal process...");
                                unfinishedOrderArr.put(item.toJsonObject());
                            }
                        } catch (Exception e) {
                            // An exception while building one order logs a warning and skips only
                            // that response.
                            LogUtils.w(TAG, "Exception : ", e);
                        }
                    } else {
                        // For error codes 6800, 6801 and 6805, the payment id is read back from
                        // the request URL's query and the purchase is queued with that code in
                        // errorPaymentList. Other error codes add nothing for that purchase.
                        int npErrorCode = response.getError().optInt("error");
                        if (npErrorCode == 6801
                                || npErrorCode == 6805
                                || npErrorCode == 6800) {
                            LogUtils.d(TAG, "error process...mismatch");
                            String url = response.getRequest().getUrl();
                            String paymentId = new UrlQuerySanitizer(url).getValue("payment_id");

                            if (!TextUtils.isEmpty(paymentId) || normalPaymentItemMap.get(paymentId) != null) {
                                errorPaymentList.add(new ErrorPayment(normalPaymentItemMap.get(paymentId), npErrorCode));
                            }
                        }
                    }
                }

                // Both branches end in consumeItemForUnfinishedOrders; the refund chain runs first
                // when it has orders, and it adds its own purchases to errorPaymentList.
                if (refundOrderDatumList.size() > 0) {
                    refundPurchaseForUnfinishedOrders(callback, normalPaymentItemMap, errorPaymentList, unfinishedOrderArr, refundOrderDatumList);
                } else {
                    consumeItemForUnfinishedOrders(callback, errorPaymentList, unfinishedOrderArr);
                }

            }
        });
    }

    /**
     * Handles the head of the refund list without removing it; makeFinishedList removes it and
     * calls back here. Status 1 orders are completed on the server through
     * requestPayCompleteUnfinishedOrders before moving on, and other statuses move on at once. An
     * empty list hands over to consumption. For example, [A status 1, B status 2]: A is completed
     * and queued, B is queued, then both are consumed and the unfinished list is reported.
     */
    private void refundPurchaseForUnfinishedOrders(final NcCallback callback, final Map<String, Purchase> normalPaymentItemMap,
                                                   final List<ErrorPayment> errorPaymentList, final JSONArray unfinishedOrderArr,
                                                   final List<OrderDatum> refundOrderList) {
        if (refundOrderList.size() > 0) {
            final OrderDatum orderDatum = refundOrderList.get(0);
            if (orderDatum == null) {
                makeFinishedList(callback, normalPaymentItemMap, errorPaymentList, unfinishedOrderArr, refundOrderList);
                return;
            }

            if (orderDatum.getStatus() == 1) {
                // The manager is created with the outer callback, and the query failures below
                // report to that callback with a null order.
                GoogleIabQueryInventoryManager mgr = GoogleIabQueryInventoryManager.create(NcError.Domain.GET_UNFINISHED_ORDERS, callback);
                mgr.getItem(orderDatum.getGoodsKey(), new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result == null) {
                            PaymentUtils.sendOrderDatumWithNcCallback(
                                    callback,
                                    null,
                                    NcJSONObject.buildError(NcError.Domain.GET_UNFINISHED_ORDERS, NcError.Error.UNKNOWN, "IabAsyncInProgressException")
                            );
                            return;
                        }

                        if (result.isFailure()) {
                            PaymentUtils.sendOrderDatumWithNcCallback(
                                    callback,
                                    null,
                                    NcJSONObject.buildError(NcError.Domain.GET_UNFINISHED_ORDERS, NcError.Error.INVALID_ITEM_INFO, "IabHelper.queryInventoryAsync is fail.")
                            );
                            return;
                        }

                        if (inventory == null) {
                            PaymentUtils.sendOrderDatumWithNcCallback(
                                    callback,
                                    null,
                                    NcError.Domain.GET_UNFINISHED_ORDERS,
                                    NcError.Error.INVALID_ITEM_INFO,
                                    "Inventory is null."
                            );
                            return;
                        }

                        // Orders built in parseInventoryAndSendOrderDatumWithNcCallback from
                        // server data have isNewOrder and isPromo false, so they take this branch.
                        if (!orderDatum.isNewOrder() && !orderDatum.isPromo()) {
                            Purchase purchase = inventory.getPurchase(orderDatum.getGoodsKey());
                            NcJSONObject postData = new NcJSONObject();
                            postData.put("app_id", NcMobileSdk.getAppId());
                            postData.put("pg_id", NcEnvironment.get().getPgId());
                            postData.put("payment_id", orderDatum.getPaymentId());
                            if (purchase != null) {
                                postData.put("data_signature", purchase.getSignature());
                                postData.put("purchase_data", purchase.getOriginalJson());
                            }

                            // Refund Abnormal Order
                            GooglePaymentApiManager.get().requestPayCompleteUnfinishedOrders(postData, new BaseHttpRequest.Listener() {
                                @Override
                                public void onResponse(HttpResponse response) {
                                    // onResponse moves on whether or not the response has an
                                    // error. onError instead reports the error with this order and
                                    // does not continue the chain.
                                    makeFinishedList(callback, normalPaymentItemMap, errorPaymentList, unfinishedOrderArr, refundOrderList);
                                }

                                @Override
                                public void onError(HttpResponse response) {
                                    PaymentUtils.sendOrderDatumWithNcCallback(
                                            callback, orderDatum, NcJSONObject.buildNpError(NcError.Domain.GET_UNFINISHED_ORDERS, response));
                                }
                            });
                        }
                    }
                });
            } else {
                makeFinishedList(callback, normalPaymentItemMap, errorPaymentList, unfinishedOrderArr, refundOrderList);
            }
        } else {
            consumeItemForUnfinishedOrders(callback, errorPaymentList, unfinishedOrderArr);
        }
    }

    /**
     * Removes the head refund order and queues its purchase in errorPaymentList through the
     * one-argument ErrorPayment constructor, so its error code is 0. It then goes back to
     * refundPurchaseForUnfinishedOrders with the shorter list.
     */
    private void makeFinishedList(final NcCallback callback, final Map<String, Purchase> normalPaymentItemMap,
                                  final List<ErrorPayment> errorPaymentList, final JSONArray unfinishedOrderArr,
                                  final List<OrderDatum> orderList) {
        OrderDatum item = orderList.remove(0);
        String paymentId = item.getPaymentId();

        if (!TextUtils.isEmpty(paymentId) || normalPaymentItemMap.get(paymentId) != null) {
            errorPaymentList.add(new ErrorPayment(normalPaymentItemMap.get(paymentId)));
        }

        refundPurchaseForUnfinishedOrders(callback, normalPaymentItemMap, errorPaymentList, unfinishedOrderArr, orderList);
    }

    /**
     * Consumes the queued purchases one per call, and each consume callback recurses whatever its
     * result. After the last one it reports unfinishedOrderArr. Purchases consumed here were never
     * added to that array, because refund orders skip it and mismatch errors build no order.
     */
    private void consumeItemForUnfinishedOrders(final NcCallback callback, final List<ErrorPayment> errorPaymentList, final JSONArray unfinishedOrderArr) {
        if (errorPaymentList.size() > 0) {
            ErrorPayment item = errorPaymentList.remove(0);
            final Purchase purchase = item.getPurchase();
            final int npErrorCode = item.getNpErrorCode();
            final String paymentId = PaymentUtils.getPaymentIdByDeveloperPayload(purchase.getDeveloperPayload());
            final String goodsKey = purchase.getSku();

            LogUtils.d(TAG, "notMatchedPaymentIdList paymentId=%s, goodsKey=%s", paymentId, goodsKey);

            GoogleIabQueryInventoryManager mgr = GoogleIabQueryInventoryManager.create();
            mgr.consumeItemForUnfinishOrders(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    // Code 0, from the one-argument constructor, logs
                    // "unfinished_order_abnormal_finish"; any other code, such as 6801, logs
                    // "unfinished_orders_error_finish". The consume result is included in the log.
                    PaymentUtils.sendPaymentLog((npErrorCode == 0) ? "unfinished_order_abnormal_finish" : "unfinished_orders_error_finish", paymentId, goodsKey, result, npErrorCode);

                    consumeItemForUnfinishedOrders(callback, errorPaymentList, unfinishedOrderArr);
                }
            });
        } else {
            PaymentUtils.sendUnfinishedOrderDataWithNcCallback(callback, unfinishedOrderArr);
        }
    }

    /**
     * Sends the payment id with the purchase signature and data to requestPayComplete on the given
     * path. On either kind of error it runs finishOrderByPurchaseError first, and then it hands
     * the raw HttpResponse to callback in both cases. callback is used without a null check, so it
     * must not be null.
     */
    void requestCompletePayment(final OrderDatum orderDatum, final String signature, final String purchaseData, final PurchaseCallback callback) {
        NcJSONObject postData = new NcJSONObject();
        postData.put("app_id", NcMobileSdk.getAppId());
        postData.put("pg_id", NcEnvironment.get().getPgId());
        postData.put("payment_id", orderDatum.getPaymentId());
        postData.put("data_signature", signature);
        postData.put("purchase_data", purchaseData);

        CommonPaymentApiManager.get().requestPayComplete(postData, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.i(TAG, "requestPayComplete [response= %s]", response);
                if (response.hasError()) {
                    finishOrderByPurchaseError(orderDatum, response);
                }

                callback.onComplete(response);
            }

            @Override
            public void onError(HttpResponse response) {
                finishOrderByPurchaseError(orderDatum, response);
                callback.onComplete(response);
            }
        }, "/mpay/v1.0/payment/complete/google");
    }

    /**
     * Reads the numeric "error" from the response's error object and starts
     * consumeItemForPurchaseError only when that code is in NCPAYMENT_PURCHASE_ERROR_LIST. The
     * manager is created without a callback, so the outcome of the consumption is not reported to
     * this method's callers.
     */
    private void finishOrderByPurchaseError(OrderDatum orderDatum, HttpResponse response) {
        int npErrorCode = response.getError().optInt("error");
        LogUtils.w(TAG, "finishOrderByPurchaseError [response = %s]", response);
        if (NcError.NP.NCPAYMENT_PURCHASE_ERROR_LIST.contains(npErrorCode)) {
            GoogleIabQueryInventoryManager mgr = GoogleIabQueryInventoryManager.create();
            mgr.consumeItemForPurchaseError(orderDatum, npErrorCode);
        }
    }

    /**
     * Shows the refund dialog and answers the callback when it is dismissed. Dialog status -1, -2
     * and -3 map to REFUND_INIT_ERROR, NO_DATA and EXIST_UNFINISHED_ORDER_DATA; any other status,
     * for example 0, is returned as success data {"status": 0}. With a null callback the dismissal
     * does nothing.
     */
    void showAbnormalRefund(final Context context, final NcCallback callback) {
        final GoogleRefundDialog dialog = GoogleRefundDialog.build(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                if (dialog != null && callback != null) {
                    switch (dialog.getStatus()) {
                        case -1: {
                            callback.onCompleted(NcResultBuilder.buildError(
                                    NcError.Domain.SHOW_ABNORMAL_REFUND, NcError.Error.REFUND_INIT_ERROR
                            ));
                            break;
                        }
                        case -2: {
                            callback.onCompleted(NcResultBuilder.buildError(
                                    NcError.Domain.SHOW_ABNORMAL_REFUND, NcError.Error.NO_DATA
                            ));
                            break;
                        }
                        case -3: {
                            callback.onCompleted(NcResultBuilder.buildError(
                                    NcError.Domain.SHOW_ABNORMAL_REFUND, NcError.Error.EXIST_UNFINISHED_ORDER_DATA
                            ));
                            break;
                        }
                        default: {
                            NcJSONObject result = new NcJSONObject();
                            result.put("status", dialog.getStatus());
                            callback.onCompleted(NcResultBuilder.buildSuccess(result));
                        }
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * When the alert is dismissed, dialog.getResult() is reported as "status" in a success result;
     * this path builds no error.
     */
    void showAbnormalRefundAlert(final Context context, final NcCallback callback) {

        final RefundAlertDialog dialog = RefundAlertDialog.build(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (callback != null) {
                    NcJSONObject result = new NcJSONObject();
                    result.put("status", dialog.getResult());
                    callback.onCompleted(NcResultBuilder.buildSuccess(result));
                }
            }
        });
        dialog.show();
    }

    /**
     * Dismissal reports a success with no data; the dialog's outcome is not read.
     */
    void showAbnormalRefundRestriction(final Context context, final NcCallback callback) {
        RefundRestrictionDialog dialog = RefundRestrictionDialog.build(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
            }
        });
        dialog.show();
    }

    /**
     * Requests the rebilling list for this app and payment gateway. onResponse wraps the response
     * data as success; onError first runs checkSessionError and then reports the response under
     * GET_ABNORMAL_REFUNDS.
     */
    void getAbnormalRefunds(final NcCallback callback) {
        NcJSONObject postData = new NcJSONObject();
        postData.put("app_id", NcMobileSdk.getAppId());
        postData.put("pg_id", NcEnvironment.get().getPgId());
        GooglePaymentApiManager.get().getRebillingList(postData,  new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject result = response.getData();
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(result));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_ABNORMAL_REFUNDS, response));
                        }
                    }
                });
            }
        });

    }

    /**
     * After the common check, the keys, extra data, callback and domain are all handed to
     * CommonPaymentApiManager, which answers the callback itself.
     */
    void getItemQuotas(List<String> goodsKeys, Map<String, Object> extraDict, NcCallback callback) {
        if (checkCommonError(NcError.Domain.GET_ITEM_QUOTAS, callback)) {
            return;
        }

        CommonPaymentApiManager.get().getItemQuotas(goodsKeys, extraDict, callback, NcError.Domain.GET_ITEM_QUOTAS);

    }

    /**
     * Follows the same pattern as getAbnormalRefunds with getRebillingCount: the data is wrapped
     * as success, and errors pass through checkSessionError before being reported under
     * GET_ABNORMAL_REFUND_POLICY_INFO.
     */
    void getAbnormalRefundPolicyInfo(final NcCallback callback) {
        GooglePaymentApiManager.get().getRebillingCount(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject result = response.getData();
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(result));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_ABNORMAL_REFUND_POLICY_INFO, response));
                        }
                    }
                });
            }
        });

    }

    /**
     * Pairs a purchase queued for consumption with the error code that chose its log event. As a
     * non-static inner class, each instance also holds a reference to the enclosing manager.
     */
    class ErrorPayment {
        private Purchase purchase;
        private int npErrorCode;

        /**
         * Leaves npErrorCode at the int default 0, which consumeItemForUnfinishedOrders logs as
         * "unfinished_order_abnormal_finish".
         */
        ErrorPayment(Purchase purchase) {
            this.purchase = purchase;
        }

        ErrorPayment(Purchase purchase, int npErrorCode) {
            this.purchase = purchase;
            this.npErrorCode = npErrorCode;
        }

        public Purchase getPurchase() {
            return purchase;
        }

        public int getNpErrorCode() {
            return npErrorCode;
        }
    }

}
