/*
 * Runs one Google Play in-app purchase inside a billing fragment, with server calls before and
 * after it. initialize builds the pay-try request from the bundled parameter map. initIabHelper
 * then sets up IabHelper and queries the inventory for the single requested goods key; the
 * inventory listener copies title, price and currency into the shared mPayTryRequestData, consumes
 * a leftover consumable purchase of that key if there is one, and calls requestPayTry.
 * startPurchase launches the Play flow with the payment id from mPayTryResponseData as developer
 * payload. The purchase listener saves that payload as an incompleted payment before
 * requestPayComplete posts the order id, signature and raw purchase JSON to the server, and
 * failures along the way are reported as error events.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.sybenex.android.mop.billing.google.api.GooglePayTryRequest;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoogleBillingFragment extends BaseBillingFragment {

    private static final String TAG = GoogleBillingFragment.class.getSimpleName();

    // The helper object
    private IabHelper mHelper;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Guards run in this order: a disposed helper or a missing result first, then a SKU
        // mismatch, and only then the result codes; the SKU check fires even on a failed result
        // whenever a purchase object came back.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime or have no result, report an unknown failure.
            if (mHelper == null || result == null) {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE, NcError.Error.UNKNOWN));
                return;
            }

            if (purchase != null && !TextUtils.equals(purchase.getSku(), mPayTryRequestData.getPgGoodsKey())) {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE,
                        NcError.Error.IAB_INVALID_GOODS_KEY, result.toString()));
                return;
            }

            // All three must hold; a purchase with a nonzero state that is neither cancelled nor
            // already owned falls through to the invalid-state branch below.
            if (result.isSuccess() && purchase != null && purchase.getPurchaseState() == 0) {
                if (!TextUtils.isEmpty(purchase.getDeveloperPayload())) {
                    // The payload is the payment id given to launchPurchaseFlow; it is saved
                    // before the server call and removed only after a successful pay-complete, so
                    // an unfinished payment stays in the list that
                    // GoogleBillingManager.purchaseIncompletedItem reads.
                    NcPreference.putIncompletedPaymentId(purchase.getDeveloperPayload());
                }
                requestPayComplete(purchase); // 성공 처리를 해준다.
            } else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE,
                        NcError.Error.USER_CANCELED, result.toString()));
            } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE,
                        NcError.Error.IAB_ITEM_ALREADY_OWNED, result.toString()));
            } else if (purchase != null && purchase.getPurchaseState() != 0) {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE,
                        NcError.Error.IAB_INVALID_PURCHASE_STATE, result.toString())); // 유효하지 않는 상태
            } else {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE,
                        NcError.Error.IAB_PURCHASE_FAIL, result.toString())); // 그 밖의 상황
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogUtils.n(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                // Setup or query failure ends the flow here, before any pay-try request is made.
                sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.QUERY_INVENTORY,
                        NcError.Error.IAB_QUERY_INVENTORY_FAIL, result.toString()));
                return;
            }
            LogUtils.n(TAG, "Query inventory was successful.");

            List<Purchase> purchaseList = inventory.getAllPurchases();
            for (Purchase p : purchaseList) {
                LogUtils.n(TAG, "purchaseList - p : " + p.getOriginalJson() + "\n");
            }

            // Look up the details of the requested item
            SkuDetails skuDetails = inventory.getSkuDetails(mPayTryRequestData.getPgGoodsKey());
            LogUtils.d(TAG, "after inventory.getSkuDetails : " + skuDetails);

            // Without details for the goods key there is no title or price to send, so the
            // activity is closed instead of requesting a pay-try.
            if (skuDetails == null || TextUtils.isEmpty(skuDetails.getSku())) {
                sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.QUERY_INVENTORY, NcError.Error.INVALID_ITEM_INFO));
                return;
            }
            mPayTryRequestData.setPgGoodsName(skuDetails.getTitle());
            // The amount stays in micro-units as SkuDetails reports it, e.g. a price of 1.99 is
            // stored as 1990000 and sent that way as payment_amount.
            mPayTryRequestData.setPaymentAmount(skuDetails.getPriceAmountMicros());
            mPayTryRequestData.setCurrencyCode(skuDetails.getPriceCurrencyCode());
            LogUtils.d(TAG, "after if-else");

            // A purchase already owned for the same key decides the next step: consumable ones are
            // consumed first, and requestPayTry runs only from the consume listener.
            Purchase purchase = inventory.getPurchase(mPayTryRequestData.getPgGoodsKey());
            LogUtils.d(TAG, "after inventory.getPurchase");
            if (isConsumableItem(purchase)) {
                LogUtils.n(TAG, "We have gas. Consuming it.");
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtils.d(TAG, "execute requestPayTry");
                requestPayTry();
            }
        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtils.n(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // The Handler binds to the calling thread's looper, so requestPayTry runs on that
            // thread 500 ms after a successful consume; a failed consume closes the activity and
            // no pay-try is made.
            if (result.isSuccess()) {
                // 500ms delay
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        requestPayTry();
                    }
                }, 500);
            } else {
                sendErrorEventAndFinishActivity(NcJSONObject.buildError(
                        NcError.Domain.CONSUME_ITEM,
                        NcError.Error.IAB_CONSUMING_ITEM,
                        result.getMessage()
                ));
            }
        }
    };

    @Override
    protected void onFinishActivityWhenRestoreState() {
        // Closes the activity that was started for result with RC_REQUEST, which is the purchase
        // flow launched in startPurchase.
        getActivity().finishActivity(RC_REQUEST);
    }

    @Override
    protected boolean initialize() {
        // init Fragment
        Bundle bundle = getArguments();
        // These are the fragment arguments, not an intent; without them the fragment cannot run,
        // so it throws rather than returning false.
        if (bundle == null) {
            throw new NullPointerException("getIntent() is null.");
        }
        // The key matches the one written by GoogleBillingManager.startBillingFragment.
        @SuppressWarnings("unchecked") HashMap<String, Object> apiRequestParams = (HashMap<String, Object>) bundle
                .getSerializable("extra_api_request_parameter");

        try {
            // Any exception while parsing the map becomes an INVALID_PARAMETER error event and a
            // false return.
            mPayTryRequestData = new GooglePayTryRequest(apiRequestParams);
        } catch (Exception e) {
            Log.e(TAG, "Exception : ", e);
            sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.INIT_ACTIVITY,
                    NcError.Error.INVALID_PARAMETER));
            return false;
        }

        return true;
    }

    @Override
    protected int getPaymentProviderCode() {
        // The same provider code is sent as pg_id in both the pay-try and pay-complete bodies.
        return NcEnvironment.get().getPgId();
    }

    @Override
    protected void initIabHelper() {
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(getActivity());
        mHelper.enableDebugLogging(NcEnvironment.get().getCurrentEnableLog());

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.INIT_PURCHASE_PROVIDER,
                            NcError.Error.IAB_SETUP, result.toString()));
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Only the requested goods key is queried, with details on (the true argument) so
                // that getSkuDetails has data; the subscription list is null.
                ArrayList<String> skuIdList = new ArrayList<>();
                skuIdList.add(mPayTryRequestData.getPgGoodsKey());
                try {
                    mHelper.queryInventoryAsync(true, skuIdList, null, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void destroyIabHelper() {
        if (mHelper != null) {
            LogUtils.n(TAG, "onDestroy! : helper is destroy.");

            // very important:
            mHelper.disposeWhenFinished();
            // Clearing the field is what the purchase listener and startPurchase test for after
            // disposal.
            mHelper = null;
        }
    }

    @Override
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whether IabHelper recognised and handled the result.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void startPurchase() {
        LogUtils.n(TAG, "startPurchase");
        if (mHelper == null) {
            sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.PURCHASE,
                    NcError.Error.UNKNOWN, "IabHelper is null."));
            return;
        }
        try {
            // The null argument is the list of old SKUs; the last argument, the pay-try payment
            // id, becomes the developer payload, so the pay-try response must already be stored.
            mHelper.launchPurchaseFlow(getActivity(), mPayTryRequestData.getPgGoodsKey(),
                    mPayTryRequestData.getItemType(), null, RC_REQUEST,
                    mPurchaseFinishedListener, mPayTryResponseData.getPaymentId());
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for a non-null purchase whose goods type is 1 or whose state is not 0; e.g. goods
     * type 2 with state 0 gives false, and the same with state 1 gives true.
     */
    private boolean isConsumableItem(Purchase purchase) {
        boolean canConsume = false;
        if (purchase != null) {
            if (mPayTryRequestData.getPgGoodsType() == 1) {
                canConsume = true;
            } else if (purchase.getPurchaseState() != 0) {
                canConsume = true;
            }
        }

        return canConsume;
    }

    @Override
    protected NcJSONObject getRequestPayTryParams() {
        NcJSONObject requestBody = new NcJSONObject();
        requestBody.put("app_id", NcMobileSdk.getAppId());
        requestBody.put("pg_id", getPaymentProviderCode());
        requestBody.put("payment_request_data", mPayTryRequestData.getPaymentRequestData());
        requestBody.put("game_account_id", NcPreference.getGameAccountId());
        // Both account fields carry the same stored game account id.
        requestBody.put("pg_account_key", NcPreference.getGameAccountId());
        requestBody.put("pg_goods_key", mPayTryRequestData.getPgGoodsKey());
        requestBody.put("pg_goods_name", mPayTryRequestData.getPgGoodsName());
        requestBody.put("currency_code", mPayTryRequestData.getCurrencyCode());
        requestBody.put("payment_amount", mPayTryRequestData.getPaymentAmount());
        requestBody.put("pg_goods_type", mPayTryRequestData.getPgGoodsType());

        return requestBody;
    }

    @Override
    protected void requestPayComplete(Object paymentData) {
        // Anything other than a Purchase is ignored and no request is sent.
        if (paymentData instanceof Purchase) {
            final Purchase purchase = (Purchase) paymentData;
            NcJSONObject body = new NcJSONObject();
            body.put("command", "1");
            body.put("app_id", NcMobileSdk.getAppId());
            body.put("pg_id", getPaymentProviderCode());
            body.put("game_account_id", NcPreference.getGameAccountId());

            NcJSONObject paymentDataMap = new NcJSONObject();
            paymentDataMap.put("payment_id", mPayTryResponseData.getPaymentId());
            // The Play order id is sent as pg_payment_key, next to the signature and raw JSON from
            // the purchase.
            paymentDataMap.put("pg_payment_key", purchase.getOrderId());
            paymentDataMap.put("data_signature", purchase.getSignature());
            paymentDataMap.put("purchase_data", purchase.getOriginalJson());

            body.put("payment_data", paymentDataMap);

            // request pay_complete
            BillingApiManager.get().requestPayComplete(body, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject data = response.getData();
                    PayCompleteResponse t = new PayCompleteResponse(data);

                    LogUtils.n(TAG, "PayComplete Response = " + data.toString() + " / " + t.toString());
                    LogUtils.n(TAG, "Purchase is " + mPayTryRequestData.getPgGoodsKey() + ". Starting consumption.");

                    // On success the event is sent and the incompleted id is cleared before any
                    // consume, so the id is gone even if consumption later fails.
                    if (t.isSuccess()) {
                        sendBillingSuccessEvent(t);
                        NcPreference.removeIncompletedPaymentId(t.getPaymentId());

                        if (isConsumableItem(purchase)) {
                            if (mHelper != null) {
                                try {
                                    // finish runs in this callback whatever the consume result is.
                                    mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                        @Override
                                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                                            GoogleBillingFragment.this.finish();
                                        }
                                    });
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            GoogleBillingFragment.this.finish();
                        }

                    } else {
                        sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.PAY_COMPLETE, NcError.Error.UNKNOWN));
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    try {
                        // A transport error is still reported through the success event, built
                        // from the local request, the pay-try response and the order id, with the
                        // error attached; if building it throws, only a plain error event is sent.
                        PayCompleteResponse payCompleteResponse = new PayCompleteResponse(mPayTryRequestData, mPayTryResponseData, purchase.getOrderId());
                        NcJSONObject error = NcJSONObject.buildNpError(NcError.Domain.PAY_COMPLETE, response);
                        sendBillingSuccessEventWithErrorAndFinishActivity(payCompleteResponse, error);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "Exception : ", e);
                        sendErrorEventAndFinishActivity(NcJSONObject.buildNpError(NcError.Domain.PAY_COMPLETE, response));
                    }
                }
            });
        }
    }

}
