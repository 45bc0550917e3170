/*
 * Exposes the Google Play payment operations as static entry points that all follow one pattern:
 * check the arguments with a new Validate, hand the call to GooglePaymentManager (or
 * CommonPaymentApiManager for warehouse items), then turn whatever comes back into a fresh
 * NcResult for the caller's NcCallback. Errors are reshaped by setCallbackBuildError into a result
 * carrying the calling method's own NcError.Domain code plus the error number and message read
 * from the store's JSON error. restore and purchase also share a running flag kept by
 * PaymentUtils, so only one of them is in flight at a time; the flag is set before the store call
 * and cleared first thing in its completion. In every GooglePaymentManager completion a null
 * callback is tolerated: the store call still runs and its result is simply dropped.
 */
package com.sybenex.android.mop;

import android.content.Context;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static com.sybenex.android.mop.NcError.Domain.GET_ABNORMAL_REFUND_POLICY_INFO_V2;
import static com.sybenex.android.mop.NcError.Domain.GET_ITEMS_V2;
import static com.sybenex.android.mop.NcError.Domain.GET_ITEM_QUOTAS_V2;
import static com.sybenex.android.mop.NcError.Domain.GET_MY_WAREHOUSE_ITEMS_V2;
import static com.sybenex.android.mop.NcError.Domain.PURCHASE_V2;
import static com.sybenex.android.mop.NcError.Domain.RESTORE_V2;
import static com.sybenex.android.mop.NcError.Domain.SHOW_ABNORMAL_REFUND_ALERT_V2;
import static com.sybenex.android.mop.NcError.Domain.SHOW_ABNORMAL_REFUND_RESTRICTION_V2;
import static com.sybenex.android.mop.NcError.Domain.SHOW_ABNORMAL_REFUND_V2;

/**
 * 인앱결제 API 최신 처리 (v2)
 */
public class NcPaymentV2 {

    /**
     * Shared log tag, also handed to every Validate created below.
     */
    private static final String TAG = "NcPaymentV2";

    /**
     * Private constructor keeps the class non-instantiable; every entry point is static.
     */
    private NcPaymentV2() {
    }

