/*
 * Retries server-side completion of Google Play purchases whose payment ids are still stored as
 * incomplete in preferences. After IabHelper setup, execute() queries the inventory once and keeps
 * it in mInventory. It then matches each stored payment id to an owned purchase by developer
 * payload and queues that purchase's signature and JSON. Entries are sent one after another: each
 * server reply may lead to a consume, then to an event carrying the remaining queue size, and only
 * then is the next entry polled. When the queue is drained, the manager destroys itself.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;
import android.util.Log;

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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * GooglePlay IabHelper를 이용하는 미완료 구매 처리 관리자
 *
 */
class GoogleIabIncompletedPurchaseTaskQueueManager extends BaseGoogleIabHelperManager {
    private static final String TAG = GoogleIabIncompletedPurchaseTaskQueueManager.class.getSimpleName();

    private GoogleIabIncompletedPurchaseTaskQueueManager(NcCallback ncCallbackFunctor) {
        super(ncCallbackFunctor);
    }

    /**
     * Factory for the private constructor; each call gives a fresh manager whose queue and
     * inventory start empty.
     */
    static GoogleIabIncompletedPurchaseTaskQueueManager create(NcCallback callback) {
        return new GoogleIabIncompletedPurchaseTaskQueueManager(callback);
    }
    /**
     * Holds payment_data objects (data_signature plus purchase_data) waiting for a retry; it is
     * filled in execute() and drained by poll() in executeIncompletedPurchaseTaskWithQueue().
     */
    private BlockingQueue<JSONObject> mIncompletedPurchaseQueue = new LinkedBlockingQueue<>();

    /**
     * Inventory snapshot from the query in execute(); purchase and SKU price lookups read it, so
     * it must be set before any queued entry is built or sent.
     */
    private Inventory mInventory;


    /**
     * A null queue counts as empty; sendEventAndExecuteNextQueue uses this to choose between
     * destroy and sending the next entry.
     */
    boolean isEmpty() {
        return mIncompletedPurchaseQueue != null ? mIncompletedPurchaseQueue.isEmpty() : true;
    }

