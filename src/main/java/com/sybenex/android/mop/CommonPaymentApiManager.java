/*
 * Single shared manager for payment server calls. Each method builds a request carrying the stored
 * session, either wrapped in an NcAccessToken or as a raw string, then executes it and passes a
 * success straight to the caller. Errors from an executed request first go through the inherited
 * checkSessionError, and the caller is told only in its completion callback. The listener-based
 * methods hand back the raw HttpResponse. The NcCallback-based methods wrap the data or the error
 * in a result built under the domain passed in.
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonPaymentApiManager extends BaseManager {
    private static final String TAG = "CommonPaymentApiManager";


    /**
     * volatile makes double-checked locking in get() publish a fully constructed instance to other
     * threads.
     */
    private static volatile CommonPaymentApiManager mInstance;

    private CommonPaymentApiManager() {
    }

    static CommonPaymentApiManager get() {
        if (mInstance == null) {
            synchronized (CommonPaymentApiManager.class) {
                if (mInstance == null) {
                    mInstance = new CommonPaymentApiManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null when no session is stored, so requests are then built without a token.
     */
    NcAccessToken makeNcAccessToken() {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            return null;
        } else {
            return new NcAccessToken(NcAccessToken.Type.SESSION, session);
        }
    }

    /**
     * POST to a fixed path, with no retry configured, unlike requestPayComplete.
     */
    void requestPayTry(NcJSONObject params, final BaseHttpRequest.Listener listener) {
        // method 1: POST
        final NcHttpRequest request = new NcHttpRequest(1, "/mpay/v1.0/payment", params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(final HttpResponse response) {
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
        request.execute();
    }

    /**
     * POST to a path the caller supplies, with retry set to 2. When the forced-error switch is on,
     * the listener gets a synthetic UNAVAILABLE_SERVER error directly, without checkSessionError,
     * and no request is sent. If checking the switch throws, that is logged and the real request
     * goes ahead.
     */
    void requestPayComplete(NcJSONObject params, final BaseHttpRequest.Listener listener, String path) {
        final NcHttpRequest request = new NcHttpRequest(1, path, params, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(final HttpResponse response) {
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
        request.setRetry(2);

        try {
            if (NcMobileSdk.isForceErrorPayComplete()) {
                if (listener != null) {
                    NcJSONObject errorJsonObj = NcError.buildErrorJsonObject(NcError.Error.UNAVAILABLE_SERVER, "Force error PayComplete.");
                    listener.onError(new HttpResponse(request, null, errorJsonObj));
                }
                return;
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "ForceErrorPayComplete error.");
        }

        request.execute();
    }

    /**
     * Builds a GET query from every non-empty key, encoding each value with Uri.encode. For
     * example, {"a":1,"b":"x y"} becomes /mpay/v1.0/payment/try?a=1&b=x%20y, and with no keys the
     * path ends in "?".
     */
    void getPaymentInfo(NcJSONObject queryParams, final BaseHttpRequest.Listener listener) {
        StringBuilder uri = new StringBuilder();
        uri.append("/mpay/v1.0/payment");
        uri.append("/try");
        uri.append("?");
        Iterator<String> iterator = queryParams.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!TextUtils.isEmpty(key)) {
                uri.append(key);
                uri.append("=");
                uri.append(Uri.encode(String.valueOf(queryParams.opt(key))));

                if (iterator.hasNext()) {
                    uri.append("&");
                }
            }
        }

        // method 0: GET
        final NcHttpRequest request = new NcHttpRequest(0, uri.toString(), null, makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(final HttpResponse response) {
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
        request.execute();
    }

    /**
     * The fixed params are app, pg and game account ids plus the goods keys as a JSON array.
     * queryParams entries are added afterwards, so a key with the same name overwrites a fixed
     * one. Unlike getMyWareHouseItems, the session is passed on even when it is empty.
     */
    void getItemQuotas(List<String> pgKeys, Map<String, Object> queryParams, final NcCallback callback, final NcError.Domain domain) {
        NcJSONObject params = new NcJSONObject();
        params.put("app_id", NcMobileSdk.getAppId());
        params.put("pg_id", NcEnvironment.get().getPgId());
        params.put("game_account_id", NcPreference.getGameAccountId());
        params.put("pg_goods_keys", new JSONArray(pgKeys));

        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                params.put(key, queryParams.get(key));
            }
        }

        String session = NcPreference.getSession();
        BaseHttpRequest request = PaymentRequest.getItemQuota(params, session, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(final HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(domain, response));
                        }
                    }
                });
            }
        });
        request.execute();
    }

    void getMyWareHouseItems(JSONObject condition, int pageNo, int pageSize, final NcCallback callback, final NcError.Domain domain) {
        String session = NcPreference.getSession();
        // Without a session, no request is made and the call logs out internally under the
        // domain that was passed.
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(domain, callback);
            return;
        }

        BaseHttpRequest request = PaymentRequest.getMyWareHouseItems(condition, pageNo, pageSize, session, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(final HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(domain, response));
                        }
                    }
                });
            }
        });
        request.execute();
    }
}
