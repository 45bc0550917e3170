package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Map;

/**
 * 사용자/휴먼 로그를 수집하고 전송하는 기능을 제공합니다.
 */
public class NcLogger {

    private static final String TAG = "NcLogger";

    /**
     * Only static methods are offered; no instance is ever created.
     */
    private NcLogger() {
    }

    /**
     * MOP 사용자 고유번호를 설정합니다.
     *
     * @param userId 사용자 고유번호
     */
    public static void setUserId(String userId) {
        // These setters do no validation. Values, including null, are logged and then passed
        // straight to MapManager.
        LogUtils.d(TAG, "setUserId[userId=%s]", userId);
        MapManager.get().setUserId(userId);
    }

    /**
     * 사용자의 Referrer 정보를 설정합니다.
     *
     * @param referrer Referrer 정보
     */
    public static void setReferrer(String referrer) {
        LogUtils.d(TAG, "setReferrer[referrer=%s]", referrer);
        MapManager.get().setReferrer(referrer);
    }

    /**
     * 사용자의 Store 정보를 설정합니다.
     *
     * @param store Store 정보
     */
    public static void setStore(String store) {
        LogUtils.d(TAG, "setStore[store=%s]", store);
        MapManager.get().setStore(store);
    }

    /**
     * 사용자의 레벨을 설정합니다.
     *
     * @param userLevel 사용자 레벨
     */
    public static void setUserLevel(int userLevel) {
        // "%s" also works for the int level, which is boxed for formatting.
        LogUtils.d(TAG, "setUserLevel[userLevel=%s]", userLevel);
        MapManager.get().setUserLevel(userLevel);
    }

    /**
     * 사용자의 레벨 그룹을 설정합니다.
     *
     * @param group1 게임사가 정의하는 사용자 그룹 분류 값
     * @param group2 게임사가 정의하는 사용자 그룹 분류 값
     */
    public static void setUserGroup(String group1, String group2) {
        LogUtils.d(TAG, "setUserGroup[userGroup1=%s, userGroup2=%s]", group1, group2);
        MapManager.get().setUserGroup(group1, group2);
    }

    /**
     * 사용자 A/B Test 정보를 설정할 수 있습니다.
     * @param abinfo 사용자 abinfo 정보
     */
    public static void setAbInfo(Map<String, String> abinfo) {
        LogUtils.d(TAG, "setAbInfo[abInfo=%s]", abinfo);
        MapManager.get().setAbInfo(abinfo);
    }

    /**
     * 게임 앱 설치 로그를 전송합니다.
     * @deprecated Use {@link #sendInstallLog(Map, Map)} instead
     */
    @Deprecated
    public static void sendInstallLog() {
        // The deprecated no-argument form sends null for both maps and no callback.
        sendInstallLog(null, null);
    }

