package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.List;

/**
 * 2단계 인증 관련 기능을 설정.
 */
public class NcSecondaryAuth {
    private static final String TAG = "NcSecondaryAuth";

    /**
     * 2단계인증 디바이스 등록
     *
     * @param tokenId    토큰 ID
     * @param deviceAlias 기기에 사용 할 alias
     * @param callback   완료시 호출되는 콜백
     */
    public static void registerDevice(String tokenId, String deviceAlias, NcCallback callback) {
        Validate validate = new Validate(TAG, "registerDevice");
        // These are null checks only, so empty strings are accepted and forwarded.
        validate.addValidator(new NotNullValidator("tokenId", tokenId));
        validate.addValidator(new NotNullValidator("deviceAlias", deviceAlias));

        // No extra log arguments are passed, so parameter values are not included in the
        // validation log.
        if (!validate.isValid(callback, NcError.Domain.SECONDARY_AUTH_REGISTER_DEVICE)) {
            return;
        }

        SecondaryAuthManager.get().registerDevice(tokenId, deviceAlias, callback);
    }

    /**
     * 2단계인증 디바이스 인증
     *
     * @param session  요청에 대한 Session
     * @param callback 완료시 호출되는 콜백
     */
    public static void authenticateDevice(String session, NcCallback callback) {
        Validate validate = new Validate(TAG, "authenticateDevice");
        // Only null is rejected; an empty session string still reaches SecondaryAuthManager.
        validate.addValidator(new NotNullValidator("session", session));

        if (!validate.isValid(callback, NcError.Domain.SECONDARY_AUTH_AUTHENTICATE_DEVICE)) {
            return;
        }

        SecondaryAuthManager.get().authenticateDevice(session, callback);
    }

    /**
     * 2단계인증 인증 시작
     *
     * @param targetAppId 대상 앱 아이디
     * @param callback    완료시 호출되는 콜백
     */
    public static void startSecondaryAuthAuthentication(String targetAppId, NcCallback callback) {
        Validate validate = new Validate(TAG, "startSecondaryAuthAuthentication");
        // Only null is rejected; an empty targetAppId is still forwarded.
        validate.addValidator(new NotNullValidator("targetAppId", targetAppId));

        if (!validate.isValid(callback, NcError.Domain.SECONDARY_AUTH_START_SECONDARY_AUTH_AUTHENTICATION)) {
            return;
        }

        SecondaryAuthManager.get().startSecondaryAuthAuthentication(targetAppId, callback);
    }

    /**
     * 2단계인증 인증 완료
     *
     * @param session  2단계인증 Session 값
     * @param callback 완료시 호출되는 콜백
     */
    public static void finishSecondaryAuthAuthentication(String session, NcCallback callback) {
        Validate validate = new Validate(TAG, "finishSecondaryAuthAuthentication");
        // Only null is rejected, the same rule as in authenticateDevice.
        validate.addValidator(new NotNullValidator("session", session));

        if (!validate.isValid(callback, NcError.Domain.SECONDARY_AUTH_FINISH_SECONDARY_AUTH_AUTHENTICATION)) {
            return;
        }

        SecondaryAuthManager.get().finishSecondaryAuthAuthentication(session, callback);
    }

    /**
     * 기기삭제
     *
     * @param deviceIds 삭제하려는 디바이스 아이디들
     * @param callback 완료시 호출되는 콜백
     */
    public static void unregisterDevice(List<String> deviceIds, NcCallback callback) {
        Validate validate = new Validate(TAG, "unregisterDevice");
        // An empty list passes this check; only a null list is rejected.
        validate.addValidator(new NotNullValidator("deviceIds", deviceIds));

        if (!validate.isValid(callback, NcError.Domain.SECONDARY_AUTH_UNREGISTER_DEVICE)) {
            return;
        }

        SecondaryAuthManager.get().unregisterDevice(deviceIds, callback);
    }

    /**
     * 등록된 기기 조회
     *
     * @param callback 기기조회 완료시 호출되는 콜백
     */
    public static void getDevices(NcCallback callback) {
        Validate validate = new Validate(TAG, "getDevices");

        // No validators are added, so only the shared validation can block the request.
        if (!validate.isValid(callback, NcError.Domain.SECONDARY_AUTH_GET_DEVICES)) {
            return;
        }

        SecondaryAuthManager.get().getDevices(callback);
    }

    /**
     * 기기 정보 업데이트
     *
     * @param deviceId    업데이트할 기기 Id
     * @param deviceAlias 업데이트할 기기 이름
     * @param callback    업데이트 결과
     */
    public static void updateDeviceAlias(String deviceId, String deviceAlias, NcCallback callback) {
        Validate validate = new Validate(TAG, "updateDeviceAlias");
        // Both values only have to be non-null; an empty alias is accepted.
        validate.addValidator(new NotNullValidator("deviceId", deviceId));
        validate.addValidator(new NotNullValidator("deviceAlias", deviceAlias));

        if (!validate.isValid(callback, NcError.Domain.SECONDARY_AUTH_UPDATE_DEVICE_ALIAS)) {
            return;
        }

        SecondaryAuthManager.get().updateDeviceAlias(deviceId, deviceAlias, callback);
    }

    /**
     * 현재기기의 2단계인증 DeviceId를 반환
     *
     * @return 현재기기의 2단계인증 DeviceId
     */
    public static String getDeviceId() {
        // Unlike the other methods here, this skips Validate entirely and always queries the
        // manager.
        return SecondaryAuthManager.get().getDeviceId();
    }

}
