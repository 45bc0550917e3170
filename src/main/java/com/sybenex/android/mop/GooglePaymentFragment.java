/*
 * Runs a Google Play in-app purchase for the order held in mOrderDatum, driven by the base payment
 * fragment's lifecycle hooks. initIabHelper creates the IabHelper and starts its asynchronous
 * setup, and only a successful setup calls startPurchase, which launches the Play purchase flow.
 * The resulting activity result is passed to the helper through handleActivityResult, and the
 * helper then reports to mPurchaseFinishedListener. That listener checks the returned purchase,
 * then asks GooglePaymentManager to complete the payment on the server before sending a success or
 * error event. destroyIabHelper tells any still-registered payment callback that the user
 * cancelled and disposes the helper.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

public class GooglePaymentFragment extends BasePaymentFragment {
    private static final String TAG = GooglePaymentFragment.class.getSimpleName();

    private IabHelper mHelper;
    /**
     * The request code is 20001. The same value launches the purchase flow and is used in
     * onFinishActivityWhenRestoreState to finish that child activity.
     */
    static final int RC_REQUEST = 10001 + 10000;    // purchase ID

    // IAB 아이템 구매 결과(veriy 결과가 아니다)
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // The purchase log is sent for every outcome, including the null result produced when
            // launching the flow throws, before any branching.
            PaymentUtils.sendPaymentLog("purchase", mOrderDatum.getPaymentId(), mOrderDatum.getGoodsKey(), result, 0);
            LogUtils.i(TAG, "onIabPurchaseFinished [IabResult= %s, Purchase= %s]", result, purchase);
            // A null result arrives only through the direct call in startPurchase's catch block.
            // It is reported as an unknown error instead of being dereferenced.
            if (result == null) {
                sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE_ORDER, NcError.Error.UNKNOWN,
                        "IabAsyncInProgressException"));
                return;
            }

            if (result.isSuccess() && purchase != null) {
                // Even a successful Play result is rejected when the returned SKU differs from the
                // ordered goods key.
                if (!TextUtils.equals(purchase.getSku(), mOrderDatum.getGoodsKey())) {
                    sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE_ORDER,
                            NcError.Error.IAB_INVALID_GOODS_KEY, result.toString()));
                } else if (purchase.getPurchaseState() == 0) {
                    // A purchase with neither a token nor an order id is treated as a
                    // promotion-code redemption, and the order is flagged as promo before
                    // completion.
                    if (TextUtils.isEmpty(purchase.getToken()) && TextUtils.isEmpty(purchase.getOrderId())) {
                        // 프로모션 코드 추가한 경우
                        mOrderDatum.setIsPromo(true);
                    }
                    // The Play token is stored as the payment key before the completion request,
                    // so the server receives it together with the signature and original JSON.
                    mOrderDatum.setPaymentKey(purchase.getToken());
                    // comepletePayment
                    GooglePaymentManager.get().requestCompletePayment(mOrderDatum, purchase.getSignature(),
                            purchase.getOriginalJson(), new PurchaseCallback() {
                                @Override
                                public void onComplete(HttpResponse result) {
                                    // On server success the order status is set to 2 and a billing
                                    // success event is sent. A server error is converted with
                                    // buildNpError. Both paths finish the activity.
                                    if (!result.hasError()) {
                                        mOrderDatum.setStatus(2);
                                        sendBillingSuccessEventAndFinishActivity(mOrderDatum);
                                    } else {
                                        sendErrorEventAndFinishActivity(NcJSONObject.buildNpError(NcError.Domain.PURCHASE_ORDER, result));
                                    }
                                }
                            });

                } else {
                    sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE_ORDER,
                            NcError.Error.IAB_INVALID_PURCHASE_STATE, result.toString()));
                }
            } else {
                // 유저 아웃
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    // The helper's user-cancel code maps to USER_CANCELED and the already-owned
                    // code maps to ITEM_ALREADY_OWNED. Every other failure becomes
                    // IAB_PURCHASE_FAIL, and each carries the IabResult text.
                    sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE_ORDER,
                            NcError.Error.USER_CANCELED, result.toString()));
                } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE_ORDER,
                            NcError.Error.ITEM_ALREADY_OWNED, result.toString()));
                } else {
                    sendErrorEventWhenPurchaseFail(NcJSONObject.buildError(NcError.Domain.PURCHASE_ORDER,
                            NcError.Error.IAB_PURCHASE_FAIL, result.toString()));
                }
            }
        }
    };

    @Override
    protected void onFinishActivityWhenRestoreState() {
        // Finishes the purchase activity that was started with RC_REQUEST.
        getActivity().finishActivity(RC_REQUEST);
    }

    @Override
    protected void initIabHelper() {
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(getActivity());
        // Helper debug logging follows the SDK environment's log flag.
        mHelper.enableDebugLogging(NcEnvironment.get().getCurrentEnableLog());

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Setup completes asynchronously, so the purchase can only start from this callback, after
        // the helper is ready.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    // An unavailable-billing response is reported as an unsupported billing API
                    // version, and any other setup failure as IAB_SETUP. Both finish the activity
                    // without starting a purchase.
                    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                        sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.INIT_PURCHASE_PROVIDER,
                                NcError.Error.NOT_SUPPORTED_BILLING_API_VERSION, result.toString()));
                    } else {
                        sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.INIT_PURCHASE_PROVIDER,
                                NcError.Error.IAB_SETUP, result.toString()));
                    }
                    return;
                }

                // IAB is fully set up. Now start the purchase.
                startPurchase();
            }
        });
    }

    @Override
    protected void destroyIabHelper() {
        // If a payment callback is still registered at teardown, it receives a USER_CANCELED error
        // with no order data. It is then unregistered, so a second teardown does not notify it
        // again.
        NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Payment);
        if (null != callback) {
            PaymentUtils.sendOrderDatumWithNcCallback(callback,
                    null,
                    NcJSONObject.buildError(NcError.Domain.PURCHASE_ORDER, NcError.Error.USER_CANCELED));
            CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.Payment);
        }
        // The helper is nulled after dispose. Afterwards handleActivityResult returns false and
        // startPurchase reports an error.
        if (null != mHelper) {
            LogUtils.n(TAG, "onDestroy! : helper is destroy.");
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when the helper is gone. Otherwise it returns whatever the helper reports
        // about consuming the result.
        return null != mHelper && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getItemType() {
        // Goods types 3 and 4 are bought as subscriptions, and every other type as an in-app item.
        return mOrderDatum.getGoodsType() == 3 || mOrderDatum.getGoodsType() == 4
                ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP;
    }

    @Override
    protected void startPurchase() {
        LogUtils.n(TAG, "startPurchase");

        if (mHelper == null) {
            sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.PURCHASE_ORDER, NcError.Error.UNKNOWN,
                    "IabHelper is null."));
            return;
        }

        String payload = mOrderDatum.getDeveloperPayload();
        LogUtils.d(TAG, "purchase developer payload : %s", payload);

        Bundle buyIntentExtras = new Bundle();
        // A game account id is required. Its SHA-256 hash goes into the "accountId" extra, and an
        // empty id finishes with an error without launching the flow.
        if (!TextUtils.isEmpty(mGameAccountId)) {
            buyIntentExtras.putString("accountId", Utils.toSHA256(mGameAccountId));
            try {
                mHelper.launchPurchaseFlow(getActivity(), mOrderDatum.getGoodsKey(), getItemType(), null,
                        RC_REQUEST, mPurchaseFinishedListener, payload, buyIntentExtras);
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception : %s", e);
                // When launching throws, the listener is invoked with null arguments so the normal
                // failure path runs. The exception log is sent afterwards.
                mPurchaseFinishedListener.onIabPurchaseFinished(null, null);
                PaymentUtils.sendPaymentExceptionLog("start_purchase_launchPurchaseFlow_exception",
                        mOrderDatum.getPaymentId(), mOrderDatum.getGoodsKey(), e.toString(), null);
            }
        } else {
            sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.PURCHASE_ORDER, NcError.Error.UNKNOWN,
                    "GameAccountId not exist"));
        }
    }
}
