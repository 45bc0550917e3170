package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Map;

/**
 * 사용자 정보 및 사용자에 대한 기능을 제공한다.
 */
public class NcUser {
    private static final String TAG = "NcUser";

    /**
     * 게임 계정 ID 반환.
     *
     * @return 게임 계정 ID
     */
    public static String getGameAccountId() {
        // Returns null when validation fails, so null does not by itself mean that no account
        // exists.
        Validate validate = new Validate(TAG, "getGameAccountId");
        if (!validate.isValid()) {
            return null;
        }

        return UserManager.get().getGameAccountId();
    }

    /**
     * 고유 계정 ID 반환.
     *
     * @return 고유 계정 ID
     */
    public static String getUserId() {
        Validate validate = new Validate(TAG, "getUserId");
        if (!validate.isValid()) {
            return null;
        }

        return UserManager.get().getUserId();
    }

    /**
     * 연동한 계정 정보를 요청
     *
     * @param callback 계정 정보 결과
     */
    public static void getAssociatedAccountInfo(NcCallback callback) {
        Validate validate = new Validate(TAG, "getAssociatedAccountInfo");
        if (!validate.isValid(callback, NcError.Domain.GET_ASSOCIATED_ACCOUNT_INFO)) {
            return;
        }

        UserManager.get().getAssociatedAccountInfo(callback);
    }

    /**
     * 해당 게임 계정에 연관된 모든 계정 목록을 가져온다.
     *
     * @param callback 인증 서비스 결과
     */
    public static void getAssociatedAuthProviders(NcCallback callback) {
        // Delegates with the code for all providers, the same value a null code is replaced with
        // below.
        getAssociatedAuthProviders(NcAuthProvider._All.getCode(), callback);
    }

    /**
     * 해당 게임 계정에 연관된 계정 목록을 가져온다.
     *
     * @param authProviderCode 인증 계정 구분(null이면 전체)
     * @param callback       인증 서비스 결과
     */
    public static void getAssociatedAuthProviders(String authProviderCode, NcCallback callback) {
        Validate validate = new Validate(TAG, "getAssociatedAuthProviders");
        // A null code passes validation and is logged as null, because the substitution happens
        // only after this check.
        if (!validate.isValid(callback, NcError.Domain.GET_ASSOCIATED_AUTH_PROVIDERS, "authProviderCode=%s", authProviderCode)) {
            return;
        }

        // A null code is treated as "all providers" before the lookup.
        authProviderCode = authProviderCode == null ? NcAuthProvider._All.getCode() : authProviderCode;
        UserManager.get().getAssociatedAuthProviders(NcAuthProvider.get(authProviderCode), callback);
    }

    /**
     * 유저의 프로필 이미지를 변경한다.
     *
     * @param imageType 프로필 이미지의 이미지 타입에 해당하는 값
     * @param imageKey 프로필 이미지의 이미지 키에 해당하는 값
     * @param params 추가 데이터
     * @param callback 변경 결과
     */
    public static void setMyProfileImage(String imageType, String imageKey, Map<String, Object> params, NcCallback callback) {
        Validate validate = new Validate(TAG, "setMyProfileImage");
        validate.addValidator(new NotEmptyValidator("imageType", imageType));
        validate.addValidator(new NotEmptyValidator("imageKey", imageKey));

        // params is logged as extraData but never validated, so it may be null.
        if (!validate.isValid(callback, NcError.Domain.SET_MY_PROFILE_IMAGE, "extraData=%s", params)) {
            return;
        }

        UserManager.get().setMyProfileImage(imageType, imageKey, params, callback);
    }

    /**
     * 유저의 프로필 이미지를 가져온다.
     *
     * @param gameAccountId 가져오려는 유저의 게임계정ID
     * @param params 추가 데이터
     * @param callback 가져오기 결과 콜백
     */
    public static void getProfileImage(String gameAccountId, Map<String, Object> params, NcCallback callback) {
        Validate validate = new Validate(TAG, "getProfileImage");
        // Both null and empty account ids are rejected.
        validate.addValidator(new NotEmptyValidator("gameAccountId", gameAccountId));

        if (!validate.isValid(callback, NcError.Domain.GET_PROFILE_IMAGE, "extraData=%s", params)) {
            return;
        }

        UserManager.get().getProfileImage(gameAccountId, params, callback);
    }

    /**
     * gameCode에 해당하는 계정들의 목록을 가져온다.
     *
     * @param gameCode 게임 코드
     * @param callback 계정 목록 결과
     */
    public static void getAccountsByGameCode(String gameCode, NcCallback callback) {
        Validate validate = new Validate(TAG, "getAccountsByGameCode");
        validate.addValidator(new NotEmptyValidator("gameCode", gameCode));

        if (!validate.isValid(callback, NcError.Domain.GET_ACCOUNTS_BY_GAME_CODE)) {
            return;
        }

        UserManager.get().getAccountsByGameCode(gameCode, callback);
    }

}
