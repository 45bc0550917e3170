/*
 * Holds the shared pre-flight check that billing managers run before starting a billing flow. It
 * reports most failures through the caller's callback.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.utils.LogUtils;

public class BaseBillingManager extends BaseManager {
    private static final String TAG = BaseBillingManager.class.getSimpleName();

    // Returns true when a common error was found (and reported where applicable).
    protected boolean checkCommonError(NcCallback callback) {
        LogUtils.d(TAG, "check common error");

        // Checks run in order and stop at the first hit. A flow that is already running only logs
        // a warning and reports nothing. The other failures send an initialize error or go through
        // logoutInternalWithCallback. result turns false only when every check passes.
        boolean result = true;
        if (BillingStatus.getInstance().isRunning()) {
            LogUtils.w(TAG, "Warning : BillingManager is running.");
        } else if (!NcMobileSdk.isInitialized()) {
            sendInitializeError(NcError.Error.NOT_INITIALIZED, callback);
        } else if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(NcError.Domain.INITIALIZE, callback);
        } else if (TextUtils.isEmpty(NcMobileSdk.getAppId())
                || TextUtils.isEmpty(NcMobileSdk.getAppSignature())) {
            sendInitializeError(NcError.Error.EMPTY_APP_ID_OR_APP_SIGNATURE, callback);
        } else {
            result = false;
        }
        return result;
    }

}
