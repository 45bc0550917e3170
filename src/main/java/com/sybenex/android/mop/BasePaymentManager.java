/*
 * Base for payment managers. It declares the order operations and two guard checks, each of which
 * reports an error to the callback and returns true when the call must stop.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.text.TextUtils;

import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

/**
 * Base payment Manager class
 */
abstract class BasePaymentManager extends BaseManager {
    private static final String TAG = "BasePaymentManager";

    abstract void purchase(Context activity, OrderDatum orderDatum, NcCallback callback);

    abstract void createOrder(String internalSkuId, int purchaseType, String revenue, Map<String, Object> options, NcCallback callback);

    abstract void getUnfinishedOrders(NcCallback callback);

    abstract void finishOrder(OrderDatum orderDatum, NcCallback callback);


    /**
     * Checks in order: the SDK is initialized, a session is stored, and the pg id is 1 or 4. The
     * first failure reports an error and returns true. A missing session logs out and reports
     * under the INITIALIZE domain, whatever domain was passed. Example: with a valid session, a pg
     * id of 2 gives INVALID_PG_ID for the given domain.
     */
    protected boolean checkCommonError(NcError.Domain domain, NcCallback callback) {
        LogUtils.d(TAG, "check common error");

        if (!NcMobileSdk.isInitialized()) {
            sendInitializeError(NcError.Error.NOT_INITIALIZED, callback);
            return true;
        }

        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(NcError.Domain.INITIALIZE, callback);
            return true;
        }

        int pgId = NcEnvironment.get().getPgId();
        if (pgId != 1 && pgId != 4) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.INVALID_PG_ID));
            }
            return true;
        }

        return false;
    }

    protected boolean checkPaymentRunning(NcError.Domain domain, NcCallback callback) {
        // The busy message appends " is too busy." to the running method's name, e.g. "purchase"
        // gives "purchase is too busy."
        if (BillingStatus.getInstance().isRunning()) {
            LogUtils.w(TAG, "Warning : PaymentManager is running.");
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.TOO_BUSY,
                        BillingStatus.getInstance().getRunningMethod().concat(" is too busy.")));
            }
            return true;
        }
        return false;
    }
}
