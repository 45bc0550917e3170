package com.sybenex.android.mop;

import android.content.Context;
import android.text.TextUtils;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Mobile Platform 의 아이템 판매 및 구매 정보를 관리할 수 있는 Class.
 */
@Deprecated
public class NcPayment {
    private static final String TAG = NcPayment.class.getSimpleName();

    public enum Store {
        Google, Amazon, OneStore
    }

    /**
     * Process-wide and shared by every call; starts as Google. Every method except
     * getMyWareHouseItems proceeds only when this is Google and otherwise answers with
     * NOT_SUPPORTED_STORE.
     */
    private static Store mCurrentStoreType = Store.Google;

    private NcPayment() {
    }

    /**
     * 결제 대행 업체를 정의한다.<br> 정의하지 않는 경우 Google {@link Store} 을 기본값으로 설정한다.<br>
     *
     * @param storeType Google 및 Amazon{@link Store} 을 설정한다.
     */
    @Deprecated
    public static void setStore(Store storeType) {
        LogUtils.d(TAG, "setStore[storeType=%s]", storeType);

        // Not null-checked. Null is not Google, so afterwards every store-gated call answers with
        // NOT_SUPPORTED_STORE.
        mCurrentStoreType = storeType;
    }

    /**
     * Mobile Platform 에 등록한 goods_key 를 이용하여 상품 정보를 요청한다.
     *
     * @param goodsKey goods_key
     * @param callback 요청 결과 Callback
     */

    @Deprecated
    public static void getItem(String goodsKey, final NcCallback callback) {
        // An empty or null key becomes a null list, so the empty check in getItems reports it
        // under GET_ITEMS. Without this, a one-element list holding an empty key would be sent.
        ArrayList<String> goodsKeys = null;
        if (!TextUtils.isEmpty(goodsKey)) {
            goodsKeys = new ArrayList<String>();
            goodsKeys.add(goodsKey);
        }

        getItems(goodsKeys, callback);
    }

