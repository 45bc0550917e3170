/*
 * Lazily created singleton that turns billing and coupon calls into NcHttpRequest tasks on server
 * paths, each carrying a session token read from NcPreference at call time. Every request method
 * wraps the caller's listener or callback: successes are forwarded directly, while errors first
 * pass through checkSessionError and are forwarded only when its CheckSessionCallback completes.
 * The pay-complete requests set a retry count of 2. requestPayComplete can also short-circuit with
 * a synthetic UNAVAILABLE_SERVER error when the SDK's force-error switch is on. Coupon methods
 * check the session up front and log out through the callback instead of sending a request.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

class BillingApiManager extends BaseManager {
    /**
     * Declared volatile so that the double-checked locking in get() publishes a fully constructed
     * instance to other threads.
     */
    private static volatile BillingApiManager mInstance;
    private static final String TAG = BillingApiManager.class.getSimpleName();

    private BillingApiManager() {}

    /**
     * The unsynchronized first check skips the lock once the instance exists. The second check
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    static BillingApiManager get() {
        if (mInstance == null) {
            synchronized (BillingApiManager.class) {
                if (mInstance == null) {
                    mInstance = new BillingApiManager();
                }
            }
        }
        return mInstance;
    }

    NcAccessToken makeNcAccessToken() {
        String session = NcPreference.getSession();
        // An empty or missing session yields a null token rather than one with an empty value, and
        // callers pass that null straight into the request.
        return TextUtils.isEmpty(session) ? null
                : new NcAccessToken(NcAccessToken.Type.SESSION, session);
    }

    void requestPayTry(final NcJSONObject params, final BaseHttpRequest.Listener listener) {
        NcHttpRequest requestTask = new NcHttpRequest(1, "/mpay/v1.0/payment", params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    // 성공한 경우
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // Errors are held until checkSessionError calls back. The listener then gets the
                // response passed to onCompleted, not the outer one.
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                });
            }
        });
        requestTask.execute();
    }

    void requestPayComplete(final NcJSONObject params, final BaseHttpRequest.Listener listener) {
        final NcHttpRequest requestTask = new NcHttpRequest(1, "/mpay/v1.0/payment/complete", params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    // 성공한 경우
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                });
            }
        });
        // The retry count applies only to a real send. The forced-error path below returns before
        // execute, so it is never retried.
        requestTask.setRetry(2);
        // Simulated failure when the forced-error mode is enabled
        try {
            // When the switch is on, the listener gets onError at once on the calling thread, with
            // an HttpResponse built around the unsent task, and no request goes out. Any exception
            // thrown in this block, including one from listener.onError, is logged and falls
            // through to execute.
            if (NcMobileSdk.isForceErrorPayComplete()) {
                if (listener != null) {
                    NcJSONObject errorJson = NcError.buildErrorJsonObject(NcError.Error.UNAVAILABLE_SERVER, "Force error PayComplete.");
                    HttpResponse errorResponse = new HttpResponse(requestTask, null, errorJson);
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
     * Uses the same endpoint and retry count as requestPayComplete but has no forced-error check,
     * so it always sends.
     */
    void requestRetryPayComplete(final NcJSONObject params, final BaseHttpRequest.Listener listener) {
        final NcHttpRequest requestTask = new NcHttpRequest(1, "/mpay/v1.0/payment/complete", params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    // 성공한 경우
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                });
            }
        });
        requestTask.setRetry(2);
        requestTask.execute();
    }

    void requestPayFail(final String paymentId, final NcJSONObject params, final BaseHttpRequest.Listener listener) {
        // The payment id fills the path segment as given. For example, abc gives
        // /mpay/v1.0/payment/abc/fail, and a null id becomes the text null.
        final String payFailUrl = String.format("/mpay/v1.0/payment/%s/fail", paymentId);
        NcHttpRequest requestTask = new NcHttpRequest(1, payFailUrl, params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    // 성공한 경우
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                });
            }
        });
        requestTask.execute();
    }

    /**
     * Sends promo-code completion to its own endpoint, with no retry count set.
     */
    void requestPayPromoComplete(final NcJSONObject params, final BaseHttpRequest.Listener listener) {
        NcHttpRequest requestTask = new NcHttpRequest(1, "/mpay/v1.0/google/promocode/complete", params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    // 성공한 경우
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                });
            }
        });
        requestTask.execute();
    }

    void consumeCoupon(final String couponKey, final Short gameServerId, final String charKey
            , final String charName, final NcCallback callback) {
        String session = NcPreference.getSession();
        // An empty session logs out through the callback with the CONSUME_COUPON domain and sends
        // no request.
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.CONSUME_COUPON, callback);
        } else {
            NcJSONObject params = new NcJSONObject();
            // Optional fields are added only when present: a null server id, or an empty char key
            // or char name, leaves that key out of the body.
            if(gameServerId != null)
                params.put("game_server_id", gameServerId);
            if(!TextUtils.isEmpty(charKey))
                params.put("char_key", charKey);
            if(!TextUtils.isEmpty(charName))
                params.put("char_name", charName);

            // The coupon key goes through Utils.UrlEncode before it is placed in the path segment.
            String url = String.format("/mobile_coupon/v1.0/coupon/%s/redeem", Utils.UrlEncode(couponKey));
            NcHttpRequest requestTask = new NcHttpRequest(1
                    , url, params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject data = response.getData();
                    if (callback != null) {
                        // On success the raw response data is wrapped by buildSuccess and handed
                        // on with no parsing here.
                        callback.onCompleted(NcResultBuilder.buildSuccess(data));
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.CONSUME_COUPON, response));
                            }
                        }
                    });
                }
            });
            requestTask.execute();
        }
    }
    void getConsumedCoupons(int pageIndex, int pageSize, final NcCallback callback) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            // An empty session is reported under the CONSUME_COUPON domain, while request errors
            // below use GET_CONSUMED_COUPONS.
            logoutInternalWithCallback(NcError.Domain.CONSUME_COUPON, callback);
        } else {
            // Paging values go into the query string. For example, pageIndex 2 and pageSize 20
            // give ?page_index=2&page_size=20. The request passes null params, so it has no body.
            String uri = String.format("/mobile_coupon/v1.0/user_coupons?page_index=%s&page_size=%s", pageIndex, pageSize);
            NcHttpRequest requestTask = new NcHttpRequest(0
                    , uri, null, makeNcAccessToken(), new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject data = response.getData();
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(data));
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_CONSUMED_COUPONS, response));
                            }
                        }
                    });
                }
            });
            requestTask.execute();
        }
    }

    /**
     * Unlike the coupon methods, no session check happens first, so an empty session simply sends
     * a null token.
     */
    void getQuota(NcJSONObject params, final BaseHttpRequest.Listener listener) {
        NcHttpRequest requestTask = new NcHttpRequest(1, "/mpay/v1.0/payments/quota", params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                });
            }
        });
        requestTask.execute();
    }
}
