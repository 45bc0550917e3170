/*
 * Sends app lifecycle, custom event and purchase logging to FacebookBridge, but only after
 * sdkValidated has succeeded. When that check fails, the lifecycle calls do nothing. The logging
 * calls then log a warning and return a NOT_INITIALIZED error to their callback, if one was given.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.i;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

public class FacebookAppEventLoggerManager extends BaseManager {

    private static final String TAG = FacebookAppEventLoggerManager.class.getSimpleName();
    /**
     * Volatile so that the double-checked locking in get() only publishes a fully built instance.
     */
    private static volatile FacebookAppEventLoggerManager mInstance;

    public static FacebookAppEventLoggerManager get() {
        if (mInstance == null) {
            synchronized (FacebookAppEventLoggerManager.class) {
                if (mInstance == null) {
                    mInstance = new FacebookAppEventLoggerManager();
                }
            }
        }

        return mInstance;
    }

    private FacebookAppEventLoggerManager() {
    }

    private static final String NOT_FOUND_FACEBOOK_SDK = "Can not find facebook sdk";

    /**
     * Without a working SDK this returns silently; there is no callback to report to.
     */
    void activateApp(final Activity activity) {
        if (!sdkValidated()) {
            return;
        }
        FacebookBridge.get().activateApp(activity);
    }

    void deactivateApp(final Activity activity) {
        if (!sdkValidated()) {
            return;
        }
        FacebookBridge.get().deactivateApp(activity);
    }

    /**
     * The warning and error result are produced only when a callback exists; with a null callback
     * a failed check is silent.
     */
    void logEvent(final Activity activity, final String eventName, Double valueToSum, Bundle parameters, NcCallback callback) {
        if (!sdkValidated()) {
            if (callback != null) {
                LogUtils.w(TAG, NOT_FOUND_FACEBOOK_SDK);
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.FACEBOOK_LOG_EVENT, NcError.Error.NOT_INITIALIZED, NOT_FOUND_FACEBOOK_SDK));
            }
            return;
        }
        FacebookBridge.get().logEvent(activity, eventName, valueToSum, parameters, callback);
    }

    void logPurchase(final Activity activity, Double purchaseAmount, String currency, Bundle additionalParameters, NcCallback callback) {
        if (!sdkValidated()) {
            if (callback != null) {
                LogUtils.w(TAG, NOT_FOUND_FACEBOOK_SDK);
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.FACEBOOK_LOG_PURCHASE, NcError.Error.NOT_INITIALIZED, NOT_FOUND_FACEBOOK_SDK));
            }
            return;
        }
        FacebookBridge.get().logPurchase(activity, purchaseAmount, currency, additionalParameters, callback);
    }

    /**
     * Calls i.a with the application context on every use and treats any Exception it throws as
     * "not available", logging it; the result is never cached.
     */
    private boolean sdkValidated() {
        try {
            i.a(NcMobileSdk.getApplicationContext());
            return true;
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
            return false;
        }
    }

}
