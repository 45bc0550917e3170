/*
 * Sends the SDK's payment HTTP calls through one shared instance. The calls start a payment, look
 * up payment info, complete a payment or promo code, list and count rebilling entries, and fetch
 * warehouse items. Each call builds an NcHttpRequest with an access token made from the stored
 * session, then executes it. Successes go straight to the caller's listener. Errors first pass
 * through checkSessionError, and the caller receives the response that its callback hands back.
 * The two completion calls can be cut short by a forced-error switch that reports a
 * server-unavailable error without sending anything.
 */
package com.sybenex.android.mop;

import android.net.Uri;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.requests.PaymentRequest;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Iterator;

import org.json.JSONObject;

class PaymentApiManager extends BaseManager {

    /**
     * Volatile so that a thread seeing a non-null reference also sees a fully constructed instance
     * under the double-checked locking in get().
     */
    private static volatile PaymentApiManager mInstance;

    private static final String TAG = PaymentApiManager.class.getSimpleName();

    /**
     * Private so that get() is the only way to obtain an instance.
     */
    private PaymentApiManager() {
    }

    /**
     * Checks once without the lock as a fast path and again inside it, so two threads racing on
     * the first call still create only one instance.
     */
    static PaymentApiManager get() {
        if (mInstance == null) {
            synchronized (PaymentApiManager.class) {
                if (mInstance == null) {
                    mInstance = new PaymentApiManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Yields null when the stored session is null or empty, so the request is then built without a
     * token. Otherwise it wraps the session as a SESSION-type token. The session is read on every
     * call, so a session saved later is used by the next request.
     */
    NcAccessToken makeNcAccessToken() {
        String session = NcPreference.getSession();
        return TextUtils.isEmpty(session) ? null
                : new NcAccessToken(NcAccessToken.Type.SESSION, session);
    }

    /**
     * Posts the caller's JSON body to the payment endpoint. The listener may be null, in which
     * case both outcomes are dropped after any session check.
     */
    void requestPayTry(NcJSONObject in, final BaseHttpRequest.Listener listener) {
        NcHttpRequest requestTask = new NcHttpRequest(1, "/mpay/v1.0/payment", in,
                makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse result) {
                if (listener != null) {
                    listener.onResponse(result);
                }
            }

            @Override
            public void onError(final HttpResponse error) {
                // The caller learns of the error only after checkSessionError calls back, and
                // receives the response passed to that callback rather than the original one.
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error2) {
                        if (listener != null) {
                            listener.onError(error2);
                        }
                    }
                });
            }
        });
        requestTask.execute();
    }

    /**
     * Sends no body; each non-empty key of param becomes a query parameter with its value
     * URI-encoded. For example, {a:1, b:"x y"} gives /mpay/v1.0/payment/try?a=1&b=x%20y, in the
     * order the JSON key iterator returns the keys.
     */
    void getPaymentInfo(NcJSONObject param, final BaseHttpRequest.Listener listener) {
        // The '?' is appended even when param has no keys, so the path then ends in '?'.
        StringBuilder uri = new StringBuilder("/mpay/v1.0/payment/try").append("?");
        Iterator<String> it = param.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Empty keys are skipped, but a '&' is still added after a key whenever any further
            // key follows it.
            if (TextUtils.isEmpty(key) == false) {
                // String.valueOf renders each value as text before encoding, so numbers and
                // booleans are sent in their string form.
                uri.append(key).append("=").append(Uri.encode(String.valueOf(param.opt(key))));
                if (it.hasNext()) {
                    uri.append("&");
                }
            }
        }
        // The token argument is null when no session is stored.
        NcHttpRequest requestTask = new NcHttpRequest(0, uri.toString(), null, makeNcAccessToken(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse result) {
                        if (listener != null) {
                            listener.onResponse(result);
                        }
                    }

                    @Override
                    public void onError(final HttpResponse error) {
                        checkSessionError(error, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse error2) {
                                if (listener != null) {
                                    listener.onError(error2);
                                }
                            }
                        });
                    }
                });
        requestTask.execute();
    }

    /**
     * Posts the completion body on a request configured with a retry count of 2.
     */
    void requestPayComplete(NcJSONObject in, final BaseHttpRequest.Listener listener) {
        NcHttpRequest requestTask = new NcHttpRequest(1, "/mpay/v1.0/payment/complete", in,
                makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse result) {
                if (listener != null) {
                    listener.onResponse(result);
                }
            }

            @Override
            public void onError(final HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error2) {
                        if (listener != null) {
                            listener.onError(error2);
                        }
                    }
                });
            }
        });
        // Set before the forced-error branch, so the synthetic error response refers to the same
        // configured task.
        requestTask.setRetry(2);
        // Any exception thrown while checking or reporting the forced error is only logged, and
        // the real request is then sent.
        try {
            // PayComplete 에러 발생시키기
            if (NcMobileSdk.isForceErrorPayComplete()) {
                // 서버 오류
                if (listener != null) {
                    // Builds a server-unavailable error so the caller runs its normal failure
                    // path; checkSessionError is not involved on this path.
                    NcJSONObject error = NcError.buildErrorJsonObject(
                            NcError.Error.UNAVAILABLE_SERVER, "Force error PayComplete.");
                    HttpResponse errorResponse = new HttpResponse(requestTask, null, error);
                    listener.onError(errorResponse);
                }
                // Returns even when listener is null, so no request is sent while the switch is
                // on.
                return;
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "ForceErrorPayComplete error.");
        }
        requestTask.execute();
    }

    /**
     * Same endpoint, retry count and forced-error switch as requestPayComplete, kept as a separate
     * entry point with identical behavior.
     */
    void requestPayCompleteUnfinishedOrders(NcJSONObject in, final BaseHttpRequest.Listener listener) {
        NcHttpRequest requestTask = new NcHttpRequest(1, "/mpay/v1.0/payment/complete", in,
                makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse result) {
                if (listener != null) {
                    listener.onResponse(result);
                }
            }

            @Override
            public void onError(final HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error2) {
                        if (listener != null) {
                            listener.onError(error2);
                        }
                    }
                });
            }
        });
        requestTask.setRetry(2);
        try {
            // PayComplete 에러 발생시키기
            if (NcMobileSdk.isForceErrorPayComplete()) {
                // 서버 오류
                if (listener != null) {
                    NcJSONObject error = NcError.buildErrorJsonObject(
                            NcError.Error.UNAVAILABLE_SERVER, "Force error PayComplete.");
                    HttpResponse errorResponse = new HttpResponse(requestTask, null, error);
                    listener.onError(errorResponse);
                }
                return;
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "ForceErrorPayComplete error.");
        }
        requestTask.execute();
    }


    /**
     * Posts to the promo-code completion endpoint with no retry setting and no forced-error
     * switch.
     */
    void requestPayPromoComplete(NcJSONObject in, final BaseHttpRequest.Listener listener) {
        NcHttpRequest requestTask = new NcHttpRequest(1, "/mpay/v1.0/google/promocode/complete", in,
                makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse result) {
                if (listener != null) {
                    listener.onResponse(result);
                }
            }

            @Override
            public void onError(final HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error2) {
                        if (listener != null) {
                            listener.onError(error2);
                        }
                    }
                });
            }
        });
        requestTask.execute();
    }

    /**
     * Builds the query the same way as getPaymentInfo, except that values are appended as-is
     * without URI encoding, so callers must pass values that are already URL-safe.
     */
    void getRebillingList(NcJSONObject param, final BaseHttpRequest.Listener listener) {
        StringBuilder uri = new StringBuilder("/mpay/v1.0/payments/rebilling").append("?");
        Iterator<String> it = param.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (TextUtils.isEmpty(key) == false) {
                uri.append(key).append("=").append(param.opt(key));
                if (it.hasNext()) {
                    uri.append("&");
                }
            }
        }
        NcHttpRequest requestTask = new NcHttpRequest(0, uri.toString(), null, makeNcAccessToken(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse result) {
                        if (listener != null) {
                            listener.onResponse(result);
                        }
                    }

                    @Override
                    public void onError(final HttpResponse error) {
                        checkSessionError(error, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse error2) {
                                if (listener != null) {
                                    listener.onError(error2);
                                }
                            }
                        });
                    }
                });
        requestTask.execute();
    }

    /**
     * Sends a request with no parameters to the rebilling count endpoint, with the same success
     * and session-error handling as the other calls.
     */
    void getRebillingCount(final BaseHttpRequest.Listener listener) {
        NcHttpRequest requestTask = new NcHttpRequest(0, "/mpay/v1.0/payments/rebilling/count", null,
                makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse result) {
                if (listener != null) {
                    listener.onResponse(result);
                }
            }

            @Override
            public void onError(final HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error2) {
                        if (listener != null) {
                            listener.onError(error2);
                        }
                    }
                });
            }
        });
        requestTask.execute();
    }

    /**
     * Reports through NcCallback as built results under the GET_MY_WAREHOUSE_ITEMS domain, not
     * through a raw listener. The request itself comes from PaymentRequest, with offset and size
     * passed through.
     */
    void getMyWareHouseItems(JSONObject in, final int offset, final int size,
                             final NcCallback callback) {
        String session = NcPreference.getSession();
        // Without a stored session no request is made; logoutInternalWithCallback receives the
        // domain and the callback instead.
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.GET_MY_WAREHOUSE_ITEMS, callback);
        } else {
            NcHttpRequest request = PaymentRequest
                    .getMyWareHouseItems(in, offset, size, session, new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse result) {
                            if (callback != null) {
                                // Only the response data is passed on, wrapped as a success
                                // result.
                                callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                            }
                        }

                        @Override
                        public void onError(final HttpResponse error) {
                            checkSessionError(error, new CheckSessionCallback() {
                                @Override
                                public void onCompleted(HttpResponse error2) {
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(
                                                NcError.Domain.GET_MY_WAREHOUSE_ITEMS, error2));
                                    }
                                }
                            });
                        }
                    });
            request.execute();
        }
    }

}
