package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Bundle;

import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.NcError.Error;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Wrapper over FacebookAppEventLoggerManager. Every method validates first and returns early on
 * bad input.
 */
public class NcFacebookAppEventLogger {
    private static final String TAG = NcFacebookAppEventLogger.class.getSimpleName();

    /**
     * Activates the application from the Facebook SDK.
     *
     * @param activity The activity to invoke Facebook SDK.
     */
    public static void activateApp(Activity activity) {
        Validate validate = new Validate(TAG, "activateApp", false);
        validate.addValidator(new NotNullValidator("activity", activity));

        // activateApp takes no callback, so a null activity makes the call return with no result
        // delivered anywhere.
        if (!validate.isValid())
            return;

        FacebookAppEventLoggerManager.get().activateApp(activity);
    }

    /**
     * Deactivates the application from the Facebook SDK.
     *
     * @param activity The activity to invoke Facebook SDK.
     */
    public static void deactivateApp(Activity activity) {
        Validate validate = new Validate(TAG, "deactivateApp", false);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid())
            return;

        FacebookAppEventLoggerManager.get().deactivateApp(activity);
    }

    /**
     * Log an app event.
     *
     * @param activity      The activity to invoke Facebook SDK.
     * @param eventName     The name of the event to record.
     * @param valueToSum    If specified, the value of the event.
     * @param parameters    Assigns any additional parameters that you want to log.
     * @param callback      A callback to retrieve a result.
     */
    public static void logEvent(Activity activity, String eventName, Double valueToSum, Bundle parameters, NcCallback callback) {
        Validate validate = new Validate(TAG, "logEvent", false);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("eventName", eventName));

        // valueToSum and parameters are optional. Here they are only passed as format arguments.
        if (!validate.isValid(callback, Domain.FACEBOOK_LOG_EVENT, "valueToSum=%f, parameters=%s", valueToSum, parameters))
            return;

        // Every Bundle value must be a String or a Number. The first other value aborts the whole
        // call with INVALID_PARAMETER, and nothing reaches the manager. A null value also fails,
        // because instanceof is false for null.
        if(parameters != null) {
            for (String key : parameters.keySet()) {
                if(parameters.get(key) instanceof String || parameters.get(key) instanceof Number)
                    continue;

                // A null valueToSum is printed as 0 in this warning.
                LogUtils.w(TAG, "logEvent : eventName=%s, valueToSum=%f, parameters=%s", eventName, (valueToSum == null) ? 0 : valueToSum, (parameters == null) ? "null" : parameters.toString());
                // With a null callback, the error appears only in the log.
                if (callback != null)
                    callback.onCompleted(NcResultBuilder.buildError(Domain.FACEBOOK_LOG_EVENT, Error.INVALID_PARAMETER, String.format("Parameter value should be Number or String only [%s]", parameters.toString())));
                return;
            }
        }
        LogUtils.d(TAG, "logEvent");

        FacebookAppEventLoggerManager.get().logEvent(activity, eventName, valueToSum, parameters, callback);
    }

    /**
     * Log a purchase event.
     *
     * @param activity          The activity to invoke Facebook SDK.
     * @param purchaseAmount    If specified, the value of the event.
     * @param currencyCode      If specified, the name of the event to record.
     * @param parameters        Assigns any additional parameters that you want to log.
     * @param callback          A callback to retrieve a result.
     */
    public static void logPurchase(Activity activity, Double purchaseAmount, String currencyCode, Bundle parameters, NcCallback callback) {
        Validate validate = new Validate(TAG, "logPurchase", false);
        validate.addValidator(new NotNullValidator("activity", activity));
        // purchaseAmount is a boxed Double, so null has to be rejected explicitly here.
        validate.addValidator(new NotNullValidator("purchaseAmount", purchaseAmount));
        validate.addValidator(new NotEmptyValidator("currencyCode", currencyCode));

        if (!validate.isValid(callback, Domain.FACEBOOK_LOG_PURCHASE, "parameters=%s", parameters))
            return;

        // Same value-type rule as logEvent: only String or Number values may reach the manager.
        if(parameters != null) {
            for (String key : parameters.keySet()) {
                if(parameters.get(key) instanceof String || parameters.get(key) instanceof Number)
                    continue;

                LogUtils.w(TAG, "logPurchase : purchaseAmount=%f, currencyCode=%s, parameters=%s", purchaseAmount, currencyCode, (parameters == null) ? "null" : parameters.toString());
                if (callback != null)
                    callback.onCompleted(NcResultBuilder.buildError(Domain.FACEBOOK_LOG_PURCHASE, Error.INVALID_PARAMETER, String.format("Parameter value should be Number or String only [%s]", parameters.toString())));
                return;
            }
        }
        LogUtils.d(TAG, "logPurchase");

        FacebookAppEventLoggerManager.get().logPurchase(activity, purchaseAmount, currencyCode, parameters, callback);
    }
}
