/*
 * Drives one purchase attempt in a fragment that returns -1 as its layout id. onCreate runs the
 * subclass's initialize and, only if it returns true, initIabHelper; otherwise it calls finish at
 * once. A subclass then calls requestPayTry, and a successful reply is stored in
 * mPayTryResponseData before startPurchase runs, so that field is set only after a successful
 * pay-try. Outcomes go to the Billing slot of CallbackHelper as a success result or an error, and
 * most report paths can also finish the host. onDestroy tears down the helper and unregisters the
 * Billing callback.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.data.PayTryRequest;
import com.sybenex.android.mop.api.data.response.PayCompleteResponse;
import com.sybenex.android.mop.api.data.response.PayFailResponse;
import com.sybenex.android.mop.api.data.response.PayTryResponse;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

abstract class BaseBillingFragment extends BaseNcFragment {
    private static final String TAG = BaseBillingFragment.class.getSimpleName();

    public static final String EXTRA_API_REQUEST_PARAMETER = "extra_api_request_parameter";

    /**
     * Must be non-null before requestPayTry, which otherwise reports a PAY_TRY UNKNOWN error and
     * finishes. When present, it also supplies payment_amount and currency_code to success
     * results.
     */
    protected PayTryRequest mPayTryRequestData;
    /**
     * Null until a pay-try reply reports success. requestPayFail reads its payment id.
     */
    protected PayTryResponse mPayTryResponseData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If initialize returns false, the fragment ends through finish and the helper is never
        // set up.
        if (initialize()) {
            initIabHelper();
        } else {
            finish();
        }
    }
    @Override
    protected int getLayoutResId() {
        return -1;
    }

    protected abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    protected abstract boolean initialize();
    protected abstract void initIabHelper();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including after initialize failed and initIabHelper was never
        // called, so destroyIabHelper must cope with a helper that was never created.
        destroyIabHelper();
        CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.Billing);
    }

    protected abstract void destroyIabHelper();

    protected abstract void requestPayComplete(Object data);

    protected abstract void startPurchase();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        // The subclass gets first look at each result, and only results it returns false for reach
        // the base fragment.
        if (!handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    protected abstract NcJSONObject getRequestPayTryParams();

    protected void executeCallback(NcResult data) {
        CallbackHelper.get().executeCallback(CallbackHelper.CallbackId.Billing, data);
    }

    protected abstract int getPaymentProviderCode();

    /**
     * The chain is a null check, then building params, then the pay-try request; startPurchase is
     * reached only through a successful reply.
     */
    protected void requestPayTry() {
        if (mPayTryRequestData == null) {
            sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.PAY_TRY, NcError.Error.UNKNOWN));
            return;
        }
        // Params are built only after the null check, so getRequestPayTryParams always runs with
        // mPayTryRequestData set.
        NcJSONObject params = getRequestPayTryParams();
        BillingApiManager.get().requestPayTry(params, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();
                PayTryResponse ptr = new PayTryResponse(data);
                LogUtils.n(TAG, "ResponsePayTry = " + data.toString() + " / " + ptr.toString());
                // A reply that arrives but is not a success is reported with the same generic
                // PAY_TRY UNKNOWN error as a missing request, not with the server's data, and the
                // purchase never starts.
                if (!ptr.isSuccess()) {
                    sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.PAY_TRY, NcError.Error.UNKNOWN));
                } else {
                    // Stored before startPurchase so that the subclass and requestPayFail can read
                    // the payment id from it.
                    mPayTryResponseData = ptr;
                    startPurchase();
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // Request errors keep the response's details through buildNpError, unlike the
                // generic error above.
                sendErrorEventAndFinishActivity(NcJSONObject.buildNpError(NcError.Domain.PAY_TRY, response));
            }
        });
    }

    /**
     * Tells the server that the payment id from the pay-try reply has failed. Both outcomes are
     * only logged, so nothing reaches the Billing callback from here.
     */
    private void requestPayFail() {
        NcJSONObject params = new NcJSONObject();
        params.put("app_id", NcMobileSdk.getAppId());
        params.put("pg_id", getPaymentProviderCode());
        params.put("game_account_id", NcPreference.getGameAccountId());

        String paymentId = mPayTryResponseData.getPaymentId();
        BillingApiManager.get().requestPayFail(paymentId, params, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();
                PayFailResponse fail = new PayFailResponse(data);
                LogUtils.n(TAG, "requestPayFail result = " + data.toString() + "/" + fail.toString());
            }

            @Override
            public void onError(HttpResponse response) {
                LogUtils.n(TAG, "requestPayFail is fail : " + response.getError().toString());
            }
        });
    }

    protected void sendBillingSuccessEvent(PayCompleteResponse pcResponse) {
        sendBillingSuccessEventWithErrorInternal(pcResponse, null, false);
    }
    protected void sendBillingSuccessEventAndFinishActivity(PayCompleteResponse pcResponse) {
        sendBillingSuccessEventWithErrorInternal(pcResponse, null, true);
    }
    protected void sendBillingSuccessEventWithError(PayCompleteResponse pcResponse, NcJSONObject error) {
        sendBillingSuccessEventWithErrorInternal(pcResponse, error, false);
    }
    protected void sendBillingSuccessEventWithErrorAndFinishActivity(PayCompleteResponse pcResponse, NcJSONObject error) {
        sendBillingSuccessEventWithErrorInternal(pcResponse, error, true);
    }

    /**
     * All four public variants funnel here. For example,
     * sendBillingSuccessEventWithErrorAndFinishActivity(r, e) passes (r, e, true): the callback
     * gets buildError(e) and finish follows. The result fields are built in either case, but only
     * the success branch sends them.
     */
    protected void sendBillingSuccessEventWithErrorInternal(PayCompleteResponse pcResponse, NcJSONObject error, boolean isFinishActivity) {
        Log.w(TAG, "sendBillingSuccessEventAndFinishActivity : " + error);

        NcJSONObject resultData = new NcJSONObject();
        resultData.put("pg_goods_key", pcResponse.getPgGoodsKey());
        resultData.put("pg_goods_name", pcResponse.getPgGoodsName());
        resultData.put("pg_goods_type", pcResponse.getPgGoodsType());
        resultData.put("payment_request_data", pcResponse.getPaymentRequestData());
        resultData.put("payment_id", pcResponse.getPaymentId());

        // Amount and currency come from the original request, not from the completion reply, and
        // are left out when no request data was set.
        if (mPayTryRequestData != null) {
            resultData.put("payment_amount", mPayTryRequestData.getPaymentAmount());
            resultData.put("currency_code", mPayTryRequestData.getCurrencyCode());
        }
        if (error == null) {
            executeCallback(NcResultBuilder.buildSuccess(resultData));
        } else {
            executeCallback(NcResultBuilder.buildError(error));
        }

        if (isFinishActivity) {
            finish();
        }
    }

    /**
     * Reports the error and finishes first, then sends the pay-fail notice, which reads
     * mPayTryResponseData from a successful pay-try.
     */
    protected void sendErrorEventWhenPurchaseFail(NcJSONObject error) {
        sendErrorEventAndFinishActivity(error);
        requestPayFail();
    }

    protected void sendErrorEvent(NcJSONObject error) {
        sendErrorEventInternal(error, false);
    }
    protected void sendErrorEventAndFinishActivity(NcJSONObject error) {
        sendErrorEventInternal(error, true);
    }

    protected void sendErrorEventInternal(NcJSONObject error, boolean isFinishActivity) {
        // A null error sends nothing to the callback. With isFinishActivity set, the host still
        // finishes, so a caller can end the flow without a report.
        if (error != null) {
            executeCallback(NcResultBuilder.buildError(error));
        }
        if (isFinishActivity) {
            finish();
        }
    }

}