    /**
     * Mobile Platform 에 등록한 goods_keys 를 이용하여 상품 정보를 요청한다.
     *
     * @param goodsKeys goods_key 배열
     * @param callback  요청 결과 Callback
     */
    @Deprecated
    public static void getItems(List<String> goodsKeys, NcCallback callback) {
        Validate validate = new Validate(TAG, "getItems");
        validate.addValidator(new NotEmptyValidator("goodsKeys", goodsKeys));
        if (!validate.isValid(callback, NcError.Domain.GET_ITEMS, "goodsKeys=%s, currentStoreType=%s", goodsKeys, mCurrentStoreType)) {
            return;
        }

        if (mCurrentStoreType == Store.Google) {
            GooglePaymentManager.get().getItems(goodsKeys, callback);
        } else {
            executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.GET_ITEMS);
        }
    }

    /**
     * 상품 구매를 요청하기 위한 거래 ID 발행한다.<br>
     *
     * @param goodsKey 결제하고자 하는 Item 의 goods_key.
     * @param callback 요청 결과 Callback
     */
    @Deprecated
    public static void createOrder(String goodsKey, final int goodsType, final NcCallback callback) {
        // Same as the four-argument overload with null extraData.
        createOrder(goodsKey, goodsType, null, callback);
    }

    /**
     * 상품 구매를 요청하기 위한 거래 ID 발행한다.<br>
     *
     * @param goodsKey  결제하고자 하는 Item 의 goods_key.
     * @param extraData 결제 시 확인 사살이 필요한 데이터가 있는 경우 추가 설정할 수 있는 파라미터
     * @param callback  요청 결과 Callback
     */
    @Deprecated
    public static void createOrder(String goodsKey, final int goodsType, Map<String, Object> extraData, final NcCallback callback) {
        Validate validate = new Validate(TAG, "createOrder");
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        // goodsType must lie in the 1 to 4 range. The abnormal-refund order only requires it to be
        // at least 0.
        validate.addValidator(new RangeValidator("goodsType", goodsType).setMin(1).setMax(4));
        if (!validate.isValid(callback, NcError.Domain.CREATE_ORDER, "currentStoreType=%s, goodsKey=%s, goodsType=%d, extraData=%s", mCurrentStoreType, goodsKey, goodsType, extraData)) {
            return;
        }

        if (mCurrentStoreType == Store.Google) {
            // createOrder, purchase, finishOrder and getUnfinishedOrders share one running flag.
            // While one of them is pending, another returns here without starting.
            if (PaymentUtils.checkPaymentRunning(NcError.Domain.CREATE_ORDER, callback)) {
                return;
            }

            // Marked running before the asynchronous call. The flag is cleared first thing in the
            // completion callback, before any branch, so it clears on error, on success and when
            // the caller's callback is null.
            PaymentUtils.paymentRunningStart(NcError.Domain.CREATE_ORDER.toString());

            // parentPaymentId is null here; only createAbnormalRefundOrder passes one.
            GooglePaymentManager.get().createOrder(goodsKey, goodsType, null, extraData, new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    PaymentUtils.paymentRunningStop();

                    if (result.hasError()) {
                        LogUtils.e(TAG, "createOrder - Error : %s", result.getError());

                        if (callback != null) {
                            // Rewraps the inner error under CREATE_ORDER's domain code, keeping
                            // its code and message.
                            setCallbackBuildError(NcError.Domain.CREATE_ORDER, result, callback);
                        }
                    } else {
                        LogUtils.d(TAG, "createOrder - Success. result : %s", result.getData());
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                        }
                    }

                }
            });
        } else {
            executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.CREATE_ORDER);
        }

    }

    /**
     * 결제 가능한 상태인 경우 구매를 요청한다.<br>
     *
     * @param context   Context instance.<br>
     * @param orderData 구매를 요청할 거래 데이터.<br>
     * @param callback  요청 결과 {@link NcCallback}.<br>
     */
    @Deprecated
    public static void purchase(final Context context, JSONObject orderData, final NcCallback callback) {
        // OrderDatum.create converts the JSON. The null check in the other overload then applies
        // to its result.
        purchase(context, OrderDatum.create(orderData), callback);
    }

    /**
     * 결제 가능한 상태인 경우 구매를 요청한다.<br>
     *
     * @param context   Context instance.<br>
     * @param orderData 구매를 요청할 거래 데이터.<br>
     * @param callback  요청 결과 {@link NcCallback}.<br>
     */
    @Deprecated
    public static void purchase(final Context context, OrderDatum orderData, final NcCallback callback) {
        Validate validate = new Validate(TAG, "purchase");
        validate.addValidator(new NotNullValidator("context", context));
        validate.addValidator(new NotNullValidator("orderDatum", orderData));
        if (!validate.isValid(callback, NcError.Domain.PURCHASE_ORDER, "currentStoreType=%s", mCurrentStoreType)) {
            return;
        }

        if (mCurrentStoreType == Store.Google) {

            if (PaymentUtils.checkPaymentRunning(NcError.Domain.PURCHASE_ORDER, callback)) {
                return;
            }

            // Same running-flag pairing as createOrder: started here, cleared at the top of the
            // callback below.
            PaymentUtils.paymentRunningStart(NcError.Domain.PURCHASE_ORDER.toString());

            GooglePaymentManager.get().purchase(context, orderData, new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {

                    PaymentUtils.paymentRunningStop();

                    if (result.hasError()) {
                        LogUtils.e(TAG, "purchase - Error : %s", result.getError());

                        if (callback != null) {
                            setCallbackBuildError(NcError.Domain.PURCHASE_ORDER, result, callback);
                        }
                    } else {
                        LogUtils.d(TAG, "purchase - Success. result : %s", result.getData());
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                        }
                    }

                }
            });
        } else {
            executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.PURCHASE_ORDER);
        }
    }

    /**
     * 지급할 의사가 있는 거래 모든 절차가 완료 후 거래 종료를 요청한다.<br>
     *
     * @param orderData 거래 종료를 요청할 거래 데이터.<br>
     * @param callback  요청 결과 {@link NcCallback}.<br>
     */
    @Deprecated
    public static void finishOrder(JSONObject orderData, NcCallback callback) {
        // OrderDatum.create converts the JSON. The null check in the other overload then applies
        // to its result.
        finishOrder(OrderDatum.create(orderData), callback);
    }

    /**
     * 지급할 의사가 있는 거래 모든 절차가 완료 후 거래 종료를 요청한다.<br>
     *
     * @param orderData 거래 종료를 요청할 거래 데이터.<br>
     * @param callback  요청 결과 {@link NcCallback}.<br>
     */
    @Deprecated
    public static void finishOrder(OrderDatum orderData, final NcCallback callback) {
        Validate validate = new Validate(TAG, "finishOrder");
        validate.addValidator(new NotNullValidator("orderDatum", orderData));
        if (!validate.isValid(callback, NcError.Domain.FINISH_ORDER, "currentStoreType=%s", mCurrentStoreType)) {
            return;
        }

        if (mCurrentStoreType == Store.Google) {
            if (PaymentUtils.checkPaymentRunning(NcError.Domain.FINISH_ORDER, callback)) {
                return;
            }

            // Same running-flag pairing as createOrder: started here, cleared at the top of the
            // callback below.
            PaymentUtils.paymentRunningStart(NcError.Domain.FINISH_ORDER.toString());

            GooglePaymentManager.get().finishOrder(orderData, new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    PaymentUtils.paymentRunningStop();

                    if (result.hasError()) {
                        LogUtils.e(TAG, "finishOrder - Error : %s", result.getError());

                        if (callback != null) {
                            setCallbackBuildError(NcError.Domain.FINISH_ORDER, result, callback);
                        }
                    } else {
                        LogUtils.d(TAG, "finishOrder - Success. result : %s", result.getData());
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                        }
                    }
                }
            });
        } else {
            executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.FINISH_ORDER);
        }
    }

    /**
     * 완료되지 않은 주문 목록을 요청한다.<br>
     *
     * @param callback 요청 결과 {@link NcCallback}.<br>
     */
    @Deprecated
    public static void getUnfinishedOrders(final NcCallback callback) {
        Validate validate = new Validate(TAG, "getUnfinishedOrders");
        if (!validate.isValid(callback, NcError.Domain.GET_UNFINISHED_ORDERS, "currentStoreType=%s", mCurrentStoreType)) {
            return;
        }

        if (mCurrentStoreType == Store.Google) {
            if (PaymentUtils.checkPaymentRunning(NcError.Domain.GET_UNFINISHED_ORDERS, callback)) {
                return;
            }

            PaymentUtils.paymentRunningStart(NcError.Domain.GET_UNFINISHED_ORDERS.toString());

            GooglePaymentManager.get().getUnfinishedOrders(new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    PaymentUtils.paymentRunningStop();

                    if (result.hasError()) {
                        LogUtils.e(TAG, "getUnfinishedOrders - Error : %s", result.getError());

                        if (callback != null) {
                            // Same rewrap as setCallbackBuildError, written inline. A missing
                            // "error" gives code 0, and a missing "message" gives "".
                            int code = result.getError().optInt("error");
                            String message = result.getError().optString("message");
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_UNFINISHED_ORDERS.getDomainCode(), code, message));
                        }
                    } else {
                        LogUtils.d(TAG, "getUnfinishedOrders - Success. result : %s", result.getData());
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                        }
                    }
                }
            });
        } else {
            executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.GET_UNFINISHED_ORDERS);
        }
    }

    /**
     * 미지급 처리 Alert/Activity 를 표시한다.<br>
     *
     * @param context  Context instance.<br>
     * @param callback 요청 결과 {@link NcCallback}.<br>
     * @see #showAbnormalRefundAlert
     * @see #showAbnormalRefundRestriction
     */
    @Deprecated
    public static void showAbnormalRefund(final Context context, NcCallback callback) {
        Validate validate = new Validate(TAG, "showAbnormalRefund");
        validate.addValidator(new NotNullValidator("context", context));
        if (!validate.isValid(callback, NcError.Domain.SHOW_ABNORMAL_REFUND, "currentStoreType=%s", mCurrentStoreType)) {
            return;
        }

        if (mCurrentStoreType == Store.Google) {
            // Not gated by the running flag. The caller's callback goes straight through, so
            // results are not rewrapped under this domain.
            GooglePaymentManager.get().showAbnormalRefund(context, callback);
        } else {
            executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.SHOW_ABNORMAL_REFUND);
        }
    }

    /**
     * 미지급 Alert 를 표시한다.<br>
     *
     * @param context  Context instance.<br>
     * @param callback 요청 결과 {@link NcCallback}.<br>
     * @see #showAbnormalRefund
     * @see #showAbnormalRefundRestriction
     */
    @Deprecated
    public static void showAbnormalRefundAlert(final Context context, NcCallback callback) {
        Validate validate = new Validate(TAG, "showAbnormalRefundAlert");
        validate.addValidator(new NotNullValidator("context", context));
        if (!validate.isValid(callback, NcError.Domain.SHOW_ABNORMAL_REFUND_ALERT, "currentStoreType=%s", mCurrentStoreType)) {
            return;
        }

        if (mCurrentStoreType == Store.Google) {
            // Not gated by the running flag; results reach the caller without being rewrapped.
            GooglePaymentManager.get().showAbnormalRefundAlert(context, callback);
        } else {
            executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.SHOW_ABNORMAL_REFUND_ALERT);
        }
    }

    /**
     * 미지급 처리 Activity 를 표시한다.<br>
     *
     * @param context  Context instance.<br>
     * @param callback 요청 결과 {@link NcCallback}.<br>
     * @see #showAbnormalRefund
     * @see #showAbnormalRefundAlert
     */
    @Deprecated
    public static void showAbnormalRefundRestriction(final Context context, NcCallback callback) {
        Validate validate = new Validate(TAG, "showAbnormalRefundRestriction");
        validate.addValidator(new NotNullValidator("context", context));
        if (!validate.isValid(callback, NcError.Domain.SHOW_ABNORMAL_REFUND_RESTRICTION, "currentStoreType=%s", mCurrentStoreType)) {
            return;
        }

        if (mCurrentStoreType == Store.Google) {
            // Not gated by the running flag; results reach the caller without being rewrapped.
            GooglePaymentManager.get().showAbnormalRefundRestriction(context, callback);
        } else {
            executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.SHOW_ABNORMAL_REFUND_RESTRICTION);
        }
    }

    /**
     * 미지급 관련 예외 처리하기 위해 미지급 관련한 설정 값들을 요청한다.<br>
     *
     * @param callback 요청 결과 {@link NcCallback}.<br>
     */
    @Deprecated
    public static void getAbnormalRefundPolicyInfo(final NcCallback callback) {
        Validate validate = new Validate(TAG, "getAbnormalRefundPolicyInfo");
        if (!validate.isValid(callback, NcError.Domain.GET_ABNORMAL_REFUND_POLICY_INFO, "currentStoreType=%s", mCurrentStoreType)) {
            return;
        }

        if (mCurrentStoreType == Store.Google) {
            GooglePaymentManager.get().getAbnormalRefundPolicyInfo(callback);
        } else {
            executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.GET_ABNORMAL_REFUND_POLICY_INFO);
        }
    }

    /**
     * 상품별 쿼터 정보를 요청한다.<br>
     *
     * @param goodsKeys 조회할 상품리스트<br> | NotEmpty
     * @param extraData 추가 데이터가 필요한 상품인 경우에만 설정해야 하는 값<br>
     * @param callback  요청 결과 Callback.<br>
     */
    @Deprecated
    public static void getItemQuotas(final List<String> goodsKeys, final Map<String, Object> extraData, final NcCallback callback) {
        Validate validate = new Validate(TAG, "getItemQuotas");
        validate.addValidator(new NotEmptyValidator("goodsKeys", goodsKeys));
        if (!validate.isValid(callback, NcError.Domain.GET_ITEM_QUOTAS, "goodsKeys=%s, extraData=%s, currentStoreType=%s", goodsKeys, extraData, mCurrentStoreType)) {
            return;
        } else {
            // extraData is not checked and may be null.
            if (mCurrentStoreType == Store.Google) {
                GooglePaymentManager.get().getItemQuotas(goodsKeys, extraData, callback);
            } else {
                executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.GET_ITEM_QUOTAS);
            }
        }
    }

    /**
     * 미지급(환불) 내역을 요청한다.
     *
     * @param callback 요청 결과 Callback
     */
    @Deprecated
    static void getAbnormalRefunds(final NcCallback callback) {
        Validate validate = new Validate(TAG, "getAbnormalRefunds");
        if (!validate.isValid(callback, NcError.Domain.GET_ABNORMAL_REFUNDS, "currentStoreType=%s", mCurrentStoreType)) {
            return;
        }

        if (mCurrentStoreType == Store.Google) {
            GooglePaymentManager.get().getAbnormalRefunds(callback);
        } else {
            executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.GET_ABNORMAL_REFUNDS);
        }
    }

    /**
     * 미지급 처리를 위한 주문을 생성한다.
     *
     * @param goodsKey        결제하고자 하는 Item 의 goods_key<br> | NotEmpty
     * @param goodsType       상품 타입<br> | Range
     * @param parentPaymentId 미지급 처리할 주문 내역<br> | NotEmpty
     * @param extraData       추가 데이터 필요한 상품은 게임서버에서 사용하는 데이터를 추가로 설정<br>
     * @param callback        요청 결과 Callback
     */
    @Deprecated
    static void createAbnormalRefundOrder(String goodsKey, int goodsType, String parentPaymentId, Map<String, Object> extraData, NcCallback callback) {
        Validate validate = new Validate(TAG, "createAbnormalRefundOrder");
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        // Only a lower bound of 0 here, unlike createOrder's 1 to 4 range.
        validate.addValidator(new RangeValidator("goodsType", goodsType).setMin(0));
        validate.addValidator(new NotEmptyValidator("parentPaymentId", parentPaymentId));
        if (!validate.isValid(callback, NcError.Domain.CREATE_ABNORMAL_REFUND_ORDER, "currentStoreType=%s, goodsKey=%s, goodsType=%d, parentPaymentId=%s, extraData=%s", mCurrentStoreType, goodsKey, goodsType, parentPaymentId, extraData)) {
            return;
        }

        if (mCurrentStoreType == Store.Google) {
            if (PaymentUtils.checkPaymentRunning(NcError.Domain.GET_UNFINISHED_ORDERS, callback)) {
                return;
            }

            // The caller's callback is passed directly, so results are not rewrapped under this
            // method's domain.
            GooglePaymentManager.get().createOrder(goodsKey, goodsType, parentPaymentId, extraData, callback);

            PaymentUtils.paymentRunningStop();
        } else {
            executeCallbackWithNotSupportedStoreError(callback, NcError.Domain.CREATE_ORDER);
        }
    }

    /**
     * Names the current store in the message. After setStore(Store.Amazon), for example, it ends
     * with "[Target store= Amazon]".
     */
    private static void executeCallbackWithNotSupportedStoreError(NcCallback callback, NcError.Domain domain) {
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.NOT_SUPPORTED_STORE, "This method is not supported. Please check your target store type. [Target store= " + mCurrentStoreType + "]"));
        }
    }

    /**
     * 플랫폼 웨어하우스에 쌓여있는 유저의 아이템 정보를 반환합니다.
     *
     * @param searchKeyValuePairs 검색에 필요한 정보를 key,value로 전달합니다.
     * @param pageIndex           몇번째 페이지의 정보를 요청하는 지 전달합니다. 1 부터 카운트 합니다.
     * @param itemCountPerPage    한 페이지에 반환받기 원하는 아이템 개수. 1이상이어야 합니다.
     * @param callback            요청 결과 Callback
     */
    @Deprecated
    public static void getMyWareHouseItems(JSONObject searchKeyValuePairs, int pageIndex, int itemCountPerPage, NcCallback callback) {
        // Runs for every store type, with no mCurrentStoreType check. Both paging values must be
        // at least 1, with pages counted from 1. searchKeyValuePairs is not checked and may be
        // null.
        Validate validate = new Validate(TAG, "getMyWareHouseItems");
        validate.addValidator(new RangeValidator("pageIndex", pageIndex).setMin(1));
        // Checked under the name "pageSize", which is the name error reports show for
        // itemCountPerPage.
        validate.addValidator(new RangeValidator("pageSize", itemCountPerPage).setMin(1));
        if (!validate.isValid(callback, NcError.Domain.GET_MY_WAREHOUSE_ITEMS, "params=%s, pageIndex=%d, pageSize=%d", searchKeyValuePairs, pageIndex, itemCountPerPage)) {
            return;
        }

        CommonPaymentApiManager.get().getMyWareHouseItems(searchKeyValuePairs, pageIndex, itemCountPerPage, callback, NcError.Domain.GET_MY_WAREHOUSE_ITEMS);
    }

    /**
     * Keeps the inner "error" code and "message" but replaces the domain with the caller's. optInt
     * gives 0 and optString gives "" for a missing key, so {"message":"x"} becomes code 0 with
     * message "x". Callers null-check the callback first; this method does not.
     */
    private static void setCallbackBuildError(NcError.Domain domain, NcResult result, NcCallback callback) {
        int code = result.getError().optInt("error");
        String message = result.getError().optString("message");
        callback.onCompleted(NcResultBuilder.buildError(domain.getDomainCode(), code, message));
    }

}