    /**
     * 게임 앱 설치 로그를 전송합니다.
     *
     * @param userData1 로그 데이터
     * @param userData2 로그 데이터
     */
    public static void sendInstallLog(Map<String, String> userData1, Map<String, Long> userData2) {
        sendInstallLog(userData1, userData2, null);
    }
    /**
     * 게임 앱 설치 로그를 전송합니다.
     *
     * @param userData1 로그 데이터
     * @param userData2 로그 데이터
     * @param callback  전송 결과 callback
     */
    public static void sendInstallLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback<NcLog> callback) {
        NcError.Domain domain = NcError.Domain.LOGGER_SEND_INSTALL_LOG;
        // No argument validator is added, so null maps are not rejected here. The blank line does
        // not end the if: the MapManager call is its only body, and a statement inserted above it
        // would take its place and leave the send unconditional.
        if (new Validate(TAG, "sendInstallLog").isValid(callback, domain, "userData1=%s, userData2=%s", userData1, userData2))

            MapManager.get().sendInstallLog(userData1, userData2, domain, callback);
    }

    /**
     * 게임 시작 로그를 전송합니다.
     * @deprecated Use {@link #sendStartLog(Map, Map)} instead
     */
    @Deprecated
    public static void sendStartLog() {
        sendStartLog(null, null);
    }

    /**
     * 게임 시작 로그를 전송합니다.
     *
     * @param userData1 로그 데이터
     * @param userData2 로그 데이터
     */
    public static void sendStartLog(Map<String, String> userData1, Map<String, Long> userData2) {
        sendStartLog(userData1, userData2, null);
    }

    /**
     * 게임 시작 로그를 전송합니다.
     *
     * @param userData1 로그 데이터
     * @param userData2 로그 데이터
     * @param callback  전송 결과 callback
     */
    public static void sendStartLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback<NcLog> callback) {
        NcError.Domain domain = NcError.Domain.LOGGER_SEND_START_LOG;
        // Same single-statement if as sendInstallLog. The send must stay the statement directly
        // under it.
        if (new Validate(TAG, "sendStartLog").isValid(callback, domain, "userData1=%s, userData2=%s", userData1, userData2))

            MapManager.get().sendStartLog(userData1, userData2, domain, callback);
    }

    /**
     * 게임 종료 로그를 전송합니다.
     * @deprecated Use {@link #sendEndLog(Map, Map)} instead
     */
    @Deprecated
    public static void sendEndLog() {
        sendEndLog(null, null);
    }

    /**
     * 게임 종료 로그를 전송합니다.
     *
     * @param userData1 로그 데이터
     * @param userData2 로그 데이터
     */
    public static void sendEndLog(Map<String, String> userData1, Map<String, Long> userData2) {
        sendEndLog(userData1, userData2, null);
    }

    /**
     * 게임 종료 로그를 전송합니다.
     *
     * @param userData1 로그 데이터
     * @param userData2 로그 데이터
     * @param callback  전송 결과 callback
     */
    public static void sendEndLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback<NcLog> callback) {
        NcError.Domain domain = NcError.Domain.LOGGER_SEND_END_LOG;
        // Same single-statement if as sendInstallLog. The send must stay the statement directly
        // under it.
        if (new Validate(TAG, "sendEndLog").isValid(callback, domain, "userData1=%s, userData2=%s", userData1, userData2))

            MapManager.get().sendEndLog(userData1, userData2, domain, callback);
    }

    /**
     * 게임 내에서 발생한 구매 관련 로그를 전송합니다.
     *
     * @param name         구매 상품의 이름
     * @param itemKey      구매 상품의 식별값
     * @param price        실제 결제될 금액
     * @param currencyCode 금액의 표시 통화
     * @param campaignId : 구매시 유입된 유저를 관리하기 위한 값 ( Optional )
     * @param userData1    로그 데이터
     * @param userData2    로그 데이터
     */
    public static void sendPurchaseLog(String name, String itemKey, double price, String currencyCode, String campaignId, Map<String, String> userData1, Map<String, Long> userData2) {
        sendPurchaseLog(name, itemKey, price, currencyCode, campaignId, userData1, userData2, null);
    }

    /**
     * 게임 내에서 발생한 구매 관련 로그를 전송합니다.
     *
     * @param name         구매 상품의 이름
     * @param itemKey      구매 상품의 식별값
     * @param price        실제 결제될 금액
     * @param currencyCode 금액의 표시 통화
     * @param campaignId : 구매시 유입된 유저를 관리하기 위한 값 ( Optional )
     * @deprecated Use {@link #sendPurchaseLog(String, String, double, String, String, Map, Map)} instead
     */
    @Deprecated
    public static void sendPurchaseLog(String name, String itemKey, double price, String currencyCode, String campaignId) {
        sendPurchaseLog(name, itemKey, price, currencyCode, campaignId, null, null);
    }

    /**
     * 게임 내에서 발생한 구매 관련 로그를 전송합니다.
     *
     * @param name         구매 상품의 이름
     * @param itemKey      구매 상품의 식별값
     * @param price        실제 결제될 금액
     * @param currencyCode 금액의 표시 통화
     * @deprecated Use {@link #sendPurchaseLog(String, String, double, String, String, Map, Map)} instead
     */
    @Deprecated
    public static void sendPurchaseLog(String name, String itemKey, double price, String currencyCode) {
        // This form goes through the seven-argument form with a null campaignId, then the
        // eight-argument form with a null callback.
        sendPurchaseLog(name, itemKey, price, currencyCode, null, null, null);
    }

    /**
     * 게임 내에서 발생한 구매 관련 로그를 전송합니다.
     *
     * @param name         구매 상품의 이름
     * @param itemKey      구매 상품의 식별값
     * @param price        실제 결제될 금액
     * @param currencyCode 금액의 표시 통화
     * @param campaignId : 구매시 유입된 유저를 관리하기 위한 값 ( Optional )
     * @param userData1    로그 데이터
     * @param userData2    로그 데이터
     * @param callback     전송 결과 callback
     */
    public static void sendPurchaseLog(String name, String itemKey, double price, String currencyCode, String campaignId, Map<String, String> userData1, Map<String, Long> userData2, NcCallback<NcLog> callback) {
        NcError.Domain domain = NcError.Domain.LOGGER_SEND_PURCHASE_LOG;
        // The price is logged with "%.0f", so 1.99 shows as 2 in the log line, while MapManager
        // receives the full double. In that line, name and itemKey appear as goodsName and
        // goodsId.
        if (!new Validate(TAG, "sendPurchaseLog").isValid(callback, domain, "goodsName=%s, goodsId=%s, price=%.0f, currencyCode=%s, campaignId=%s, userData1=%s, userData2=%s",
                name, itemKey, price, currencyCode, campaignId, userData1, userData2)) {
            return;
        }

        MapManager.get().sendPurchaseLog(name, itemKey, price, currencyCode, campaignId, userData1, userData2, domain, callback);
    }
    

    /**
     * 사용자 정의 로그를 전송합니다.
     * @deprecated Use {@link #sendCustomLog(String, String, String, String, Map, Map, Map, boolean)} instead
     */
    @Deprecated
    public static void sendCustomLog(String name, String category, String value1, String value2, Map<String, Long> userData1, Map<String, String> userData2, Map<String, Long> userData3) {
        // This overload forces sending. The other deprecated sendCustomLog forms route through it,
        // so they force sending too.
        sendCustomLog(name, category, value1, value2, userData1, userData2, userData3, true);
    }

    /**
     * 사용자 정의 로그를 전송합니다.
     * @deprecated Use {@link #sendCustomLog(String, String, String, String, Map, Map, Map, boolean)} instead
     */
    @Deprecated
    public static void sendCustomLog(String name, String category, String value1, String value2) {
        sendCustomLog(name, category, value1, value2, null, null, null);
    }

    /**
     * 사용자 정의 로그를 전송합니다.
     * @deprecated Use {@link #sendCustomLog(String, String, String, String, Map, Map, Map, boolean)} instead
     */
    @Deprecated
    public static void sendCustomLog(String name, String category, String value1, String value2, Map<String, Long> userData1) {
        sendCustomLog(name, category, value1, value2, userData1, null, null);
    }

    /**
     * 사용자 정의 로그를 전송합니다.
     * @deprecated Use {@link #sendCustomLog(String, String, String, String, Map, Map, Map, boolean)} instead
     */
    @Deprecated
    public static void sendCustomLog(String name, String category) {
        sendCustomLog(name, category, null, null, null, null, null);
    }

    /**
     * 사용자 정의 로그를 전송합니다.
     *
     * @param name      로그의 이름
     * @param category  로그의 분류값
     * @param value1    로그 데이터
     * @param value2    로그 데이터
     * @param userData1 로그 데이터
     * @param userData2 로그 데이터
     * @param userData3 로그 데이터
     * @param forceSend 강제 전송 여부
     */
    public static void sendCustomLog(String name, String category, String value1, String value2, Map<String, Long> userData1,
                                     Map<String, String> userData2, Map<String, Long> userData3, boolean forceSend) {
        sendCustomLog(name, category, value1, value2, userData1, userData2, userData3, forceSend, null);
    }

    /**
     * 사용자 정의 로그를 전송합니다.
     *
     * @param name      로그의 이름
     * @param category  로그의 분류값
     * @param value1    로그 데이터
     * @param value2    로그 데이터
     * @param userData1 로그 데이터
     * @param userData2 로그 데이터
     * @param userData3 로그 데이터
     * @param forceSend 강제 전송 여부
     * @param callback  전송 결과 callback
     */
    public static void sendCustomLog(String name, String category, String value1, String value2, Map<String, Long> userData1,
                                     Map<String, String> userData2, Map<String, Long> userData3, boolean forceSend, NcCallback<NcLog> callback) {
        NcError.Domain domain = NcError.Domain.LOGGER_SEND_CUSTOM_LOG;
        // In the log line, value1 and value2 appear as param1 and param2, userData1 as values,
        // userData2 as userData1 and userData3 as userData2.
        if (new Validate(TAG, "sendCustomLog").isValid(callback, domain, "name=%s, category=%s, param1=%s, param2=%s, values=%s, userData1=%s, userData2=%s, forceSend=%s",
                name, category, value1, value2, userData1, userData2, userData3, forceSend)) {

            MapManager.get().sendCustomLog(name, category, value1, value2, userData1, userData2, userData3, forceSend, domain, callback);
        }
    }

    /**
     * A/B Test 전용 사용자 정의 로그를 전송합니다.
     * @param name   A/B Test 식별값
     * @param value1 A/B Test 정보값1
     * @param value2 A/B Test 정보값2
     */
    public static void sendAbLog(String name, Double value1, Double value2) {
        sendAbLog(name, value1, value2, null);
    }

    /**
     * A/B Test 전용 사용자 정의 로그를 전송합니다.
     *
     * @param name     A/B Test 식별값
     * @param value1   A/B Test 정보값1
     * @param value2   A/B Test 정보값2
     * @param callback 전송 결과 callback
     */
    public static void sendAbLog(String name, Double value1, Double value2, NcCallback<NcLog> callback) {
        NcError.Domain domain = NcError.Domain.LOGGER_SEND_AB_LOG;
        // The values are boxed Doubles, so null is accepted and logged as "null". Keep the send as
        // the only statement under the if.
        if (new Validate(TAG, "sendAbLog").isValid(callback, domain, "name=%s, value1=%s, value2=%s", name, value1, value2))

            MapManager.get().sendAbLog(name, value1, value2, domain, callback);
    }

    /**
     * 광고 콘텐츠 노출(view) 로그를 전송합니다.
     *
     * @param campaignId 광고 콘텐츠에 대한 식별 정보
     * @param duration   광고 콘텐츠의 노출 시간
     */
    public static void sendCampaignViewLog(String campaignId, long duration) {
        sendCampaignViewLog(campaignId, duration, null);
    }

    /**
     * 광고 콘텐츠 노출(view) 로그를 전송합니다.
     *
     * @param campaignId 광고 콘텐츠에 대한 식별 정보
     * @param duration   광고 콘텐츠의 노출 시간
     * @param callback   전송 결과 callback
     */
    public static void sendCampaignViewLog(String campaignId, long duration, NcCallback<NcLog> callback) {
        NcError.Domain domain = NcError.Domain.LOGGER_SEND_CAMPAIGN_VIEW_LOG;
        // No range check is made on duration, so zero or negative values pass through.
        if (new Validate(TAG, "sendCampaignViewLog").isValid(callback, domain, "campaignId=%s, duration=%d", campaignId, duration))

            MapManager.get().sendCampaignViewLog(campaignId, duration, domain, callback);
    }

    /**
     * 광고 콘텐츠 클릭(click) 로그를 전송합니다.
     *
     * @param campaignId 광고 콘텐츠에 대한 식별 정보
     */
    public static void sendCampaignClickLog(String campaignId) {
        sendCampaignClickLog(campaignId, null);
    }

    /**
     * 광고 콘텐츠 클릭(click) 로그를 전송합니다.
     *
     * @param campaignId 광고 콘텐츠에 대한 식별 정보
     * @param callback   전송 결과 callback
     */
    public static void sendCampaignClickLog(String campaignId, NcCallback<NcLog> callback) {
        NcError.Domain domain = NcError.Domain.LOGGER_SEND_CAMPAIGN_CLICK_LOG;
        if (new Validate(TAG, "sendCampaignClickLog").isValid(callback, domain, "campaignId=%s", campaignId))

            MapManager.get().sendCampaignClickLog(campaignId, domain, callback);
    }

    /**
     * 로그 관련 사용자 설정정보를 추가합니다.
     *
     * @param params 사용자 설정정보. 로그 설정값을 Key와 Value형태로 설정됩니다.
     * @return true - success, false - fail
     */
    public static boolean setConfiguration(Map<String, Object> params) {
        Validate validator = new Validate(TAG, "setConfiguration");
        validator.addValidator(new NotNullValidator("params", params));
        // A null params map returns false without calling MapManager. Otherwise the result is
        // whatever MapManager reports.
        if (validator.isValid()) {
            return MapManager.get().setConfiguration(params);
        }
        return false;
    }

    /**
     * 인-게임 latency 로그를 전송합니다.
     */
    public static void sendLatencyLog() {
        sendLatencyLog(null);
    }

    /**
     * 인-게임 latency 로그를 전송합니다.
     * @param callback {@link NcCallback} 전송 결과 callback
     */
    public static void sendLatencyLog(NcCallback<NcLog> callback) {
        // No validator or log arguments are given, so isValid alone decides whether the latency
        // log is sent.
        if (new Validate(TAG, "sendLatencyLog").isValid()) {
            MapManager.get().sendLatencyLog(callback);
        }
    }

    static void sendSdkCustomPaymentLog(String customName, String paymentId, String goodsKey, boolean isSuccess, String message, String purchase) {
        Validate validator = new Validate(TAG, "sendSdkCustomPaymentLog");
        // No callback and no domain are passed, so a failed check cannot be reported to a caller.
        // isSuccess appears in the log line as result.
        if (validator.isValid(null, null, "customName=%s, paymentId=%s, goodsKey=%s, result=%s, message=%s, purchase=%s"
                , customName, paymentId, goodsKey, isSuccess, message, purchase)) {
            MapManager.get().sendSdkCustomPaymentLog(customName, paymentId, goodsKey, isSuccess, message, purchase);
        }
    }
}
