/*
 * Lazily created singleton that talks to the coupon service: it redeems a coupon and pages through
 * already consumed coupons. Each call reads the stored session first. An empty session goes to
 * logoutInternalWithCallback and no request is sent. Otherwise it builds the path from
 * Constants.ApiUri and sends an NcHttpRequest with a session access token. Success passes the
 * response data to the callback. Failure first passes through checkSessionError, and only then is
 * an error with the method's domain reported. A null callback is allowed.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

class CouponManager extends BaseManager {

    private static final String TAG = "CouponManager";

    /**
     * volatile is needed for the double-checked locking in get(), so another thread never sees a
     * partly constructed instance.
     */
    private static volatile CouponManager mInstance;

    private CouponManager() {
        // NO-OP
    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two racing threads from each creating an instance.
     */
    static CouponManager get() {
        if (mInstance == null) {
            synchronized (CouponManager.class) {
                if (mInstance == null) {
                    mInstance = new CouponManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * @return session AccessToken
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
     * Optional fields are left out of the body when unset: null gameServerId, and empty or null
     * charKey or charName. With all three unset, the body is an empty object.
     */
    void consumeCoupon(String couponId, Short gameServerId, String charKey, String charName, final NcCallback callback) {
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.CONSUME_COUPON, callback);
            return;
        }

        NcJSONObject param = new NcJSONObject();
        if (gameServerId != null) {
            param.put("game_server_id", gameServerId);
        }

        if (!TextUtils.isEmpty(charKey)) {
            param.put("char_key", charKey);
        }

        if (!TextUtils.isEmpty(charName)) {
            param.put("char_name", charName);
        }

        // The coupon id is URL-encoded before it goes into the path, so characters such as "/"
        // cannot change the path structure.
        String uri = String.format(Constants.ApiUri.MOBILE_COUPON_CONSUME_COUPON, Utils.UrlEncode(couponId));
        new NcHttpRequest(1, uri, param,
                makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject couponData = response.getData();
                if (callback != null)
                    callback.onCompleted(NcResultBuilder.buildSuccess(couponData));
            }

            @Override
            public void onError(HttpResponse response) {
                // The caller's callback runs only inside checkSessionError's completion, and it
                // receives the response passed back from that check.
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null)
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.CONSUME_COUPON, response));
                    }
                });
            }
        }).execute();
    }

    void getConsumedCoupons(int pageIndex, int pageSize, final NcCallback callback) {
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.GET_CONSUMED_COUPONS, callback);
            return;
        }

        // int arguments against %s format as plain decimal; pageIndex and pageSize are sent as
        // given, without range checks.
        String uri = String.format(Constants.ApiUri.MOBILE_COUPON_GET_CONSUMED_COUPONS, pageIndex, pageSize);
        new NcHttpRequest(0, uri, null,
                makeNcAccessToken(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject couponData = response.getData();
                if (callback != null)
                    callback.onCompleted(NcResultBuilder.buildSuccess(couponData));
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null)
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_CONSUMED_COUPONS, response));
                    }
                });
            }
        }).execute();
    }
}
