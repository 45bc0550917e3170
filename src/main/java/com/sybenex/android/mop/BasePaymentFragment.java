/*
 * Base for layout-less fragments that run a single purchase. On creation it checks that the SDK is
 * initialized, reads the order and game account id from its arguments, and has the subclass set up
 * its billing helper. Outcomes go to the Payment callback registered in CallbackHelper, which is
 * then unregistered, and the host activity is finished. Activity results go to the subclass's
 * handler first and reach the superclass only when the handler declines them.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

abstract class BasePaymentFragment extends BaseNcFragment {
    private static final String TAG = "BasePaymentFragment";

    static final String GAME_ACCOUNT_ID = "game_account_id";

    static final String EXTRA_ORDER_DATUM = "extra_order_datum";

    protected OrderDatum mOrderDatum;

    protected String mGameAccountId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!NcMobileSdk.isInitialized()) {
            LogUtils.w(TAG, "NcMobileSdk is not initialized.");
            // The error path has already started finishing the activity, so this returns without
            // reading the arguments.
            sendErrorEventAndFinishActivity(NcJSONObject.buildError(NcError.Domain.INIT_PURCHASE_PROVIDER, NcError.Error.NOT_INITIALIZED));
            return;
        }

        Bundle extras = getArguments();
        if (extras == null) {
            // Missing arguments throw. A missing order datum instead returns quietly, and no
            // billing helper is set up.
            throw new NullPointerException("getIntent() is null.");
        }

        mOrderDatum = extras.getParcelable(EXTRA_ORDER_DATUM);
        mGameAccountId = extras.getString(GAME_ACCOUNT_ID);

        if (mOrderDatum == null) {
            return;
        }

        LogUtils.d(TAG, "orderDatum = " + mOrderDatum.toJsonString());
        LogUtils.d(TAG, "gameAccountId = " + mGameAccountId);

        initIabHelper();
    }

    @Override
    protected int getLayoutResId() {
        // A negative id makes the base class skip inflation, so no view is built from a layout.
        return -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyIabHelper();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (!handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    protected void sendBillingSuccessEventAndFinishActivity(OrderDatum orderDatum) {
        sendOrderDatumInternal(orderDatum, null);
    }

    protected void sendBillingSuccessEventWithErrorAndFinishActivity(OrderDatum orderDatum, NcJSONObject error) {
        sendOrderDatumInternal(orderDatum, error);
    }

    protected void sendErrorEventWhenPurchaseFail(NcJSONObject error) {
        sendErrorEventAndFinishActivity(error);
    }

    protected void sendErrorEventAndFinishActivity(NcJSONObject error) {
        sendOrderDatumInternal(null, error);

        finish();
    }

    /**
     * Payment is a permanent id in CallbackHelper, so reading it does not remove it. Unregistering
     * right after use means only the first outcome reaches the caller. The activity is finished
     * whether or not a callback was registered.
     */
    private void sendOrderDatumInternal(OrderDatum orderDatum, NcJSONObject error) {
        LogUtils.w(TAG, "sendOrderDatumInternal [orderDatum=%s, error=%s", orderDatum, error);

        NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Payment);
        if (callback != null) {
            PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum, error);
            CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.Payment);
        }

        finish();
    }


    protected abstract String getItemType();

    protected abstract void initIabHelper();

    protected abstract void destroyIabHelper();

    protected abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    protected abstract void startPurchase();
}
