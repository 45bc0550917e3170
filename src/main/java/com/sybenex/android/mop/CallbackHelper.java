/*
 * Process-wide registry that holds at most one caller callback per CallbackId, keyed by the id's
 * ordinal. Ids built with true are permanent and stay until unregistered. The others are one-shot
 * and are removed by the first getCallback or executeCallback that reads them.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.HashMap;
import java.util.Map;

public final class CallbackHelper {
    private static final String TAG = "CallbackHelper";

    public enum CallbackId {
        Login(true),
        Billing(true),
        Payment(true),
        WebLogout(true),
        PushRegisterDeviceToken,
        PushUnRegisterDeviceToken,
        PushUpdateDeviceTokenOptions,
        PushGetDeviceTokenInfo,
        RedeemedItem(true),
        ShowAgreement,
        OneStorePayment(true),
        OpenWebView;

        private boolean isPermanent = false;

        CallbackId() {
            this(false);
        }

        CallbackId(boolean isPermanent) {
            this.isPermanent = isPermanent;
        }
    }
    
    private static volatile CallbackHelper mInstance;
    
    /**
     * Double-checked locking on the volatile field, so concurrent first calls still create a
     * single instance.
     */
    public static CallbackHelper get() {
        if (mInstance == null) {
            synchronized (CallbackHelper.class) {
                if (mInstance == null) {
                    mInstance = new CallbackHelper();
                }
            }
        }
        return mInstance;
    }
    
    private Map<Integer, NcCallback> mCallbacks;

    private CallbackHelper() {
        mCallbacks = new HashMap<Integer, NcCallback>();
    }
    
    public void registerCallback(CallbackId id, NcCallback cb) {
        // A null callback is ignored and leaves any earlier one for the id in place. A second
        // registration replaces the first.
        if (cb != null) {
            mCallbacks.put(id.ordinal(), cb);
        }
    }

    public void unregisterCallback(CallbackId id) {
        mCallbacks.remove(id.ordinal());
    }
    
    /**
     * For a one-shot id this uses up the callback, so a repeat call does nothing. A null result is
     * sent as a success result.
     */
    public void executeCallback(CallbackId id, NcResult result) {
        NcCallback callback = getCallback(id);
        if (callback != null) {
            callback.onCompleted(result == null ? NcResultBuilder.buildSuccess() : result);
        }
    }

    public NcCallback getCallback(CallbackId id) {
        if (mCallbacks != null) {
            return !id.isPermanent ? mCallbacks.remove(id.ordinal()) : mCallbacks.get(id.ordinal());
        }

        return null;
    }
}
