/*
 * Exposes the Google billing entry points through a lazily created singleton. Each entry point
 * first calls checkCommonError and stops when it returns true; otherwise it hands the callback to
 * a query, redemption or incompleted-purchase helper, or starts the activity that hosts
 * GoogleBillingFragment.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class GoogleBillingManager extends BaseBillingManager {

    private static final String TAG = GoogleBillingManager.class.getSimpleName();

    /**
     * volatile is what makes the double-checked locking in get safe: other threads cannot see a
     * half-built instance.
     */
    private static volatile GoogleBillingManager mInstance;

    protected GoogleBillingManager() {
    }

    static GoogleBillingManager get() {
        if (mInstance == null) {
            synchronized (GoogleBillingManager.class) {
                if (mInstance == null) {
                    mInstance = new GoogleBillingManager();
                }
            }
        }

        return mInstance;
    }

    void getItemsInfo(List<String> goodsKeyList, final NcCallback callback) {
        if (checkCommonError(callback)) {
            return;
        }
        GoogleIabQueryInventoryManager.create(callback).getItemsWithNcCallback(goodsKeyList);
    }

    void getRedeemedItemsInfo(final NcCallback callback) {
        if (checkCommonError(callback)) {
            return;
        }
        GoogleRedemptionManager.create(callback).getRedeemedItemsInfo();
    }

    void purchaseRedeemedItems(String paymentRequestData, NcCallback callback) {
        if (checkCommonError(callback)) {
            return;
        }
        GoogleRedemptionManager.create(callback).purchaseRedeemedItems(paymentRequestData);
    }

    void purchaseItem(Context context, HashMap<String, Object> requestParamMap, NcCallback callback) {
        if (checkCommonError(callback)) {
            return;
        }

        startBillingFragment(context, requestParamMap, callback);
    }

    void purchaseIncompletedItem(NcCallback callback) {
        if (checkCommonError(callback)) {
            return;
        }

        // These are the ids saved by GoogleBillingFragment's purchase listener; a null or empty
        // list sends NOT_EXIST_INCOMPLETED_PAYMENTS instead of starting the queue.
        ArrayList<String> paymentIdList = NcPreference.getIncompletedPaymentIdList();
        if (paymentIdList == null || paymentIdList.size() == 0) {
            sendInitializeError(NcError.Error.NOT_EXIST_INCOMPLETED_PAYMENTS, callback);
            return;
        }

        GoogleIabIncompletedPurchaseTaskQueueManager.create(callback).execute();
    }

    private void startBillingFragment(Context context, HashMap<String, Object> requestParamMap, NcCallback callback) {
        // register fragment callback
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Billing, callback);

        // start activity
        Bundle bundle = new Bundle();
        // The key must match the one GoogleBillingFragment.initialize reads.
        bundle.putSerializable("extra_api_request_parameter", requestParamMap);
        // The context is cast to Activity, so callers must pass an Activity or this throws
        // ClassCastException.
        Utils.startNcActivity((Activity) context, GoogleBillingFragment.class, bundle);
    }

}
