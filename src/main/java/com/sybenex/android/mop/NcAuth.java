package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Provides methods for managing auth data.
 */
public class NcAuth {

    private static final String TAG = NcAuth.class.getSimpleName();

    private NcAuth() {}

    /**
     * Shows the login screen with the given login types.
     * <p>If {@code loginTypes} is {@code null} or empty, google, facebook, plaync and guest are offered.
     * Any other login type results in an INVALID_PARAMETER error. If google or facebook is requested
     * but the matching SDK is not initialized, a NOT_INITIALIZED error is returned.</p>
     *
     * @param activity   Activity requesting the login.
     * @param loginTypes login types to offer.
     * @param cancelable whether the login can be cancelled.
     * @param callback   results callback.
     */
    public static void showLogin(Activity activity, List<String> loginTypes, boolean cancelable, NcCallback callback) {
        Validate validate = new Validate(TAG, "showLogin");
        validate.addValidator(new NotNullValidator("activity", activity));
        // Validation only requires the activity. A null or empty loginTypes list is not an error
        // and gets the defaults below.
        if (!validate.isValid(callback, NcError.Domain.SHOW_LOGIN, "loginTypes=%s, cancelable=%s", loginTypes, cancelable)) return;

        // A non-null empty list is replaced too. The caller's list is never modified, and the
        // default offer order is google, facebook, plaync, guest.
        if (null == loginTypes || loginTypes.size() == 0) {
            loginTypes = new ArrayList<>();
            loginTypes.add(NcAuthProvider.Google.getCode());
            loginTypes.add(NcAuthProvider.Facebook.getCode());
            loginTypes.add(NcAuthProvider.Plaync.getCode());
            loginTypes.add(NcAuthProvider.Guest.getCode());
        } else {
            // One unknown entry rejects the whole call, including a null entry, since
            // TextUtils.equals(null, code) is false. Duplicates pass. Beanfun is not accepted
            // here, unlike loginViaAuthProviderCode.
            for (String loginType : loginTypes) {
                if (!(TextUtils.equals(loginType, NcAuthProvider.Google.getCode()) ||
                        TextUtils.equals(loginType, NcAuthProvider.Facebook.getCode()) ||
                        TextUtils.equals(loginType, NcAuthProvider.Plaync.getCode()) ||
                        TextUtils.equals(loginType, NcAuthProvider.Guest.getCode()))) {
                    if (callback != null) callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_LOGIN, NcError.Error.INVALID_PARAMETER));
                    return;
                }
            }
        }

        // The SDK checks run only after every code is known, and stop at the first missing module,
        // google before facebook. The default list holds both, so a default call needs both
        // modules initialized.
        if (loginTypes.contains(NcAuthProvider.Google.getCode())
                && !checkSdkInitialize("google")) {
            LogUtils.e(TAG, "showLogin - NcGoogleSdk is not initialized");
            if (callback != null) callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_LOGIN, NcError.Error.NOT_INITIALIZED, "NcGoogleSdk is not initialized"));
            return;
        }
        if (loginTypes.contains(NcAuthProvider.Facebook.getCode())
                && !checkSdkInitialize("facebook")) {
            LogUtils.e(TAG, "showLogin - NcFacebookSdk is not initialized");
            if (callback != null) callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_LOGIN, NcError.Error.NOT_INITIALIZED, "NcFacebookSdk is not initialized"));
            return;
        }

        AuthManager.get().showLogin(activity, loginTypes, cancelable, callback);
    }

    // An SDK module counts as initialized once it has registered its auth callback.
    private static boolean checkSdkInitialize(String sdkId) {
        return InternalCallbackHelper.get().getCallback(getCallbackIdBySdkId(sdkId)) != null;
    }

    /**
     * Maps an SDK id to its module callback id; "google_play_game" and "google" share the Google
     * module. Any other id yields null.
     */
    private static InternalCallbackHelper.CallbackId getCallbackIdBySdkId(String sdkId) {
        InternalCallbackHelper.CallbackId callbackId = null;
        switch (sdkId) {
            case "facebook":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH;
                break;
            case "google_play_game":
            case "google":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH;
                break;
            case "gamania":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH;
                break;
            default:
                break;
        }
        return callbackId;
    }

    /**
     * Obtains an auth token used to login to another game.
     *
     * @param targetAppId the app Id of the game to login.
     * @param callback    results callback.
     */
    public static void getAuthnToken(String targetAppId, NcCallback callback) {
        Validate validate = new Validate(TAG, "getAuthnToken");
        validate.addValidator(new NotEmptyValidator("targetAppId", targetAppId));
        if (!validate.isValid(callback, NcError.Domain.AUTHN_TOKEN)) return;

        AuthManager.get().authnToken(targetAppId, callback);
    }

    /**
     * Logs in with the provided token as a token login ({@link NcAuthProvider#Np}).
     *
     * @param authnToken auth token
     * @param callback   results callback.
     */
    public static void tokenLogin(String authnToken, NcCallback callback) {
        Validate validate = new Validate(TAG, "tokenLogin");
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));
        if (!validate.isValid(callback, NcError.Domain.GAME_LOGIN)) return;

        // Token login always uses Np, whatever provider issued the token.
        AuthManager.get().login(authnToken, NcAuthProvider.Np, callback);
    }

    /**
     * Logs in with the provided token and auth provider code.
     *
     * @param authnToken       auth token
     * @param authProviderCode auth provider code.
     * @param callback         results callback.
     */
    public static void login(String authnToken, String authProviderCode, NcCallback callback) {
        Validate validate = new Validate(TAG, "login");
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));
        // authProviderCode is only logged, not validated.
        if (!validate.isValid(callback, NcError.Domain.GAME_LOGIN, "authProviderCode=%s", authProviderCode)) return;

        // NcAuthProvider.get returns null for a null or unknown code, and that null is passed on
        // to AuthManager as the provider.
        AuthManager.get().login(authnToken, NcAuthProvider.get(authProviderCode), callback);
    }

    /**
     * Logs in as a guest.
     *
     * @param callback results callback.
     */
    public static void loginViaGuest(NcCallback callback) {
        Validate validate = new Validate(TAG, "loginViaGuest");
        if (!validate.isValid(callback, NcError.Domain.LOGIN_VIA_GUEST)) return;

        AuthManager.get().loginViaGuest(callback);
    }

    /**
     * Logs in via plaync.
     */
    public static void loginViaPlaync(Activity activity, NcCallback callback) {
        Validate validate = new Validate(TAG, "loginViaPlaync");
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid(callback, NcError.Domain.LOGIN_VIA_PLAYNC)) return;

        AuthManager.get().loginViaPlaync(activity, 1, callback, 1);
    }

    /**
     * Logs in to plaync.
     */
    public static void loginPlaync(Activity activity, NcCallback callback) {
        Validate validate = new Validate(TAG, "loginPlaync", false);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid(callback, NcError.Domain.LOGIN_PLAYNC)) return;

        AuthManager.get().loginPlaync(activity, 1, callback, 1);
    }

    /**
     * Verifies the current login session.
     *
     * @param callback results callback.
     */
    public static void verifySession(NcCallback callback) {
        Validate validate = new Validate(TAG, "verifySession");
        if (!validate.isValid(callback, NcError.Domain.VERIFY_SESSION)) return;

        AuthManager.get().verifySession(callback);
    }

    /**
     * Registers a callback to be invoked on web logout.
     *
     * @param callback results callback.
     */
    public static void registerWebLogoutCallback(NcCallback callback) {
        Validate validate = new Validate(TAG, "registerWebLogoutCallback");
        if (!validate.isValid(callback, NcError.Domain.REGISTER_WEB_LOGOUT_CALLBACK)) return;

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.WebLogout, callback);
    }

    /**
     * Unregisters the callback registered with {@link #registerWebLogoutCallback(NcCallback)}.
     */
    public static void unregisterWebLogoutCallback() {
        Validate validate = new Validate(TAG, "unregisterWebLogoutCallback");
        if (!validate.isValid()) return;

        CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.WebLogout);
    }

    /**
     * Logout from the current login session.
     *
     * @param callback results callback.
     */
    public static void logout(NcCallback callback) {
        Validate validate = new Validate(TAG, "logout");
        if (!validate.isValid(callback, NcError.Domain.LOGOUT)) return;

        AuthManager.get().logout(callback);
    }

    /**
     * Creates a session with the provided token and auth provider code.
     *
     * @param authnToken       auth token
     * @param authProviderCode auth provider code. ex) {@link NcAuthProvider#Plaync}.
     * @param callback         Results callback
     */
    public static void createSession(String authnToken, String authProviderCode, NcCallback callback) {
        Validate validate = new Validate(TAG, "createSession");
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));
        if (!validate.isValid(callback, NcError.Domain.CREATE_SESSION, "authProviderCode=%s", authProviderCode)) return;

        AuthManager.get().createSession(authnToken, NcAuthProvider.get(authProviderCode), callback);
    }

    /**
     * Updates the session for the given game account.
     *
     * @param targetGameAccountId target game account id.
     * @param callback            results callback.
     */
    public static void updateSession(String targetGameAccountId, NcCallback callback) {
        Validate validate = new Validate(TAG, "updateSession");
        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));
        if (!validate.isValid(callback, NcError.Domain.UPDATE_SESSION)) return;

        AuthManager.get().updateSession(targetGameAccountId, callback);
    }

    /**
     * Moves to the given game account.
     *
     * @param targetGameAccountId target game account id.
     * @param callback            results callback.
     */
    public static void moveGameAccountId(String targetGameAccountId, NcCallback callback) {
        Validate validate = new Validate(TAG, "moveGameAccountId");
        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));
        if (!validate.isValid(callback, NcError.Domain.MOVE_GAME_ACCOUNT_ID)) return;

        // The same AuthManager operation serves transferAccount; the domain argument decides which
        // domain its errors carry.
        AuthManager.get().moveGameAccountId(targetGameAccountId, NcError.Domain.MOVE_GAME_ACCOUNT_ID, callback);
    }

    /**
     * Retrieves the auth provider code used for the last login.
     *
     * @return the stored auth provider code, or null if the call is not valid.
     */
    public static String getLastLoggedInAuthProviderCode() {
        Validate validate = new Validate(TAG, "getLastLoggedInAuthProviderCode");
        if (!validate.isValid()) return null;

        String authProviderCode = NcPreference.getAuthProviderCode();
        LogUtils.d(TAG, "getLastLoggedInAuthProviderCodep{authProviderCode=%s}", authProviderCode);
        return authProviderCode;
    }

    /**
     * Retrieves whether the game account id is movable.
     *
     * @param callback results callback.
     */
    public static void getGameAccountIdMovableState(NcCallback callback) {
        Validate validate = new Validate(TAG, "getGameAccountIdMovableState");
        if (!validate.isValid(callback, NcError.Domain.GET_GAME_ACCOUNT_ID_MOVABLE_STATE)) return;

        AuthManager.get().getGameAccountIdMovableState(callback);
    }

    /**
     * Creates a transfer code.
     *
     * @param callback results callback.
     */
    public static void createTransferCode(NcCallback callback) {
        Validate validate = new Validate(TAG, "createTransferCode");
        if (!validate.isValid(callback, NcError.Domain.CREATE_TRANSFER_CODE)) return;

        AuthManager.get().createTransferCode(callback);
    }

    /**
     * Moves the game account id by the provided transfer code.
     *
     * @param transferCode the transfer code for move game account id.
     * @param callback     the callback for the result of move game account ID.
     */
    public static void moveGameAccountIdByTransferCode(String transferCode, NcCallback callback) {
        Validate validate = new Validate(TAG, "moveGameAccountIdByTransferCode");
        validate.addValidator(new NotEmptyValidator("transferCode", transferCode));
        if (!validate.isValid(callback, NcError.Domain.MOVE_GAME_ACCOUNT_ID_BY_TRANSFER_CODE)) return;

        AuthManager.get().moveGameAccountIdByTransferCode(transferCode, callback);
    }

    /**
     * @param transferCode the transfer code for the result of game account's information
     * @param callback     callback the result of the game account's information
     */
    public static void getGameAccountInfoByTransferCode(String transferCode, NcCallback callback) {
        Validate validate = new Validate(TAG, "getGameAccountInfoByTransferCode");
        validate.addValidator(new NotEmptyValidator("transferCode", transferCode));
        if (!validate.isValid(callback, NcError.Domain.GET_GAME_ACCOUNT_INFO_BY_TRANSFER_CODE)) return;

        AuthManager.get().getGameAccountInfoByTransferCode(transferCode, callback);
    }

    /**
     * Gets the session information that is currently stored.
     *
     * @return the current session, or null if the call is not valid.
     */
    public static JSONObject getCurrentSession() {
        Validate validate = new Validate(TAG, "getCurrentSession");
        if (!validate.isValid()) return null;

        return AuthManager.get().getCurrentSession();
    }

    /**
     * Removes the guest token.
     *
     * @return whether the guest token was removed.
     */
    public static boolean removeGuestToken() {
        Validate validate = new Validate(TAG, "removeGuestToken");
        if (!validate.isValid()) return false;

        return AuthManager.get().removeGuestToken();
    }

    /**
     * Login for account transfer via specific authentication method.
     *
     * @param activity               Activity requesting the login.
     * @param targetAuthProviderCode auth provider code ex) NcAuthProvider.Google.getCode().
     * @param callback               Result callback.
     */
    public static void loginForTransferAccount(Activity activity, String targetAuthProviderCode, NcCallback callback) {
        Validate validate = new Validate(TAG, "loginForTransferAccount");
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("targetAuthProviderCode", targetAuthProviderCode));
        if (!validate.isValid(callback, NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT)) return;

        // The transfer login accepts google, facebook, plaync, beanfun and guest. Np, Twitter,
        // Default and _All are rejected before any SDK check.
        if (!(TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Google.getCode()) ||
                TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Facebook.getCode()) ||
                TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Plaync.getCode()) ||
                TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Beanfun.getCode()) ||
                TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Guest.getCode()))) {
            if (callback != null) callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, NcError.Error.INVALID_PARAMETER));
            return;
        }

        // The SDK check answers synchronously through this callback, and the transfer login starts
        // only from its success branch.
        checkTargetAuthProviderCodeInitializeSdk(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, targetAuthProviderCode, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginForTransferAccount/checkTargetAuthProviderInitializeSdk - Error : %s", result.getError());
                    // The error is rebuilt under this method's domain from the error code and
                    // message, so the caller sees this domain whatever produced the failure.
                    if (callback != null) setCallbackBuildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, result, callback);
                    return;
                } else {
                    LogUtils.d(TAG, "loginForTransferAccount/checkTargetAuthProviderInitializeSdk - Success");
                    AuthManager.get().loginForTransferAccount(activity, targetAuthProviderCode, callback);
                }
            }
        });
    }

    /**
     * Move game account ID by other account.
     *
     * @param targetGameAccountId Game account Key to move.
     * @param callback            Result callback.
     */
    public static void transferAccount(String targetGameAccountId, NcCallback callback) {
        Validate validate = new Validate(TAG, "transferAccount");
        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));
        if (!validate.isValid(callback, NcError.Domain.TRANSFER_ACCOUNT)) return;

        AuthManager.get().moveGameAccountId(targetGameAccountId, NcError.Domain.TRANSFER_ACCOUNT, callback);
    }

    /**
     * Login via specific authentication method.
     *
     * @param activity         Activity requesting the login; not required for guest login.
     * @param authProviderCode Auth provider code ex) NcAuthProvider.Google.getCode().
     * @param callback         Result callback.
     */
    public static void loginViaAuthProviderCode(Activity activity, String authProviderCode, NcCallback callback) {
        Validate validate = new Validate(TAG, "loginViaAuthProviderCode");
        // Guest login needs no activity, so the activity check is added only for other codes. A
        // null code still requires an activity and then fails the empty check.
        if (!TextUtils.equals(authProviderCode, NcAuthProvider.Guest.getCode())) {
            validate.addValidator(new NotNullValidator("activity", activity));
        }
        validate.addValidator(new NotEmptyValidator("authProviderCode", authProviderCode));
        if (!validate.isValid(callback, NcError.Domain.LOGIN_VIA_AUTH_PROVIDER)) return;

        // Same accepted set as the transfer login.
        if (!(TextUtils.equals(authProviderCode, NcAuthProvider.Google.getCode()) ||
                TextUtils.equals(authProviderCode, NcAuthProvider.Facebook.getCode()) ||
                TextUtils.equals(authProviderCode, NcAuthProvider.Plaync.getCode()) ||
                TextUtils.equals(authProviderCode, NcAuthProvider.Guest.getCode()) ||
                TextUtils.equals(authProviderCode, NcAuthProvider.Beanfun.getCode()))) {
            if (callback != null) callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.LOGIN_VIA_AUTH_PROVIDER, NcError.Error.INVALID_PARAMETER));
            return;
        }

        checkTargetAuthProviderCodeInitializeSdk(NcError.Domain.LOGIN_VIA_AUTH_PROVIDER, authProviderCode, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginViaAuthProviderCode/checkTargetAuthProviderInitializeSdk - Error : %s", result.getError());
                    if (callback != null) setCallbackBuildError(NcError.Domain.LOGIN_VIA_AUTH_PROVIDER, result, callback);
                    return;
                } else {
                    LogUtils.d(TAG, "loginViaAuthProviderCode/checkTargetAuthProviderInitializeSdk - Success");
                    AuthManager.get().loginViaAuthProviderCode(activity, authProviderCode, callback);
                }
            }
        });
    }

    /**
     * Logs out of all logged-in auth providers.
     *
     * @param activity Activity requesting the logout.
     * @param callback Result callback.
     */
    public static void logoutAll(Activity activity, NcCallback callback) {
        Validate validate = new Validate(TAG, "logoutAll");
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid(callback, NcError.Domain.LOGOUT_ALL)) return;

        AuthManager.get().logoutAll(activity, callback);
    }

    /**
     * Only google, facebook and beanfun depend on a separately initialized module; every other
     * code succeeds at once. A non-null callback is invoked exactly once, before this method
     * returns.
     */
    private static void checkTargetAuthProviderCodeInitializeSdk(NcError.Domain domain, String targetAuthProviderCode, NcCallback callback) {
        if (TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Google.getCode())
                && !checkSdkInitialize("google")) {
            LogUtils.e(TAG, "NcGoogleSdk is not initialized");
            if (callback != null) callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.NOT_INITIALIZED, "NcGoogleSdk is not initialized"));
        } else if (TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Facebook.getCode())
                && !checkSdkInitialize("facebook")) {
            LogUtils.e(TAG, "NcFacebookSdk is not initialized");
            if (callback != null) callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.NOT_INITIALIZED, "NcFacebookSdk is not initialized"));
        } else if (TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Beanfun.getCode())
                && !checkSdkInitialize("gamania")) {
            LogUtils.e(TAG, "NcBeanfunSdk is not initialized");
            if (callback != null) callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.NOT_INITIALIZED, "NcBeanfunSdk is not initialized"));
        } else {
            if (callback != null) callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * Reads "error" and "message" from the result's error JSON. optInt gives 0 when the key is
     * missing or not numeric. The caller must pass a non-null callback.
     */
    private static void setCallbackBuildError(NcError.Domain domain, NcResult result, NcCallback callback) {
        int error = result.getError().optInt("error");
        String message = result.getError().optString("message");
        callback.onCompleted(NcResultBuilder.buildError(domain.getDomainCode(), error, message));
    }

    private static void refreshSession() {
        AuthManager.get().refreshSession(null);
    }

    private static void oauthToken() {
        AuthManager.get().oauthToken(null);
    }

    private static void oauthToken(BaseHttpRequest.Listener authTokenListener) {
        AuthManager.get().oauthToken(authTokenListener);
    }

}
