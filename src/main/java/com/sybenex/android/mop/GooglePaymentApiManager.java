/*
 * Singleton that sends payment requests to the server: completing unfinished orders, completing
 * promo codes, and reading the rebilling list and count. Each method builds an NcHttpRequest from
 * a method code, a path, an optional body, and an access token made from the stored session. A
 * response is forwarded to the caller's listener as it is. An error first goes through
 * checkSessionError, and is forwarded to the listener only from that check's callback. The
 * listener may be null, in which case results are dropped.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Iterator;

class GooglePaymentApiManager extends BaseManager {

    private static volatile GooglePaymentApiManager mInstance;

    private static final String TAG = GooglePaymentApiManager.class.getSimpleName();

    private GooglePaymentApiManager() {

    }

    /**
     * Creates the instance lazily with double-checked locking on the class and a volatile field.
     */
    static GooglePaymentApiManager get() {
        if (mInstance == null) {
            synchronized (GooglePaymentApiManager.class) {
                if (mInstance == null) {
                    mInstance = new GooglePaymentApiManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null when no session is stored, so requests are then built with a null token.
     */
    NcAccessToken makeNcAccessToken() {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            return null;
        }
        return new NcAccessToken(NcAccessToken.Type.SESSION, session);
    }

    /**
     *  Request the start of the order finishing process.
     *
     * @param requestBody request body. @see api.
     * @param listener listener to receive result callback
     */
    void requestPayCompleteUnfinishedOrders(NcJSONObject requestBody,
                                            final BaseHttpRequest.Listener listener) {
        // method 1: POST
        NcHttpRequest request = new NcHttpRequest(1,
                "/mpay/v1.0/payment/complete/google",
                requestBody,
                makeNcAccessToken(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (null != listener)
                            listener.onResponse(response);
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new BaseManager.CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (null != listener)
                                    listener.onError(response);
                            }
                        });
                    }
                });

        // Only this request sets a retry count; the other requests here keep whatever
        // NcHttpRequest uses by default.
        request.setRetry(2);

        try {
            // When the forced-error flag is set, the request is never executed. The listener
            // receives an UNAVAILABLE_SERVER error response directly, without going through
            // checkSessionError.
            if (NcMobileSdk.isForceErrorPayComplete()) {
                if (null != listener) {
                    NcJSONObject errorObject = NcError.buildErrorJsonObject(NcError.Error.UNAVAILABLE_SERVER, "Force error PayComplete.");
                    listener.onError(new HttpResponse(request, null, errorObject));
                }
                return;
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "ForceErrorPayComplete error.");
        }

        request.execute();
    }

    /**
     * Posts the promo completion body. There is no retry setting and no forced-error check, unlike
     * requestPayCompleteUnfinishedOrders.
     */
    void requestPayPromoComplete(NcJSONObject requestBody,
                                 final BaseHttpRequest.Listener listener) {
        NcHttpRequest request = new NcHttpRequest(1,
                "/mpay/v1.0/google/promocode/complete",
                requestBody,
                makeNcAccessToken(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (null != listener)
                            listener.onResponse(response);
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new BaseManager.CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (null != listener)
                                    listener.onError(response);
                            }
                        });
                    }
                });

        request.execute();
    }

    /**
     *  Request the list of rebilling processes.
     *
     * @param requestParam request parameters. @see api.
     * @param listener listener to receive result callback
     */
    void getRebillingList(NcJSONObject requestParam, final BaseHttpRequest.Listener listener) {

        // The query string comes from requestParam's keys, with values appended through opt and
        // not URL-encoded. For example, {"page":1,"size":20} gives
        // /mpay/v1.0/payments/rebilling?page=1&size=20, in the iterator's key order.
        StringBuilder builder = new StringBuilder("/mpay/v1.0/payments/rebilling");
        builder.append("?");

        Iterator<String> i = requestParam.keys();
        String k;
        while (i.hasNext()) {
            k = i.next();
            // Empty keys are skipped. An empty requestParam leaves the path ending in "?".
            if (!TextUtils.isEmpty(k)) {
                builder.append(k).append("=").append(requestParam.opt(k));
                if (i.hasNext()) {
                    builder.append("&");
                }
            }
        }

        // method 0: GET
        NcHttpRequest request = new NcHttpRequest(0,
                builder.toString(),
                (NcJSONObject)null,
                makeNcAccessToken(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (null != listener)
                            listener.onResponse(response);
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new BaseManager.CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (null != listener)
                                    listener.onError(response);
                            }
                        });
                    }
                });

        // Sent as a GET with a null body, so every parameter travels in the path built above.
        request.execute();
    }

    /**
     *  Request the number of rebilling processes that exist.
     *
     * @param listener listener to receive result callback
     */
    void getRebillingCount(final BaseHttpRequest.Listener listener) {
        // Uses a fixed GET path with no parameters and a null body, and handles errors through the
        // same session check as the other requests.
        NcHttpRequest request = new NcHttpRequest(0,
                "/mpay/v1.0/payments/rebilling/count",
                (NcJSONObject)null,
                makeNcAccessToken(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (null != listener)
                            listener.onResponse(response);
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new BaseManager.CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (null != listener)
                                    listener.onError(response);
                            }
                        });
                    }
                });

        request.execute();
    }
}
