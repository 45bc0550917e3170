/*
 * Static helpers for the payment flow: they wrap an OrderDatum or a list of unfinished orders into
 * an NcResultBuilder result for an NcCallback, and read the ids back out of a payload built by
 * OrderDatum.getDeveloperPayload. They also forward payment outcomes to NcLogger. Every
 * order-datum overload ends in executeCallbackInternal, which does nothing when the callback is
 * null. The shared BillingStatus running flag works as a sequence: checkPaymentRunning rejects
 * with TOO_BUSY while the flag is set, paymentRunningStart sets it, and paymentRunningStop clears
 * it; nothing else in this class clears it.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.android.vending.billing.util.IabResult;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PaymentUtils {
    private static final String TAG = PaymentUtils.class.getSimpleName();

    static void sendOrderDatumWithNcCallback(final NcCallback callback,
                                             final OrderDatum orderDatum) {
        // Success path: passes a null error.
        sendOrderDatumWithNcCallback(callback, orderDatum, null);
    }

    static void sendOrderDatumWithNcCallback(final NcCallback callback,
                                             final OrderDatum orderDatum,
                                             final NcError.Domain errorDomain,
                                             final NcError.Error error) {
        sendOrderDatumWithNcCallback(callback, orderDatum, NcJSONObject.buildError(errorDomain, error));
    }

    static void sendOrderDatumWithNcCallback(final NcCallback callback,
                                             final OrderDatum orderDatum,
                                             final NcError.Domain errorDomain,
                                             final NcError.Error error,
                                             final String errorMessage) {
        sendOrderDatumWithNcCallback(callback, orderDatum, NcJSONObject.buildError(errorDomain, error, errorMessage));
    }

    static void sendOrderDatumWithNcCallback(final NcCallback callback,
                                             final OrderDatum orderDatum,
                                             final NcJSONObject error) {
        // A null orderDatum leaves data null rather than an empty object, so the result carries
        // only the error, if any.
        NcJSONObject data = null;
        if (orderDatum != null) {
            data = new NcJSONObject();
            data.put("order_datum", orderDatum.toJsonObject());
        }
        executeCallbackInternal(callback, data, error);
    }

    static void sendUnfinishedOrderDataWithNcCallback(final NcCallback callback,
                                                      final JSONArray orderDataJson) {
        // Always pairs the order_data object with a null error.
        NcJSONObject data = new NcJSONObject();
        data.put("order_data", orderDataJson);
        executeCallbackInternal(callback, data, null);
    }

    private static void executeCallbackInternal(NcCallback callback,
                                                NcJSONObject data, NcJSONObject error) {
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.build(data, error));
        }
    }

    /**
     * Returns true only when the payload parses as JSON and both pid and ppid are non-empty. That
     * matches getDeveloperPayload output for an order that has a parentPaymentId. An empty
     * payload, "{}", a payload with only pid, or text that isn't JSON all give false, and any
     * parsing exception is logged and treated as false.
     */
    public static boolean checkRefund(final String developerPayload) {
        if (TextUtils.isEmpty(developerPayload)) {
            return false;
        }

        boolean isRefund = false;
        try {
            JSONObject developerPayloadObject = new JSONObject(developerPayload);
            if (!TextUtils.isEmpty(developerPayloadObject.optString("pid")) &&
                    !TextUtils.isEmpty(developerPayloadObject.optString("ppid"))) {
                isRefund = true;
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "JSON Exception");
        }
        LogUtils.d(TAG, "check refund : result=[%s], payload=[%s]", isRefund, developerPayload);
        return isRefund;
    }

    /**
     * An empty or null payload gives null. JSON without pid gives the empty string, because
     * optString defaults to "". For example, {"pid":"A1","ppid":"B2"} gives A1.
     */
    public static String getPaymentIdByDeveloperPayload(final String developerPayload) {
        LogUtils.d(TAG, "developer payload : %s", developerPayload);
        String paymentId = null;

        if (TextUtils.isEmpty(developerPayload)) return paymentId;

        try {
            JSONObject developerPayloadObject = new JSONObject(developerPayload);
            paymentId = developerPayloadObject.optString("pid");
        } catch (JSONException e) {
            LogUtils.w(TAG, "getPaymentIdByDeveloperPayload JSON Exception");
            // A payload that isn't JSON is returned as it is
            paymentId = developerPayload;
        }

        return paymentId;
    }

    static void sendPaymentLog(final String customName,
                               final String paymentId,
                               final String goodsKey,
                               final IabResult result,
                               final int responseCode) {
        // The message is the result's text plus the code suffix when responseCode is non-zero, and
        // a null result reports failure. For example, a null result with code 7 logs false with
        // the message " : NP errorCode[7]".
        boolean isSuccess = false;
        StringBuilder error = new StringBuilder();
        if (result != null) {
            error.append(result.toString());
            isSuccess = result.isSuccess();
        }
        if (responseCode != 0) {
            error.append(" : NP errorCode[").append(responseCode).append("]");
        }
        LogUtils.d(TAG, "customName=%s, paymentId=%s, goodsKey=%s, result=%s, message=%s", customName, paymentId, goodsKey, isSuccess, error.toString());
        NcLogger.sendSdkCustomPaymentLog(customName, paymentId, goodsKey, isSuccess, error.toString(), null);
    }

    /**
     * Always reports failure and passes the payload on, whereas sendPaymentLog passes null in that
     * position.
     */
    static void sendPaymentExceptionLog(final String customName,
                                        final String paymentId,
                                        final String goodsKey,
                                        final String errorMessage,
                                        final String payload) {
        LogUtils.d(TAG, "customName=%s, paymentId=%s, goodsKey=%s, message=%s, purchase=%s", customName, paymentId, goodsKey, errorMessage, payload);
        NcLogger.sendSdkCustomPaymentLog(customName, paymentId, goodsKey, false, errorMessage, payload);
    }

    /**
     * While the flag is set, returns true after sending the callback, if any, a TOO_BUSY error
     * whose message is the running method followed by " is too busy.", such as "purchase is too
     * busy.". Otherwise returns false without touching the callback.
     */
    static boolean checkPaymentRunning(final NcError.Domain errorDomain,
                                       final NcCallback callback) {
        if (BillingStatus.getInstance().isRunning()) {
            LogUtils.w(TAG, "checkPaymentRunning Warning : NcPayment is running.");
            if (callback != null) {
                callback.onCompleted(
                        NcResultBuilder.buildError(
                                errorDomain,
                                NcError.Error.TOO_BUSY,
                                BillingStatus.getInstance().getRunningMethod().concat(" is too busy.")
                        )
                );
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the flag unconditionally, so a second start overwrites the recorded domain instead of
     * being rejected; rejection happens only in checkPaymentRunning.
     */
    static void paymentRunningStart(String domain) {
        LogUtils.d(TAG, "paymentRunningStart isRunning=%b, domain=%s", BillingStatus.getInstance().isRunning(), domain);
        BillingStatus.getInstance().setRunning(true, domain);
    }

    static void paymentRunningStop() {
        LogUtils.d(TAG, "paymentRunningStop isRunning=%b", BillingStatus.getInstance().isRunning());
        // Clears only when the flag is set, so repeated stop calls do nothing further.
        if (BillingStatus.getInstance().isRunning()) {
            BillingStatus.getInstance().setRunning(false);
        }
    }
}