    void execute() {

        startIabHelperSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                try {

                    mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                            // When checkQueryInventoryResult returns true the flow stops here,
                            // before the inventory is stored or anything is queued.
                            if (checkQueryInventoryResult(result)) return;

                            mInventory = inventory;

                            // Entries are queued only after mInventory is set, because building
                            // them looks purchases up in that inventory.
                            mIncompletedPurchaseQueue.addAll(getIncompletedPurchaseListFromPreference());

                            // Sends the first entry; each later entry is sent from the result
                            // handling of the one before.
                            executeIncompletedPurchaseTaskWithQueue();
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void executeIncompletedPurchaseTaskWithQueue() {

        // Takes the head of the queue without blocking; poll() returns null if the queue is empty.
        final JSONObject paymentData = mIncompletedPurchaseQueue.poll();

        final NcJSONObject ncJSONObject = new NcJSONObject();

        ncJSONObject.put("command", "2");
        ncJSONObject.put("app_id", NcMobileSdk.getAppId());
        ncJSONObject.put("pg_id", NcEnvironment.get().getPgId());
        ncJSONObject.put("game_account_id", NcPreference.getGameAccountId());
        ncJSONObject.put("payment_data", paymentData); // 개별 payment data


        BillingApiManager.get().requestRetryPayComplete(ncJSONObject, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(final HttpResponse response) {

                final NcJSONObject data = response.getData();
                final PayCompleteResponse t = new PayCompleteResponse(data);

                Purchase consume = null;

                // Only a successful server reply removes the stored payment id and may pick a
                // purchase to consume; otherwise consume stays null and the result is reported
                // without consuming.
                if (t.isSuccess())
                    consume = getConsumableListAndRemovePrefenceFromRetryResponse(t);

                // Both the response and error paths go through consumeItemIfNeeded, which reports
                // the result and moves on to the next entry.
                consumeItemIfNeeded(response, consume);
            }

            @Override
            public void onError(final HttpResponse response) {
                consumeItemIfNeeded(response, null);
            }
        });
    }

    /**
     * With no helper or nothing to consume, it reports at once; otherwise reporting waits for the
     * consume callback, whatever its result, so the next entry is sent only after the consume
     * ends.
     */
    private void consumeItemIfNeeded(final HttpResponse response, Purchase consume) {
        if (mHelper == null || consume == null) {
            sendEventAndExecuteNextQueue(response);
            return;
        }

        try {
            mHelper.consumeAsync(consume, new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    LogUtils.n(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
                    sendEventAndExecuteNextQueue(response);
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one result, then continues. A transport error gives an NP error, a reply that is not
     * a success gives an UNKNOWN error, and a success gives the item details. remaining_count is
     * the queue size after this entry was polled: e.g. 3 queued entries report 2, 1, then 0.
     */
    private void sendEventAndExecuteNextQueue(final HttpResponse response) {
        // handle result
        if (response.hasError()) {
            sendErrorEventWithQueueRemainCount(NcJSONObject.buildNpError(NcError.Domain.RETRY_PAY_COMPLETE, response));

        } else {
            final NcJSONObject data = response.getData();
            final PayCompleteResponse t = new PayCompleteResponse(data);
            if (t.isSuccess()) {
                sendSuccessEventWithPayCompleteResponse(t);
            } else {
                sendErrorEventWithQueueRemainCount(NcJSONObject.buildError(NcError.Domain.RETRY_PAY_COMPLETE, NcError.Error.UNKNOWN));
            }
        }

        // The loop ends only when the queue is empty; until then each result triggers the next
        // send.
        if (isEmpty()) {
            destroy(null);
        } else {
            executeIncompletedPurchaseTaskWithQueue();
        }
    }

    /**
     * Builds the retry queue from the stored payment ids. Ids with no matching recent purchase in
     * the inventory are deleted from preferences here, so they are not tried again.
     */
    private ArrayList<JSONObject> getIncompletedPurchaseListFromPreference() {
        final ArrayList<JSONObject> result = new ArrayList<>();
        final ArrayList<String> incompletedPaymentIdList = NcPreference.getIncompletedPaymentIdList();

        for (String paymentId : incompletedPaymentIdList) {
            final Purchase purchase = getPurchaseFromPurchaseListByPaymentId(paymentId);

            if (purchase != null) {
                final NcJSONObject ncJSONObject = new NcJSONObject();
                ncJSONObject.put("data_signature", purchase.getSignature());
                ncJSONObject.put("purchase_data", purchase.getOriginalJson());

                result.add(ncJSONObject);
            } else {
                // inventory 에 없는 경우 제거
                NcPreference.removeIncompletedPaymentId(paymentId);
            }
        }

        return result;
    }

    /**
     * Linear search over all purchases; the first one whose developer payload equals the payment
     * id and whose purchase time is within the age limit is returned, otherwise null.
     */
    private Purchase getPurchaseFromPurchaseListByPaymentId(String paymentId) {

        Purchase matchingItem = null;

        for (Purchase purchase : mInventory.getAllPurchases()) {
            final String purchasePaymentId = purchase.getDeveloperPayload();
            final long purchaseTime = purchase.getPurchaseTime();

            // 1296000000 ms = 15 × 86400000 ms; a purchase 16 days old gives a difference of
            // 1382400000 and fails this check.
            if (System.currentTimeMillis() - purchaseTime < 1296000000 // 15일 이상 경과한 결재 정보는 복구 대상에서 제외된다

                    && TextUtils.equals(paymentId, purchasePaymentId)) {
                matchingItem = purchase;
                break;
            }
        }

        return matchingItem;
    }

    // 결과 처리 종합
    private Purchase getConsumableListAndRemovePrefenceFromRetryResponse(PayCompleteResponse response) {
        // Stays null for non-consumable goods, for failures and when no inventory purchase
        // matches.
        final Purchase matchingItem = null;

        if (response.isSuccess()) {
            // The stored payment id is removed on success for every goods type, so it is not
            // retried even when nothing is consumed.
            NcPreference.removeIncompletedPaymentId(response.getPaymentId());

            // Response 객체로 해당 아이템의 구매 타입 판별
            // 소모성 케이스만 Consume -> 비 소모성, 구독은 완료처리만
            if (response.getPgGoodsType() == 1) {
                // The first inventory purchase whose developer payload equals the server's payment
                // id is returned for consumption.
                for (Purchase purchase : mInventory.getAllPurchases()) {
                    if (TextUtils.equals(purchase.getDeveloperPayload(), response.getPaymentId())) {
                        return purchase;
                    }
                }
            }
        }

        return matchingItem;
    }

    /**
     * Builds the success event from the server reply; remaining_count is the queue size at the
     * moment of reporting.
     */
    private void sendSuccessEventWithPayCompleteResponse(PayCompleteResponse payCompleteResponse) {
        Log.w(TAG, "sendSuccessEventWithPayCompleteResponse : " + payCompleteResponse);

        final NcJSONObject obj = new NcJSONObject();
        obj.put("pg_goods_key", payCompleteResponse.getPgGoodsKey());
        obj.put("pg_goods_name", payCompleteResponse.getPgGoodsName());
        obj.put("pg_goods_type", payCompleteResponse.getPgGoodsType());
        obj.put("payment_request_data", payCompleteResponse.getPaymentRequestData());
        obj.put("payment_id", payCompleteResponse.getPaymentId());
        obj.put("remaining_count", mIncompletedPurchaseQueue.size());
        // 금액 정보는 inventory 에 있는 상품의 metadata에서 획득
        SkuDetails skuDetails = mInventory.getSkuDetails(payCompleteResponse.getPgGoodsKey());
        // Price fields are added only when the SKU details are in the inventory; the amount is in
        // micros, e.g. 1200000 for a price of 1.20 in that currency.
        if (skuDetails != null) {
            obj.put("payment_amount", skuDetails.getPriceAmountMicros());
            obj.put("currency_code", skuDetails.getPriceCurrencyCode());
        }

        this.sendEvent(NcResultBuilder.buildSuccess(obj));
    }

    /**
     * Error events carry remaining_count only when the queue exists; otherwise the data part is
     * null.
     */
    private void sendErrorEventWithQueueRemainCount(NcJSONObject error) {
        NcJSONObject data = null;
        if (mIncompletedPurchaseQueue != null) {
            data = new NcJSONObject();
            data.put("remaining_count", mIncompletedPurchaseQueue.size());
        }

        this.sendEvent(data, error);
    }

}
