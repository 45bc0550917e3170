/*
 * Drives Facebook sign-in, account linking and token queries by chaining Operator steps that pass
 * one LoginInfo or CheckAssociatedAccountInfo record from one asynchronous stage to the next. Each
 * entry method fills a fresh record, rewires the next pointers of the singleton's operator fields,
 * and performs the first step. A step that succeeds calls its next operator, and a failing one
 * reports through the NcCallback or a dialog and stops. Facebook results arrive through an
 * InternalCallback registered under FACEBOOK_LOGIN before FacebookBridge is asked to log in. Other
 * modules reach the entry methods through the callback registered under MODULE_FACEBOOK_AUTH.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.Operator;
import com.sybenex.android.mop.utils.DialogUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

class FacebookAuthManager extends BaseManager {

    /**
     * Mutable record carried through one login chain. The Facebook login step fills token and
     * userId, and the entry method that starts the chain sets the other fields.
     */
    class LoginInfo {
        public String token;
        public String userId;
        public Activity activity;
        public int loginBehavior;
        public NcCallback callback;
        public BaseHttpRequest.Listener listener;
        public NcError.Domain errorDomain;
    }

    /**
     * Plays the role of LoginInfo for the account-check chain; authProvider selects which account
     * info checkAssociatedAccount fetches.
     */
    public static class CheckAssociatedAccountInfo {
        public Activity activity;
        public String accessToken;
        public String userId;
        public NcCallback callback;
        public NcError.Domain errorDomain;
        public NcAuthProvider authProvider;
    }

    private static final String TAG = "FacebookAuthManager";

    /**
     * volatile so the unlocked null test in get() sees a fully constructed instance from any
     * thread.
     */
    private static volatile FacebookAuthManager mInstance = null;

    /**
     * Field initializers run before this body, so internalCallback is already assigned when it is
     * registered, and module requests under MODULE_FACEBOOK_AUTH are served from the first get()
     * on.
     */
    private FacebookAuthManager() {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH, internalCallback);
    }

    /**
     * Lazy singleton with double-checked locking. The second null test inside the lock stops two
     * racing threads from both constructing an instance and registering a callback twice.
     */
    public static FacebookAuthManager get() {
        if (mInstance == null) {
            synchronized (FacebookAuthManager.class) {
                if (mInstance == null) {
                    mInstance = new FacebookAuthManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Ends the Facebook session only; no result is reported to anyone.
     */
    void logout() {
        FacebookBridge.get().logout();
    }

    /**
     * Reports success right after asking the bridge to log out, without waiting on any result from
     * it.
     */
    void logoutFacebook(NcCallback callback) {
        FacebookBridge.get().logout();
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * Chain: read-permission login, then facebookNpLogin, which exchanges the Facebook token for a
     * session through AuthManager.sessionToken.
     */
    void loginViaFacebook(Activity activity, NcCallback callback, int loginBehavior) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.activity = activity;
        loginInfo.callback = callback;
        loginInfo.loginBehavior = loginBehavior;
        loginInfo.errorDomain = NcError.Domain.LOGIN_VIA_FACEBOOK;

        // The operator fields are shared by every flow, so each entry point sets the next step
        // before perform; otherwise a step wired by an earlier link or associate flow would still
        // run.
        facebookAppLoginWithReadPermissions.setNext(facebookNpLogin);

        facebookAppLoginWithReadPermissions.perform(loginInfo);
    }

    /**
     * Same login as loginViaFacebook but stops after Facebook: with no next step, the login step
     * itself returns the token as facebook_access_token.
     */
    void loginFacebook(Activity activity, NcCallback callback, int loginBehavior) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.activity = activity;
        loginInfo.callback = callback;
        loginInfo.loginBehavior = loginBehavior;
        loginInfo.errorDomain = NcError.Domain.LOGIN_FACEBOOK;

        facebookAppLoginWithReadPermissions.setNext(null);

        facebookAppLoginWithReadPermissions.perform(loginInfo);
    }

    /**
     * Behavior is fixed at 1, so login failures go to the callback; on success
     * responseFacebookLoginInfo returns the user id and token.
     */
    void addfacebookPublishPermissions(Activity activity, NcCallback callback) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.activity = activity;
        loginInfo.callback = callback;
        loginInfo.loginBehavior = 1;
        loginInfo.errorDomain = NcError.Domain.ADD_FACEBOOK_PUBLISH_PERMISSIONS;

        facebookAppLoginWithPublishPermissions.setNext(responseFacebookLoginInfo);

        facebookAppLoginWithPublishPermissions.perform(loginInfo);
    }

    /**
     * Chain: read-permission login, then the associateFacebook operator, which reports to both the
     * listener and the callback, and either of these may be null.
     */
    @Deprecated
    void associateFacebook(Activity activity, BaseHttpRequest.Listener listener, NcCallback callback, int loginBehavior) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.activity = activity;
        loginInfo.callback = callback;
        loginInfo.listener = listener;
        loginInfo.loginBehavior = loginBehavior;
        loginInfo.errorDomain = NcError.Domain.ASSOCIATE_FACEBOOK;

        facebookAppLoginWithReadPermissions.setNext(associateFacebook);

        facebookAppLoginWithReadPermissions.perform(loginInfo);
    }

    /**
     * Chain: read-permission login, linkFacebook, then responseFacebookLoginInfo. Behavior is
     * fixed at 1, so login failures reach the callback instead of a dialog.
     */
    void linkFacebook(Activity activity, NcCallback callback) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.activity = activity;
        loginInfo.callback = callback;
        loginInfo.loginBehavior = 1;
        loginInfo.errorDomain = NcError.Domain.LINK_FACEBOOK;

        // The second setNext is called on whatever the first setNext returns.
        facebookAppLoginWithReadPermissions
                .setNext(linkFacebook)
                .setNext(responseFacebookLoginInfo);

        facebookAppLoginWithReadPermissions.perform(loginInfo);
    }


    /**
     * Reads the token the bridge already holds instead of starting a login, stores it on the
     * record even when empty, and passes the record on. The next step must be set, because it is
     * called without a null test.
     */
    public final Operator getFacebookAccessToken = new Operator() {
        @Override
        public void perform(Object... args) {
            CheckAssociatedAccountInfo checkAssociatedAccountInfo = (CheckAssociatedAccountInfo) args[0];
            String token = FacebookBridge.get().getAccessToken();
            LogUtils.d(TAG, "Operator(checkAccessToken) : " + token);
            checkAssociatedAccountInfo.accessToken = token;
            nextOperator.perform(checkAssociatedAccountInfo);
        }
    };

    /**
     * Starts a read-permission login and stores its token and user id for the account check.
     * FACEBOOK_LOGIN_FINISH fires as soon as the login result arrives, before success is checked.
     */
    public final Operator facebookAppLoginToCheckAssociatedAccount = new Operator() {
        @Override
        public void perform(Object... args) {
            LogUtils.d(TAG, "Operator(facebookNpLogin)");

            final CheckAssociatedAccountInfo checkAssociatedAccountInfo = (CheckAssociatedAccountInfo) args[0];

            // Registered before the bridge call at the end of perform, so the login result has a
            // receiver when it comes back.
            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN, new InternalCallback() {

                @Override
                public Object callback(Object... args) {

                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);

                    Boolean success = (Boolean) args[0];

                    // On failure, args[1] is an Integer code and args[2] an optional message; an
                    // empty or missing message produces the error without text.
                    if (!success) {
                        int code = (Integer) args[1];
                        if (checkAssociatedAccountInfo.callback != null) {
                            String errorMsg = (args.length >= 3) ? (String) args[2] : null;
                            if (TextUtils.isEmpty(errorMsg)) {
                                checkAssociatedAccountInfo.callback.onCompleted(NcResultBuilder.buildError(checkAssociatedAccountInfo.errorDomain, NcError.Error.getError(code)));
                            } else {
                                checkAssociatedAccountInfo.callback.onCompleted(NcResultBuilder.buildError(checkAssociatedAccountInfo.errorDomain, NcError.Error.getError(code), errorMsg));
                            }
                        }
                        // The next step is cleared here, so a later run of this operator needs
                        // setNext again before it can continue past a success.
                        nextOperator = null;
                        return null;
                    }

                    // On success, args[1] is the access token and args[2] the Facebook user id.
                    String facebookAccessToken = (String) args[1];
                    String facebookUserId = (String) args[2];

                    checkAssociatedAccountInfo.accessToken = facebookAccessToken;
                    checkAssociatedAccountInfo.userId = facebookUserId;
                    nextOperator.perform(checkAssociatedAccountInfo);

                    return null;
                }
            });

            FacebookBridge.get().logInWithReadPermissions(checkAssociatedAccountInfo.activity);
        }
    };

    /**
     * Fetches the account for authProvider and passes only when the key of its first external
     * account's first app equals the Facebook user id. Every rejection logs out of Facebook before
     * reporting.
     */
    public final Operator checkAssociatedAccount = new Operator() {
        @Override
        public void perform(Object... args) {
            LogUtils.d(TAG, "Operator(checkAssociatedAccount)");
            final CheckAssociatedAccountInfo checkAssociatedAccountInfo = (CheckAssociatedAccountInfo) args[0];
            UserManager.get().getMyAccountInfo(checkAssociatedAccountInfo.authProvider, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {

                    // Only index 0 is read at each level, so a matching key on a later account or
                    // app is not seen. Example: apps [{key "A"}, {key "B"}] with user id "B" gives
                    // ACCOUNT_MISMATCHED.
                    JSONArray externalAccounts = response.getData().optJSONArray("external_accounts");

                    if (externalAccounts == null || externalAccounts.length() == 0) {
                        errorResponse(checkAssociatedAccountInfo.errorDomain, NcError.Error.ACCOUNT_NOT_ASSOCIATED, checkAssociatedAccountInfo.callback);
                        return;
                    }

                    JSONArray externalAccountApps = externalAccounts.optJSONObject(0).optJSONArray("external_account_apps");

                    if (externalAccountApps == null || externalAccountApps.length() == 0) {
                        errorResponse(checkAssociatedAccountInfo.errorDomain, NcError.Error.ACCOUNT_NOT_ASSOCIATED, checkAssociatedAccountInfo.callback);
                        return;
                    }

                    String externalUserAppKey = externalAccountApps.optJSONObject(0).optString("external_user_app_key");

                    // An empty key counts as not associated; only a non-empty key that differs
                    // from the user id yields ACCOUNT_MISMATCHED.
                    if (TextUtils.isEmpty(externalUserAppKey)) {
                        errorResponse(checkAssociatedAccountInfo.errorDomain, NcError.Error.ACCOUNT_NOT_ASSOCIATED, checkAssociatedAccountInfo.callback);
                        return;
                    }

                    if (!TextUtils.equals(checkAssociatedAccountInfo.userId, externalUserAppKey)) {
                        errorResponse(checkAssociatedAccountInfo.errorDomain, NcError.Error.ACCOUNT_MISMATCHED, checkAssociatedAccountInfo.callback);
                        return;
                    }
                    nextOperator.perform(checkAssociatedAccountInfo);
                }

                @Override
                public void onError(HttpResponse response) {
                    // A failed account-info request also drops the Facebook session, then passes
                    // the HTTP response to the callback as the error.
                    FacebookBridge.get().logout();
                    if (checkAssociatedAccountInfo.callback != null) {
                        checkAssociatedAccountInfo.callback.onCompleted(NcResultBuilder.buildError(checkAssociatedAccountInfo.errorDomain, response));
                    }
                }

                private void errorResponse(NcError.Domain domain, NcError.Error error, NcCallback callback) {
                    FacebookBridge.get().logout();
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(domain, error));
                    }
                }
            });
        }
    };

    /**
     * Stores the fresh Facebook token through AuthManager and continues the chain on success and
     * on error alike, so a failed update does not stop the flow. The error path requires a next
     * step to be wired.
     */
    public final Operator updateAccessToken = new Operator() {
        @Override
        public void perform(Object... args) {
            LogUtils.d(TAG, "Operator(updateAccessToken)");
            final LoginInfo loginInfo = (LoginInfo) args[0];
            AuthManager.get().putAccessTokenByProvider(loginInfo.token, NcAuthProvider.Facebook, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    if (nextOperator != null)
                        nextOperator.perform(loginInfo);
                }

                @Override
                public void onError(HttpResponse response) {
                    nextOperator.perform(loginInfo);
                }
            });
        }
    };

    /**
     * First step of every LoginInfo chain. On failure, loginBehavior 1 sends the error to the
     * callback, and 3 shows the fail view unless the user cancelled, then clears the running
     * login-dialog status. Any other value reports nothing beyond FINISH.
     */
    private final Operator facebookAppLoginWithReadPermissions = new Operator() {
        @Override
        public void perform(Object... args) {
            final LoginInfo loginInfo = (LoginInfo) args[0];

            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN, new InternalCallback() {
                @Override
                public Object callback(Object... args) {
                    Boolean success = (Boolean) args[0];

                    if (!success) {
                        // FINISH fires before the behavior switch, so it happens even when nothing
                        // else is reported.
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);
                        int errorCode = (Integer) args[1];
                        switch (loginInfo.loginBehavior) {
                            case 1:
                                setErrorCallback(loginInfo, args);
                                break;
                            case 3:
                                if (errorCode != NcError.Error.USER_CANCELED.getErrorCode()) {
                                    DialogUtils.showLoginFailView(loginInfo.activity, errorCode);
                                }
                                if (NcLoginDialog.ShowLoginStatus.getInstance().isRunning()) {
                                    NcLoginDialog.ShowLoginStatus.getInstance().setRunning(false);
                                }
                                break;
                        }
                        return null;
                    }
                    // Success: the token and user id are copied to the record for the steps that
                    // follow.
                    loginInfo.token = (String) args[1];
                    loginInfo.userId = (String) args[2];

                    if (nextOperator != null) {
                        nextOperator.perform(loginInfo);
                    } else {
                        // With no next step the token itself is the result. Here FINISH fires only
                        // inside the callback test.
                        if (loginInfo.callback != null) {
                            NcJSONObject data = new NcJSONObject();
                            data.put("facebook_access_token", loginInfo.token);
                            loginInfo.callback.onCompleted(NcResultBuilder.buildSuccess(data));
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);
                        }
                    }
                    return null;
                }
            });

            FacebookBridge.get().logInWithReadPermissions(loginInfo.activity);
        }
    };

    /**
     * Same pattern as the read-permission step but requests publish permissions. Behavior 3 does
     * not touch the login-dialog status here, and with no next step a success reports nothing.
     */
    private final Operator facebookAppLoginWithPublishPermissions = new Operator() {
        @Override
        public void perform(Object... args) {
            final LoginInfo loginInfo = (LoginInfo) args[0];

            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN, new InternalCallback() {
                @Override
                public Object callback(Object... args) {
                    Boolean success = (Boolean) args[0];

                    if (!success) {
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);
                        int errorCode = (Integer) args[1];
                        switch (loginInfo.loginBehavior) {
                            case 1:
                                setErrorCallback(loginInfo, args);
                                break;
                            case 3:
                                if (errorCode != NcError.Error.USER_CANCELED.getErrorCode()) {
                                    DialogUtils.showLoginFailView(loginInfo.activity, errorCode);
                                }
                                break;
                        }
                        return null;
                    }
                    loginInfo.token = (String) args[1];
                    loginInfo.userId = (String) args[2];

                    if (nextOperator != null) {
                        nextOperator.perform(loginInfo);
                    }
                    return null;
                }
            });

            FacebookBridge.get().logInWithPublishPermissions(loginInfo.activity);
        }
    };

    /**
     * Exchanges the Facebook token for a session through AuthManager.sessionToken. The
     * SessionTokenListener is given the callback and errorDomain, and these overrides add FINISH
     * and login-dialog handling around it.
     */
    private final Operator facebookNpLogin = new Operator() {
        @Override
        public void perform(Object... args) {
            final LoginInfo loginInfo = (LoginInfo) args[0];

            AuthManager.get().sessionToken(loginInfo.token, NcAuthProvider.Facebook,
                    new AuthManager.SessionTokenListener(loginInfo.callback, loginInfo.errorDomain) {
                        @Override
                        public void onPreResponse(HttpResponse response) {
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);
                            if (loginInfo.loginBehavior == 3) {
                                if (NcLoginDialog.ShowLoginStatus.getInstance().isRunning()) {
                                    NcLoginDialog.ShowLoginStatus.getInstance().setRunning(false);
                                }
                            }
                        }

                        @Override
                        public void onError(HttpResponse response) {
                            // Logs out so the bridge no longer holds the token the server
                            // rejected. Behaviors other than 1 and 3 only log out and fire FINISH.
                            FacebookAuthManager.this.logout();
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);
                            switch (loginInfo.loginBehavior) {
                                case 1:
                                    if (loginInfo.callback != null) {
                                        loginInfo.callback.onCompleted(NcResultBuilder.buildError(loginInfo.errorDomain, response));
                                    }
                                    break;
                                case 3:
                                    // Takes the numeric "error" field from the response's error
                                    // object; optInt gives 0 when it is absent.
                                    int errorCode = response.getError().optInt("error");
                                    DialogUtils.showLoginFailView(loginInfo.activity, errorCode);
                                    if (NcLoginDialog.ShowLoginStatus.getInstance().isRunning()) {
                                        NcLoginDialog.ShowLoginStatus.getInstance().setRunning(false);
                                    }
                                    break;
                            }
                        }
                    }
            );
        }
    };


    /**
     * Associates the Facebook token with the current account. Success returns facebook_user_id and
     * facebook_access_token, failure logs out first, and both paths fire FINISH before notifying
     * the listener and then the callback.
     */
    private final Operator associateFacebook = new Operator() {
        @Override
        public void perform(Object... args) {
            final LoginInfo loginInfo = (LoginInfo) args[0];

            AuthManager.get().associateAccount(NcAuthProvider.Facebook, loginInfo.token, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);

                    if (loginInfo.listener != null) {
                        loginInfo.listener.onResponse(response);
                    }
                    if (loginInfo.callback != null) {
                        NcJSONObject data = new NcJSONObject();
                        data.put("facebook_user_id", loginInfo.userId);
                        data.put("facebook_access_token", loginInfo.token);

                        loginInfo.callback.onCompleted(NcResultBuilder.buildSuccess(data));
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    FacebookBridge.get().logout();

                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);
                    if (loginInfo.listener != null) {
                        loginInfo.listener.onError(response);
                    }
                    if (loginInfo.callback != null) {
                        loginInfo.callback.onCompleted(NcResultBuilder.buildError(loginInfo.errorDomain, response));
                    }
                }
            });
        }
    };

    /**
     * Chooses the rest of the chain from the account's external accounts, then performs it with
     * the same LoginInfo. It expects a record whose token and userId are already set, since the
     * mismatch check and later steps read them.
     */
    public final Operator checkAccountInfoForLinkFacebook = new Operator() {
        @Override
        public void perform(Object... args) {
            final LoginInfo loginInfo = (LoginInfo) args[0];

            // _All fetches every provider's accounts so guest, Facebook and other entries can be
            // told apart.
            UserManager.get().getMyAccountInfo(NcAuthProvider._All, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {

                    NcJSONObject data = response.getData();

                    JSONArray externalAccounts = data.optJSONArray("external_accounts");

                    // Entries that are not objects or have no external_account_apps are skipped.
                    // Each qualifying entry calls setNext again, so with several entries the later
                    // calls are applied after the earlier ones.
                    if (externalAccounts != null) {

                        for (int i = 0; i < externalAccounts.length(); i++) {

                            JSONObject json = externalAccounts.optJSONObject(i);

                            if (json == null) {
                                continue;
                            }

                            JSONArray externalAccountApps = json.optJSONArray("external_account_apps");

                            if (externalAccountApps == null || externalAccountApps.length() <= 0) {
                                continue;
                            }

                            // Guest account: associate the Facebook token with it. Facebook
                            // account: the stored key must equal the logged-in user id, then the
                            // token is refreshed and the info returned. Any other provider: link
                            // Facebook, then return the info.
                            if (TextUtils.equals(json.optString("auth_provider_code"), NcAuthProvider.Guest.getCode())) {
                                setNext(associateFacebook);
                            } else if (TextUtils.equals(json.optString("auth_provider_code"), NcAuthProvider.Facebook.getCode())) {
                                // Example: key "123" with userId "456" ends the flow with
                                // ACCOUNT_MISMATCHED, a Facebook logout and FINISH, and no step is
                                // performed.
                                String externalUserAppKey = externalAccountApps.optJSONObject(0).optString("external_user_app_key");
                                if (!TextUtils.equals(loginInfo.userId, externalUserAppKey)) {
                                    errorResponse(loginInfo.errorDomain, NcError.Error.ACCOUNT_MISMATCHED, loginInfo.callback);
                                    return;
                                }
                                setNext(updateAccessToken)
                                        .setNext(responseFacebookLoginInfo);
                            } else {
                                setNextOperatorLinkFacebook();
                            }
                        }
                    } else {
                        // With no external_accounts array, linking is wired only when
                        // is_login_name_validated is the string "1"; otherwise the next step stays
                        // as it was set before this call.
                        String isLoginNameValidated = data.optString("is_login_name_validated");
                        if (TextUtils.equals(isLoginNameValidated, "1")) {
                            setNextOperatorLinkFacebook();
                        }
                    }
                    // If no next step is set, the flow ends here and the callback is not
                    // completed.
                    if (nextOperator != null) {
                        nextOperator.perform(loginInfo);
                    }

                }

                @Override
                public void onError(HttpResponse response) {
                    // Uses the LINK_FACEBOOK domain whatever loginInfo.errorDomain holds.
                    if (loginInfo.callback != null) {
                        loginInfo.callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.LINK_FACEBOOK, response));
                    }
                }

                private void setNextOperatorLinkFacebook() {
                    setNext(linkFacebook).setNext(responseFacebookLoginInfo);
                }

                // Unlike the helper in checkAssociatedAccount, this one also fires FINISH after
                // reporting.
                private void errorResponse(NcError.Domain domain, NcError.Error error, NcCallback callback) {
                    FacebookBridge.get().logout();
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(domain, error));
                    }

                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);
                }
            });
        }
    };

    /**
     * Links the Facebook token to the signed-in account. On success the record goes to the next
     * step, which must be set. On failure it logs out, fires FINISH and reports the response
     * error.
     */
    private final Operator linkFacebook = new Operator() {
        @Override
        public void perform(Object... args) {

            final LoginInfo loginInfo = (LoginInfo) args[0];

            AuthManager.get().linkExternalAccount(NcAuthProvider.Facebook, loginInfo.token, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    nextOperator.perform(loginInfo);
                }

                @Override
                public void onError(HttpResponse response) {
                    FacebookBridge.get().logout();
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);

                    if (loginInfo.callback != null) {
                        loginInfo.callback.onCompleted(NcResultBuilder.buildError(loginInfo.errorDomain, response));
                    }
                }
            });
        }
    };

    /**
     * Terminal step: fires FINISH even when there is no callback, then returns facebook_user_id
     * and facebook_access_token.
     */
    private final Operator responseFacebookLoginInfo = new Operator() {
        @Override
        public void perform(Object... args) {
            LogUtils.d(TAG, "Operator(responseFacebookAccessInfo)");
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);

            LoginInfo loginInfo = (LoginInfo) args[0];
            if (loginInfo.callback != null) {
                NcJSONObject data = new NcJSONObject();
                data.put("facebook_user_id", loginInfo.userId);
                data.put("facebook_access_token", loginInfo.token);

                loginInfo.callback.onCompleted(NcResultBuilder.buildSuccess(data));
            }
        }
    };

    /**
     * Terminal step of the account-check chain. A null or empty token is sent as "", so a success
     * result always has the key.
     */
    private final Operator responseFacebookAccessToken = new Operator() {
        @Override
        public void perform(Object... args) {
            LogUtils.d(TAG, "Operator(getFacebookAccessToken)");
            CheckAssociatedAccountInfo checkAssociatedAccountInfo = (CheckAssociatedAccountInfo) args[0];
            if (checkAssociatedAccountInfo.callback != null) {
                NcJSONObject data = new NcJSONObject();
                data.put("facebook_access_token", TextUtils.isEmpty(checkAssociatedAccountInfo.accessToken)?"":checkAssociatedAccountInfo.accessToken);
                checkAssociatedAccountInfo.callback.onCompleted(NcResultBuilder.buildSuccess(data));
            }
        }
    };


    /**
     * args follows the FACEBOOK_LOGIN failure layout: an Integer code at index 1, and a String
     * message at index 2 that is read only when length is at least 3. The code is mapped through
     * NcError.Error.getError, and nothing happens without a callback.
     */
    private void setErrorCallback(LoginInfo loginInfo, Object... args) {
        if (loginInfo.callback != null) {
            String errorMsg = (args.length >= 3) ? (String) args[2] : null;
            int code = (Integer) args[1];
            if (TextUtils.isEmpty(errorMsg)) {
                loginInfo.callback.onCompleted(NcResultBuilder.buildError(loginInfo.errorDomain, NcError.Error.getError(code)));
            } else {
                loginInfo.callback.onCompleted(NcResultBuilder.buildError(loginInfo.errorDomain, NcError.Error.getError(code), errorMsg));
            }
        }
    }

    /**
     * Serves requests from other modules. args[0] selects the feature and the other entries are
     * cast by position, so callers must pass exactly these types in this order. Unknown feature
     * codes are ignored, and null is always returned.
     */
    private InternalCallback internalCallback = new InternalCallback() {
        @Override
        public Object callback(Object... args) {
            int internalCallbackFeature = (Integer) args[0];

            switch (internalCallbackFeature) {
                case Constants.MODULE_FACEBOOK_AUTH_LOGIN:
                    Activity activityForLoginVFacebook = (Activity) args[1];
                    NcCallback callbackForLoginVFacebook = (NcCallback) args[2];
                    int loginBehaviorForLoginVFacebook = (Integer) args[3];
                    loginViaFacebook(activityForLoginVFacebook, callbackForLoginVFacebook, loginBehaviorForLoginVFacebook);
                    break;

                case Constants.MODULE_FACEBOOK_AUTH_LOGOUT:
                    NcCallback callbackForLogoutFacebook = (NcCallback) args[1];
                    logoutFacebook(callbackForLogoutFacebook);
                    break;

                // Passes a null NcCallback, so the outcome reaches the caller only through the
                // listener.
                case Constants.MODULE_FACEBOOK_AUTH_ASSOCIATE_ACCOUNT:
                    Activity activityForLinkFacebook = (Activity) args[1];
                    BaseHttpRequest.Listener listenerForLinkFacebook = (BaseHttpRequest.Listener) args[2];
                    int loginBehaviorForLinkFacebook = (Integer) args[3];
                    associateFacebook(activityForLinkFacebook, listenerForLinkFacebook, null, loginBehaviorForLinkFacebook);
                    break;

                case Constants.MODULE_FACEBOOK_AUTH_LOGIN_FACEBOOK:
                    Activity activityForLoginFacebook = (Activity) args[1];
                    NcCallback callbackForLoginFacebook = (NcCallback) args[2];
                    int loginBehaviorForLoginFacebook = (Integer) args[3];
                    loginFacebook(activityForLoginFacebook, callbackForLoginFacebook, loginBehaviorForLoginFacebook);
                    break;

                case Constants.MODULE_FACEBOOK_AUTH_GET_FACEBOOK_AUTHN_TOKEN:
                    Activity activity = (Activity) args[1];
                    NcCallback callback = (NcCallback) args[2];
                    getFacebookAuthnToken(activity, callback);
                    break;
            }
            return null;
        }
    };

    /**
     * Answers at once from the token the bridge already holds, without starting a login. It is a
     * method, separate from the operator field of the same name.
     */
    void getFacebookAccessToken(Activity activity, NcCallback callback) {
        String token = FacebookBridge.get().getAccessToken();
        if (TextUtils.isEmpty(token)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_FACEBOOK_ACCESS_TOKEN, NcError.Error.NOT_LOGGED_IN));
            }
        } else {
            NcJSONObject ncJsonData = new NcJSONObject();
            ncJsonData.put("facebook_access_token", token);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess(ncJsonData));
            }
        }
    }

    /**
     * Same check as getFacebookAccessToken, but the token is returned under "authn_token" with its
     * own error domain.
     */
    void getFacebookAuthnToken(Activity activity, NcCallback callback) {
        String token = FacebookBridge.get().getAccessToken();
        if (TextUtils.isEmpty(token)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_FACEBOOK_AUTHN_TOKEN, NcError.Error.NOT_LOGGED_IN));
            }
        } else {
            NcJSONObject ncJsonData = new NcJSONObject();
            ncJsonData.put("authn_token", token);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess(ncJsonData));
            }
        }
    }

    /**
     * Never reports an error: result is 1 when the bridge holds a non-empty token and 0 otherwise.
     */
    void getFacebookLoginState(NcCallback callback) {
        String token = FacebookBridge.get().getAccessToken();
        NcJSONObject ncJsonData = new NcJSONObject();

        if (TextUtils.isEmpty(token)) {
            ncJsonData.put("result", 0);
        } else {
            ncJsonData.put("result", 1);
        }

        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess(ncJsonData));
        }
    }

    /**
     * With a token, the callback is handed to the bridge to complete; without one the callback
     * receives NOT_LOGGED_IN here.
     */
    void revokeFacebookAllPermissions(NcCallback callback) {
        String token = FacebookBridge.get().getAccessToken();
        if (TextUtils.isEmpty(token)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.REVOKE_FACEBOOK_ALL_PERMISSIONS, NcError.Error.NOT_LOGGED_IN));
            }
        } else {
            FacebookBridge.get().revokeFacebookAllPermissions(callback);
        }
    }
}
