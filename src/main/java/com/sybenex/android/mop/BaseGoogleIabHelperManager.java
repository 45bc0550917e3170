package com.sybenex.android.mop;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.sybenex.android.mop.api.NcJSONObject;

/**
 * The Google Play layer of BaseIabHelperManager: owns the IabHelper. A failed setup is reported
 * under the callback domain and the setup listener is not called. destroy always calls its
 * listener, because the subclasses deliver their results from it.
 */
abstract class BaseGoogleIabHelperManager extends BaseIabHelperManager {
    protected IabHelper mHelper;

    private NcError.Domain mCallbackDomain = NcError.Domain.INIT_PURCHASE_PROVIDER;

    BaseGoogleIabHelperManager(NcCallback callback) {
        mCallback = callback;
    }

    BaseGoogleIabHelperManager(NcError.Domain callbackDomain, NcCallback callback) {
        this(callback);
        mCallbackDomain = callbackDomain;
    }

    void startIabHelperSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        mHelper = new IabHelper(NcMobileSdk.getApplicationContext());
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    sendErrorEventAndDestroyManager(NcJSONObject.buildError(mCallbackDomain,
                            NcError.Error.IAB_SETUP, result.toString()));
                    return;
                }
                listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Returns true, after sending QUERY_INVENTORY/IAB_QUERY_INVENTORY_FAIL and destroying, when the
     * query failed.
     */
    boolean checkQueryInventoryResult(IabResult result) {
        if (result == null || result.isFailure()) {
            sendErrorEventAndDestroyManager(NcJSONObject.buildError(NcError.Domain.QUERY_INVENTORY,
                    NcError.Error.IAB_QUERY_INVENTORY_FAIL, String.valueOf(result)));
            return true;
        }
        return false;
    }

    @Override
    void destroy(OnDestroyListener listener) {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        if (listener != null) {
            listener.onDestroy();
        }
    }
}
