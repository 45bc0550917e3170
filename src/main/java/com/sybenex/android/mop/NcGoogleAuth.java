package com.sybenex.android.mop;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * Google 로그인과 관련한 메서드를 제공합니다.
 */
public class NcGoogleAuth {

    /**
     * Tag shared by every validator in this class, so log lines from all these entry points appear
     * under one name.
     */
    private static final String TAG = "NcGoogleAuth";

    /**
     * Google Play Game(GPG) 플랫폼을 통해 SYBENEX 계정으로 로그인합니다.
     *
     * @param activity 액티비티
     * @param callback {@link NcAuthResult} 반환 메서드 호출 결과 수신 콜백
     * @deprecated 사용을 권장하지 않습니다. {@link #loginGooglePlayGame(Activity, NcCallback)} 을 사용하세요.
     * @see NcAuthResult
     */
    @Deprecated
    public static void loginViaGooglePlayGame(Activity activity, final NcCallback<NcAuthResult> callback) {
        // Unlike loginGooglePlayGame, this builds Validate without the false argument. The two
        // login paths may therefore validate differently, even though both check only the
        // activity.
        Validate validator = new Validate(TAG, "loginViaGooglePlayGame");
        // Only the activity is checked. The callback is never checked for null in this class, so a
        // null callback goes unchanged to isValid and to the manager.
        validator.addValidator(new NotNullValidator("activity", activity));
        // A null activity returns here, before GoogleAuthManager is reached. Any error report for
        // that case is left to isValid with this callback and domain.
        if (!validator.isValid(callback, NcError.Domain.LOGIN_VIA_GOOGLE_PLAY_GAME)) {
            return;
        }

        // All four login entry points pass the trailing 1 the same way. The logout, state and
        // token calls take no such argument.
        GoogleAuthManager.get().loginViaGooglePlayGame(activity, callback, 1);
    }

    /**
     * Google Play Game(GPG) 플랫폼을 통해 SYBENEX 계정으로 로그인합니다.
     *
     * @param activity 액티비티
     * @param callback {@link NcAuthResult} 반환 메서드 호출 결과 수신 콜백
     */
    public static void loginGooglePlayGame(Activity activity, final NcCallback<NcAuthResult> callback) {
        // Same activity check as the deprecated entry point, but reported under
        // LOGIN_GOOGLE_PLAY_GAME, so the two callers can be told apart by domain.
        Validate validator = new Validate(TAG, "loginGooglePlayGame", false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid(callback, NcError.Domain.LOGIN_GOOGLE_PLAY_GAME)) {
            return;
        }

        GoogleAuthManager.get().loginGooglePlayGame(activity, callback, 1);
    }

    /**
     * Google 계정을 통해 SYBENEX 계정으로 로그인합니다. 제공되는 사용자 계정 정보 열람 권한은 {@link
     * NcGoogleSdk#initialize(String[])} readPermissions을 통해 지정할 수 있다.
     *
     * @param activity 액티비티
     * @param callback {@link NcAuthResult} 반환 메서드 호출 결과 수신 콜백
     * @see NcAuthResult
     */
    public static void loginViaGoogle(Activity activity, final NcCallback<NcAuthResult> callback) {
        // Like the deprecated Play Games login, this uses the two-argument Validate, not the false
        // form.
        Validate validator = new Validate(TAG, "loginViaGoogle");
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid(callback, NcError.Domain.LOGIN_VIA_GOOGLE)) {
            return;
        }

        // Logged only after validation passes, so a rejected call leaves no line here.
        LogUtils.d(TAG, "loginViaGoogle");
        GoogleAuthManager.get().loginViaGoogle(activity, callback, 1);
    }

    /**
     * Google 계정으로 로그인하여 사용자 정보를 가져오는 API입니다.
     *
     * @param activity 액티비티
     * @param callback {@link GoogleSignInAccount} 이메일, display name 등의 구글 계정정보가 담겨 있는 콜백
     */
    public static void loginGoogle(Activity activity, final NcCallback<GoogleSignInAccount> callback) {
        Validate validator = new Validate(TAG, "loginGoogle", false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid(callback, NcError.Domain.LOGIN_GOOGLE)) {
            return;
        }

        GoogleAuthManager.get().loginGoogle(activity, callback, 1);
    }

    /**
     * Google Play Games(GPG)에서 로그아웃합니다.
     *
     * @param activity 액티비티
     * @param callback {@link NcCallback} 반환 메서드 호출 결과 수신 콜백
     */
    public static void logoutGooglePlayGame(Activity activity, final NcCallback<Void> callback) {
        // The remaining methods follow the same pattern. A null activity stops the call before the
        // manager, and each method reports under its own NcError.Domain value.
        Validate validator = new Validate(TAG, "logoutGooglePlayGame", false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid(callback, NcError.Domain.LOGOUT_GOOGLE_PLAY_GAME)) {
            return;
        }

        GoogleAuthManager.get().logoutGooglePlayGame(activity, callback);
    }

    /**
     * Play Games 에 로그인되었는지를 반환한다.
     *
     * @param activity 액티비티
     * @param callback {@link NcGooglePlayGamesLoginState} 로그인 상태를 전달하는 콜백
     */
    public static void getGooglePlayGameLoginState(Activity activity,
                                                   final NcCallback<NcGooglePlayGamesLoginState> callback) {
        Validate validator = new Validate(TAG, "getGooglePlayGameLoginState", false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid(callback, NcError.Domain.GET_GOOGLE_PLAY_GAME_LOGIN_STATE)) {
            return;
        }

        GoogleAuthManager.get().getGooglePlayGameLoginState(activity, callback);
    }

    /**
     * Play Games 연동인증토큰 반환 API입니다.
     *
     * @param activity 액티비티
     * @param callback {@link NcGooglePlayGameAuthnToken} Play Games 연동인증토큰을 담은 콜백
     */
    public static void getGooglePlayGameAuthnToken(Activity activity,
                                                   final NcCallback<NcGooglePlayGameAuthnToken> callback) {
        Validate validator = new Validate(TAG, "getGooglePlayGameAuthnToken", false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid(callback, NcError.Domain.GET_GOOGLE_PLAY_GAME_AUTHN_TOKEN)) {
            return;
        }

        GoogleAuthManager.get().getGooglePlayGameAuthnToken(activity, callback);
    }

    /**
     * Google에서 로그아웃합니다.
     *
     * @param activity 액티비티
     * @param callback {@link NcCallback} 반환 메서드 호출 결과 수신 콜백
     */
    public static void logoutGoogle(Activity activity, final NcCallback<Void> callback) {
        Validate validator = new Validate(TAG, "logoutGoogle", false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid(callback, NcError.Domain.LOGOUT_GOOGLE)) {
            return;
        }

        GoogleAuthManager.get().logoutGoogle(activity, callback);
    }

    /**
     * Google 연동인증토큰 반환 API입니다.
     *
     * @param activity 액티비티
     * @param callback {@link NcGoogleAuthnToken} Google 연동인증토큰을 담은 콜백
     */
    public static void getGoogleAuthnToken(Activity activity, final NcCallback<NcGoogleAuthnToken> callback) {
        Validate validator = new Validate(TAG, "getGoogleAuthnToken", false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid(callback, NcError.Domain.GET_GOOGLE_AUTHN_TOKEN)) {
            return;
        }

        GoogleAuthManager.get().getGoogleAuthnToken(activity, callback);
    }

}