    /**
     * Google Play Store에 구매가능한 상품리스트를 요청하는 API
     * <p>
     * 서버 또는 스토어 오류 발생시 NcCallback 에 NcError Code 값이 래핑되어 전달됩니다.
     *
     * @param goodsKeys 요청할 아이템 상품키 목록
     * @param callback  비동기 요청결과 콜백
     */
    public static void getItems(final List<String> goodsKeys, final NcCallback callback) {

        // A fresh Validate per call, so validators added for one request never carry into the
        // next.
        final Validate validate = new Validate(TAG, "getItems");
        // goodsKeys must pass the not-empty check before the store is queried; the same list
        // object is then passed on unchanged.
        validate.addValidator(new NotEmptyValidator("goodsKeys", goodsKeys));

        // isValid receives the callback and domain together with a format string and its
        // arguments; when it returns false the method stops here and GooglePaymentManager is never
        // called.
        if (!validate.isValid(callback, GET_ITEMS_V2, "goodsKeys=%s", goodsKeys)) {
            return;
        }

        // The anonymous callback runs when the store query finishes and rewraps the manager's data
        // instead of passing the manager's result object through, so the caller always gets a
        // result built by NcResultBuilder.
        GooglePaymentManager.get().getItems(goodsKeys, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                // hasError picks exactly one branch, so the caller receives either one error
                // result from setCallbackBuildError or one success result, never both.
                if (result.hasError()) {
                    LogUtils.e(TAG, "getItems - Error : %s", result.getError());
                    if (callback != null) {
                        setCallbackBuildError(GET_ITEMS_V2, result, callback);
                    }
                } else {
                    LogUtils.d(TAG, "getItems - Success. result : %s", result.getData());

                    if (callback != null) {
                        // Only the wrapper is rebuilt; getData is handed on as it is, so the
                        // payload format is whatever GooglePaymentManager produced.
                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                    }
                }
            }
        });
    }

    /**
     * Google Play Store에서 회원의 구매이력을 조회 API
     * <p>
     * 서버 또는 스토어 오류 발생시 NcCallback 에 NcError Code 값이 래핑되어 전달됩니다.
     *
     * @param callback 비동기 요청결과 콜백
     */
    public static void restore(NcCallback callback) {

        // restore takes no arguments, so no validators are added, but isValid is still called with
        // RESTORE_V2 and can still stop the call.
        final Validate validate = new Validate(TAG, "restore");

        if (!validate.isValid(callback, RESTORE_V2)) {
            return;
        }

        // checkPaymentRunning returns true while a restore or purchase holds the running flag; it
        // is given the callback and domain, and this method then returns without starting a second
        // store operation.
        if (PaymentUtils.checkPaymentRunning(RESTORE_V2, callback)) {
            return;
        }

        // The flag is set, labelled with the domain name, before the asynchronous call, so a
        // second request made before the completion arrives is caught by the check above.
        PaymentUtils.paymentRunningStart(RESTORE_V2.toString());

        GooglePaymentManager.get().restore(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                // Cleared before any branching or delivery, so the flag is released on both error
                // and success, and code inside the caller's callback can start another purchase or
                // restore right away.
                PaymentUtils.paymentRunningStop();

                if (result.hasError()) {
                    LogUtils.e(TAG, "restore - Error : %s", result.getError());
                    if (callback != null) {
                        setCallbackBuildError(RESTORE_V2, result, callback);
                    }
                } else {
                    LogUtils.d(TAG, "restore - Success. result : %s", result.getData());

                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                    }
                }
            }
        });
    }

    /**
     * Google Play Store 에 구매를 요청하는 API
     * <p>
     * 콜백에서 결과의 에러코드 확인이 반드시 필요
     *
     * @param context   현재 결제에 관련된 컨텍스트
     * @param goodsKey  결제하려는 아이템 상품키
     * @param goodsType 결제하려는 아이템 상품종류
     * @param extraData 결제 요청에 필요한 추가 데이터
     * @param callback  비동기 요청결과 콜백
     */
    public static void purchase(Context context, String goodsKey, int goodsType, Map<String, Object> extraData, final NcCallback callback) {

        Validate validate = new Validate(TAG, "purchase");
        validate.addValidator(new NotNullValidator("context", context));
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        // goodsType is bounded by 1 and 4; for example 0 or 5 fails validation.
        validate.addValidator(new RangeValidator("goodsType", goodsType).setMin(1).setMax(4));

        // extraData appears only in the logged arguments here; it is not validated and is passed
        // to purchaseProcess as given.
        if (!validate.isValid(callback, PURCHASE_V2, "goodsKey=%s, goodsType=%d, extraData=%s", goodsKey, goodsType, extraData)) {
            return;
        }

        // Validation runs before this check, so a bad argument is reported without consulting or
        // setting the running flag.
        if (PaymentUtils.checkPaymentRunning(PURCHASE_V2, callback)) {
            return;
        }

        PaymentUtils.paymentRunningStart(PURCHASE_V2.toString());

        GooglePaymentManager.get().purchaseProcess(context, goodsKey, goodsType, extraData, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                PaymentUtils.paymentRunningStop();

                if (result.hasError()) {
                    LogUtils.e(TAG, "purchaseProcess - Error : %s", result.getError());

                    if (callback != null) {
                        setCallbackBuildError(PURCHASE_V2, result, callback);
                    }
                } else {
                    LogUtils.d(TAG, "purchaseProcess - Success. result : %s", result.getData());

                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                    }
                }
            }
        });
    }

    /**
     * Google Play Store에 비정상미지급처리 환불 요청 인터페이스
     *
     * @param callback 비동기 요청결과 콜백
     */
    public static void showAbnormalRefund(Context context, NcCallback callback) {

        // The three refund screens only require a non-null context and never use the running flag,
        // so they can be called while a purchase or restore is in progress.
        final Validate validate = new Validate(TAG, "showAbnormalRefund");
        validate.addValidator(new NotNullValidator("context", context));

        if (!validate.isValid(callback, SHOW_ABNORMAL_REFUND_V2, "currentStoreType=%s")) {
            return;
        }

        GooglePaymentManager.get().showAbnormalRefund(context, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                if (result.hasError()) {

                    LogUtils.e(TAG, "showAbnormalRefund - Error : %s", result.getError());
                    if (callback != null) {
                        setCallbackBuildError(SHOW_ABNORMAL_REFUND_V2, result, callback);
                    }
                } else {
                    LogUtils.d(TAG, "showAbnormalRefund - Success. result : %s", result.getData());

                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                    }
                }
            }
        });
    }

    /**
     * Google Play Store에 비정상미지급처리 환불 요청 알림 인터페이스
     * <p>
     * 콜백에서 결과의 에러코드 확인이 반드시 필요
     *
     * @param callback 비동기 요청결과 콜백
     */
    public static void showAbnormalRefundAlert(Context context, NcCallback callback) {

        // Same flow as showAbnormalRefund, but failures are reported under
        // SHOW_ABNORMAL_REFUND_ALERT_V2, so callers can tell which screen failed from the domain
        // code.
        final Validate validate = new Validate(TAG, "showAbnormalRefundAlert");
        validate.addValidator(new NotNullValidator("context", context));

        if (!validate.isValid(callback, SHOW_ABNORMAL_REFUND_ALERT_V2)) {
            return;
        }

        GooglePaymentManager.get().showAbnormalRefundAlert(context, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                if (result.hasError()) {
                    LogUtils.e(TAG, "showAbnormalRefundAlert - Error : %s", result.getError());
                    if (callback != null) {
                        setCallbackBuildError(SHOW_ABNORMAL_REFUND_ALERT_V2, result, callback);
                    }
                }
                else {
                    LogUtils.d(TAG, "showAbnormalRefundAlert - Success. result : %s", result.getData());

                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                    }
                }
            }
        });
    }

    /**
     * Google Play Store에 비정상미지급처리 환불 제한 인터페이스
     * <p>
     * 콜백에서 결과의 에러코드 확인이 반드시 필요
     *
     * @param callback 비동기 요청결과 콜백
     */
    public static void showAbnormalRefundRestriction(Context context, NcCallback callback) {

        final Validate validate = new Validate(TAG, "showAbnormalRefundRestriction");
        validate.addValidator(new NotNullValidator("context", context));

        if (!validate.isValid(callback, SHOW_ABNORMAL_REFUND_RESTRICTION_V2)) {
            return;
        }

        // Failures here carry the SHOW_ABNORMAL_REFUND_RESTRICTION_V2 domain, keeping this
        // screen's errors apart from the refund and alert screens.
        GooglePaymentManager.get().showAbnormalRefundRestriction(context, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                if (result.hasError()) {
                    LogUtils.e(TAG, "showAbnormalRefundRestriction - Error : %s", result.getError());
                    if (callback != null) {
                        setCallbackBuildError(SHOW_ABNORMAL_REFUND_RESTRICTION_V2, result, callback);
                    }
                } else {
                    LogUtils.d(TAG, "showAbnormalRefundRestriction - Success. result : %s", result.getData());

                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                    }
                }
            }
        });
    }

    /**
     * 비정상미지급처리 환불 정책 정보 조회
     * <p>
     * 콜백에서 결과의 에러코드 확인이 반드시 필요
     *
     * @param callback 비동기 요청결과 콜백
     */
    public static void getAbnormalRefundPolicyInfo(NcCallback callback) {

        // Like restore there is nothing to validate, but unlike restore this query skips the
        // running flag.
        final Validate validate = new Validate(TAG, "getAbnormalRefundPolicyInfo");

        if (!validate.isValid(callback, GET_ABNORMAL_REFUND_POLICY_INFO_V2)) {
            return;
        }

        GooglePaymentManager.get().getAbnormalRefundPolicyInfo(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                if (result.hasError()) {
                    LogUtils.e(TAG, "getAbnormalRefundPolicyInfo - Error : %s", result.getError());
                    if (callback != null) {
                        setCallbackBuildError(GET_ABNORMAL_REFUND_POLICY_INFO_V2, result, callback);
                    }
                } else {
                    LogUtils.d(TAG, "getAbnormalRefundPolicyInfo - Success. result : %s", result.getData());

                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                    }
                }
            }
        });
    }

    /**
     * 상품키 리스트를 파라미터로 넘겨서 상품의 쿼터 정보를 가져오는 API
     */
    public static void getItemQuotas(final List<String> goodsKeys, Map<String, Object> extraData, final NcCallback callback) {

        final Validate validate = new Validate(TAG, "getItemQuotas");
        // Only goodsKeys is checked; extraData is not checked here and is forwarded as given to
        // getItemQuotas.
        validate.addValidator(new NotEmptyValidator("goodsKeys", goodsKeys));

        if (!validate.isValid(callback, GET_ITEM_QUOTAS_V2, "goodsKeys=%s, extraData=%s", goodsKeys, extraData)) {
            return;
        }

        GooglePaymentManager.get().getItemQuotas(goodsKeys, extraData, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                if (result.hasError()) {
                    LogUtils.e(TAG, "getItemQuotas - Error : %s", result.getError());
                    if (callback != null) {
                        setCallbackBuildError(GET_ITEM_QUOTAS_V2, result, callback);
                    }
                } else {
                    LogUtils.d(TAG, "getItemQuotas - Success. result : %s", result.getData());

                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                    }
                }
            }
        });
    }

    /**
     * 보관함 아이템 목록을 페이지 단위로 조회하는 API
     */
    public static void getMyWareHouseItems(JSONObject body, int pageIndex, int pageSize, NcCallback callback) {

        Validate validate = new Validate(TAG, "getMyWareHouseItems");
        // Both paging values must be at least 1, so pageIndex 0 or pageSize 0 is rejected before
        // any request; body is not validated.
        validate.addValidator(new RangeValidator("pageIndex", pageIndex).setMin(1));
        validate.addValidator(new RangeValidator("pageSize", pageSize).setMin(1));

        if (!validate.isValid(callback, GET_MY_WAREHOUSE_ITEMS_V2, "params=%s, pageIndex=%d, pageSize=%d", body, pageIndex, pageSize)) {
            return;
        }

        // Unlike the other methods, the caller's callback and the domain go straight to
        // CommonPaymentApiManager, so this class neither logs the outcome nor reshapes its errors
        // through setCallbackBuildError.
        CommonPaymentApiManager.get().getMyWareHouseItems(body, pageIndex, pageSize, callback, GET_MY_WAREHOUSE_ITEMS_V2);
    }

    /**
     * getError is generic and the explicit JSONObject type argument is an unchecked cast that the
     * annotation silences; a result whose error is not a JSONObject fails here with a
     * ClassCastException, so only store results carrying a JSON error may be passed in.
     */
    @SuppressWarnings("unchecked")
    private static void setCallbackBuildError(NcError.Domain domain, NcResult result, NcCallback callback) {

        // optInt returns 0 when "error" is missing or not numeric, so a store error without a code
        // still yields a result, with error number 0.
        int errorNum = result.<JSONObject>getError().optInt("error");
        // optString likewise does not throw on a missing key; a missing message becomes the
        // library's default string.
        String errorMessage = result.<JSONObject>getError().optString("message");

        // The domain code names the API that failed, while the number and message come from the
        // store; for example a purchase failure with {"error": 3, "message": "x"} becomes
        // buildError with PURCHASE_V2's domain code, 3 and "x".
        NcResult errorResult = NcResultBuilder.buildError(domain.getDomainCode(), errorNum, errorMessage);
        // Every caller invokes this only inside a callback != null check, so callback is never
        // null here.
        callback.onCompleted(errorResult);
    }
}
