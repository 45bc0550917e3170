/*
 * Drives sign-in, session and game-account operations. It shows login dialogs or a login web
 * screen, exchanges a provider's authentication token for a session through AuthRequest.login, and
 * reports each outcome to an NcCallback as a built success or error result. Session-scoped calls
 * read the saved session from NcPreference and wrap it in a SESSION NcAccessToken, and most of
 * them send failures through checkSessionError before answering. createSession parks the server
 * reply in mCreatedSessionInfo without logging in, and updateSession or moveGameAccountId later
 * consume it, so createSession has to run before either of them. Session replies normally flow
 * through SessionTokenListener, which logs in before notifying the caller, and the instance
 * listens for login events so it can close any open login dialog.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.requests.AuthRequest;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.DialogUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance for the whole process, created by the static block. It registers itself as its own
 * login-state listener, so a completed login closes whichever login dialog is open.
 */
class AuthManager extends BaseManager implements BaseManager.OnLoginStateChangeListener {
    private static final String TAG = "AuthManager";

    /**
     * It is volatile so that the double-checked null test in get() sees a fully constructed
     * instance on any thread.
     */
    private static volatile AuthManager mInstance;

    /**
     * This field holds the select dialog only while it is in use. Its dismiss listener and
     * dismissLoginSelect reset it to null, so the next showLoginView builds a fresh dialog for its
     * activity.
     */
    private LoginSelectDialog mLoginSelectDialog;

    /**
     * Holds the full reply of the last createSession, kept without logging in. updateSession and
     * moveGameAccountId match a target game_account_id against it and set it back to null after
     * switching the login, so each created session can be applied only once. A second
     * createSession replaces an unconsumed reply.
     */
    private NcJSONObject mCreatedSessionInfo;
    /**
     * Holds the integrated login dialog from showLogin. Its dismiss listener,
     * dismissIntegratedLoginSelect and dismissLoginSelect all reset it to null.
     */
    private NcLoginDialog mLoginDialog;

    static {
        // Creates the instance as soon as the class loads, so the constructor's listener
        // registration is in place before any caller uses the manager.
        mInstance = AuthManager.get();
    }

    private AuthManager() {
        // Registers this instance under the TAG key for the onLoggedIn and onLoggedOut callbacks
        // implemented at the end of the class.
        addLoginListener(TAG, this);
    }

    public static AuthManager get() {
        // This is double-checked locking. The outer test skips the lock once the instance exists,
        // and the inner test stops two threads that both saw null from each building one.
        if (mInstance == null) {
            synchronized (AuthManager.class) {
                if (mInstance == null) {
                    mInstance = new AuthManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Registers the callback under the Login id, then shows the select dialog, reusing one that
     * already exists. Here the callback is invoked directly only when the user cancels. The
     * dismiss listener is replaced on every call, so it captures the latest callback.
     */
    void showLoginView(final Activity activity, boolean isCancellable, final NcCallback callback) {
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
        if (mLoginSelectDialog == null) {
            mLoginSelectDialog = LoginSelectDialog.build(activity);
        }

        // This is set on each call, including when the dialog is reused, so the latest
        // isCancellable takes effect.
        mLoginSelectDialog.setCancelable(isCancellable);
        mLoginSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // isCancelled separates a user cancel from any other dismiss. Only a cancel
                // produces a USER_CANCELED error under SHOW_LOGIN_VIEW; any other dismiss reports
                // nothing from here.
                if (mLoginSelectDialog != null && mLoginSelectDialog.isCancelled()) {
                    if (callback != null) {
                        // when finish by user cancel
                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_LOGIN_VIEW, NcError.Error.USER_CANCELED));
                    }
                }
                // Clearing the reference makes the next showLoginView build a new dialog instead
                // of reusing a dismissed one.
                if (mLoginSelectDialog != null) {
                    mLoginSelectDialog = null;
                }
            }
        });
        mLoginSelectDialog.show();
    }

    /**
     * Closes both kinds of login dialog and clears their fields. onLoggedIn calls this.
     */
    private void dismissLoginSelect() {
        if (mLoginSelectDialog != null) {
            mLoginSelectDialog.dismiss();
            mLoginSelectDialog = null;
        }
        if (mLoginDialog != null) {
            mLoginDialog.dismiss();
            mLoginDialog = null;
        }
    }

    /**
     * Opens the login web screen. When the screen reports back through the PLAYNC_LOGIN internal
     * callback, the returned token is turned into a session with provider Np. Without a login web
     * URL, the method answers at once with NOT_SET_SERVER_URL and registers nothing. loginBehavior
     * only affects failures: 1 reports every failure to the callback, 3 reports session failures
     * but handles web failures in the UI, and any other value reports no failure.
     */
    void loginViaPlaync(final Activity activity, final int action, final NcCallback callback,
                        final int loginBehavior) {
        if (!isValidLoginWebUrl()) {
            responseLoginUrlError(NcError.Domain.LOGIN_VIA_PLAYNC, callback);
            return;
        }

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
        // args[0] is the success flag. args[1] is the String token on success and an int error
        // code on failure, so the casts below depend on that order and those types.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                boolean bSuccess = (boolean) args[0];
                if (bSuccess) {
                    String plaync_authn_token = (String) args[1];
                    // Overriding onError replaces SessionTokenListener's default, so onPreError
                    // does not run and the domain passed in is used for errors only in the branch
                    // below. Success still uses the default onResponse, which logs in and calls
                    // back.
                    sessionToken(plaync_authn_token, NcAuthProvider.Np, new SessionTokenListener(callback, NcError.Domain.LOGIN_VIA_PLAYNC) {
                        @Override
                        public void onError(HttpResponse httpResponse) {
                            // Logged in successfully by plaync, but session token issuance failed.
                            if (loginBehavior == 1
                                    || loginBehavior == 3) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.LOGIN_VIA_PLAYNC, httpResponse));
                                }
                            }
                        }
                    });
                } else {
                    // The whole failure branch is skipped when callback is null, including the
                    // behavior-3 handling, which does not use the callback.
                    if (callback != null) {
                        int iErrorCode = (int) args[1];

                        switch (loginBehavior) {
                            case 1:
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.LOGIN_VIA_PLAYNC,
                                            NcError.Error.getError(iErrorCode)));
                                }
                                break;
                            case 3:
                                // Under behavior 3, a user cancel only stops a running login
                                // spinner. Every other code shows a failure dialog, and the
                                // callback is not called in either case.
                                if (iErrorCode == NcError.Error.USER_CANCELED.getErrorCode()) {
                                    if (NcLoginDialog.ShowLoginStatus.getInstance().isRunning()) {
                                        NcLoginDialog.ShowLoginStatus.getInstance().setRunning(false);
                                        if (NcLoginDialog.ShowLoginStatus.getInstance().progressSpinner != null)
                                            NcLoginDialog.ShowLoginStatus.getInstance().progressSpinner.dismiss();
                                    }
                                } else {
                                    DialogUtils.showLoginFailView(activity, iErrorCode);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return null;
            }
        });

        // Passes action_code 1 with no extra params. The callbacks are registered before the
        // screen starts, so its result has a handler when it arrives.
        startLoginWeb(activity, action, 1, null);
    }

    /**
     * Runs the same web flow as loginViaPlaync but stops at the token. On success the caller
     * receives plaync_authn_token and no session is requested, which lets loginForTransferAccount
     * create a separate session. Failures are mapped from the int code through
     * NcError.Error.getError under LOGIN_PLAYNC, whatever loginBehavior is.
     */
    void loginPlaync(Activity activity, int action, final NcCallback callback, final int loginBehavior) {
        if (!isValidLoginWebUrl()) {
            responseLoginUrlError(NcError.Domain.LOGIN_PLAYNC, callback);
            return;
        }

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                boolean bSuccess = (boolean) args[0];
                if (bSuccess) {
                    String plaync_authn_token = (String) args[1];

                    // With a null callback the token is dropped, because nothing else in this
                    // method keeps it.
                    if (callback != null) {
                        NcJSONObject resultObj = new NcJSONObject();
                        resultObj.put("plaync_authn_token", plaync_authn_token);

                        callback.onCompleted(NcResultBuilder.buildSuccess(resultObj));
                    }
                } else {
                    if (callback != null) {
                        int iErrorCode = (int) args[1];
                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.LOGIN_PLAYNC,
                                NcError.Error.getError(iErrorCode)));
                    }
                }
                return null;
            }
        });

        startLoginWeb(activity, action, 1, null);
    }

    void startLoginWeb(Activity activity, int action) {
        // The package-level entry point uses loginType -1 and no extra params.
        startLoginWeb(activity, action, -1, null);
    }

    /**
     * Packs the arguments into the Bundle that NcWebViewFragment is started with: extra_action,
     * action_code, and extra_params only when params has entries. A null map and an empty map both
     * leave that key absent.
     */
    private void startLoginWeb(Activity activity, int action, int loginType, HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_action", action);
        bundle.putInt("action_code", loginType);
        if (params != null && params.size() > 0) {
            bundle.putSerializable("extra_params", params);
        }
        Utils.startNcActivity(activity, NcWebViewFragment.class, bundle);
    }

    /**
     * Starts the web screen with action 10 and url_type all. No action_code is set, unlike
     * showAccountConnectWeb.
     */
    void showAccountInfoWeb(Activity activity) {
        Bundle bundle = new Bundle();

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("url_type", "all");
        bundle.putSerializable("extra_params", hashMap);

        bundle.putInt("extra_action", 10);
        Utils.startNcActivity(activity, NcWebViewFragment.class, bundle);
    }

    /**
     * Same bundle as showAccountInfoWeb, but with action 11 and the provider code in action_code.
     */
    void showAccountConnectWeb(Activity activity, int providerCode) {
        Bundle bundle = new Bundle();

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("url_type", "all");
        bundle.putSerializable("extra_params", hashMap);

        bundle.putInt("extra_action", 11);
        bundle.putInt("action_code", providerCode);
        Utils.startNcActivity(activity, NcWebViewFragment.class, bundle);
    }

    /**
     * Reuses the stored guest token when there is one; otherwise it fetches a new token first. A
     * successful fetch whose authn_token is empty or missing is still reported as a
     * LOGIN_VIA_GUEST error built from that reply.
     */
    void loginViaGuest(final NcCallback callback) {
        final String guestToken = NcPreference.getGuestToken();
        if (!TextUtils.isEmpty(guestToken)) {
            guestLoginInternal(guestToken, callback);
        } else {
            getGuestToken(new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    JSONObject jsonObject = httpResponse.getData();
                    String authn_token = jsonObject.optString("authn_token");
                    if (TextUtils.isEmpty(authn_token)) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.LOGIN_VIA_GUEST, httpResponse));
                        }
                    } else {
                        guestLoginInternal(authn_token, callback);
                    }
                }

                @Override
                public void onError(HttpResponse httpResponse) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.LOGIN_VIA_GUEST, httpResponse));
                    }
                }
            });
        }
    }

    /**
     * Requests a Guest session for the token. Both hooks run before the caller is notified. On
     * success the token is saved only if it differs from the stored one, so a freshly fetched
     * token gets persisted here. On failure, the listed server error codes clear the stored token
     * so the next loginViaGuest fetches a new one.
     */
    private void guestLoginInternal(final String authnToken, final NcCallback callback) {
        sessionToken(authnToken, NcAuthProvider.Guest,
                new SessionTokenListener(callback, NcError.Domain.LOGIN_VIA_GUEST) {
                    @Override
                    public void onPreResponse(HttpResponse httpResponse) {
                        if (!TextUtils.equals(authnToken, NcPreference.getGuestToken())) {
                            NcPreference.putGuestToken(authnToken);
                        }
                    }

                    @Override
                    public void onPreError(HttpResponse httpResponse) {
                        // optInt returns 0 when the error body has no numeric error field, and 0
                        // matches none of the listed codes, so the token is kept.
                        int errorCode = httpResponse.getError().optInt("error");
                        if (errorCode == 3330 || errorCode == 3329 || errorCode == 3002) {
                            NcPreference.removeGuestToken();
                        }
                    }
                });
    }

    void login(String authnToken, NcAuthProvider provider, final NcCallback callback) {
        // This is a plain session login: SessionTokenListener with GAME_LOGIN logs in and reports,
        // with no pre-hooks overridden.
        sessionToken(authnToken, provider, new SessionTokenListener(callback, NcError.Domain.GAME_LOGIN));
    }

    /**
     * Requests a session but does not call loginInternal; the reply is parked in
     * mCreatedSessionInfo for a later updateSession or moveGameAccountId. The caller sees either
     * user_id or game_account_id, never both, depending on isBasedOnUserId, plus both names.
     */
    void createSession(String authnToken, NcAuthProvider provider, final NcCallback callback) {
        sessionToken(authnToken, provider, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                NcJSONObject data = httpResponse.getData();
                // The whole reply is stored, including the session value that moveGameAccountId
                // later sends to the end step of a move.
                mCreatedSessionInfo = data;

                String userId = data.optString("user_id");
                String gameAccountId = data.optString("game_account_id");
                String userName = data.optString("user_name");
                String loginName = data.optString("login_name");

                if (callback != null) {
                    NcJSONObject obj = new NcJSONObject();
                    if (NcEnvironment.get().isBasedOnUserId()) {
                        obj.put("user_id", userId);
                    } else {
                        obj.put("game_account_id", gameAccountId);
                    }
                    obj.put("user_name", userName);
                    obj.put("login_name", loginName);

                    callback.onCompleted(NcResultBuilder.buildSuccess(obj));
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.CREATE_SESSION, httpResponse));
                }
            }
        });
    }

    /**
     * Applies a created session only when its game_account_id equals a non-empty target. Example:
     * after createSession returned game_account_id "A", updateSession("A") switches the local
     * login and clears the stored reply. A second updateSession("A") then finds null and answers
     * SESSION_NOT_CREATED. No request is sent either way.
     */
    void updateSession(String targetGameAccountId, NcCallback callback) {
        if (mCreatedSessionInfo != null
                && !TextUtils.isEmpty(targetGameAccountId)
                && TextUtils.equals(targetGameAccountId, mCreatedSessionInfo.optString("game_account_id"))) {
            // logoutInternal runs before loginInternal, so the switch starts from a logged-out
            // state, and the field is cleared only after the stored reply has been used.
            logoutInternal();
            loginInternal(mCreatedSessionInfo);
            mCreatedSessionInfo = null;

            if (callback != null) {
                NcJSONObject resultObj = new NcJSONObject();
                resultObj.put("game_account_id", targetGameAccountId);
                callback.onCompleted(NcResultBuilder.buildSuccess(resultObj));
            }
        } else {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.UPDATE_SESSION, NcError.Error.SESSION_NOT_CREATED));
            }
        }
    }

    /**
     * All session issuance in this class goes through here; the persistence flag is read from
     * NcEnvironment at call time.
     */
    void sessionToken(String authnToken, NcAuthProvider provider, BaseHttpRequest.Listener listener) {
        AuthRequest.login(authnToken, provider, NcEnvironment.get().isPersistent(), listener).execute();
    }

    /**
     * Checks the saved session with the server. When nothing is saved, no request is sent and the
     * answer goes through logoutInternalWithCallback under VERIFY_SESSION. On success, the user
     * and game account ids are written to NcPreference only when non-empty, so an empty field
     * never overwrites a stored value.
     */
    void verifySession(final NcCallback callback) {
        String savedSession = NcPreference.getSession();
        if (TextUtils.isEmpty(savedSession)) {
            logoutInternalWithCallback(NcError.Domain.VERIFY_SESSION, callback);
            return;
        }

        NcHttpRequest.UrlFormatWithSession urlFormat = new NcHttpRequest.UrlFormatWithSession("/sessions/v1.0/%s");
        NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, savedSession);
        NcHttpRequest request = new NcHttpRequest(0, urlFormat, null, ncAccessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                String userId = httpResponse.getData().optString("user_id");
                String gameAccountId = httpResponse.getData().optString("game_account_id");
                String userName = httpResponse.getData().optString("user_name");
                String loginName = httpResponse.getData().optString("login_name");

                if (!TextUtils.isEmpty(userId)) {
                    NcPreference.putUserId(userId);
                }
                if (!TextUtils.isEmpty(gameAccountId)) {
                    // set game_account_id to preference using verify session response
                    NcPreference.putGameAccountId(gameAccountId);
                }

                // If external_account is present but its auth_provider_code is empty or missing,
                // Plaync's code is stored. If external_account is absent, the stored provider code
                // is left unchanged.
                JSONObject external_account = httpResponse.getData().optJSONObject("external_account");
                if (external_account != null) {
                    String authProviderCode = external_account.optString("auth_provider_code");
                    NcPreference.putAuthProviderCode(TextUtils.isEmpty(authProviderCode)
                            ? NcAuthProvider.Plaync.getCode()
                            : authProviderCode);
                }

                // The caller's result is keyed by isBasedOnUserId in the same way as createSession
                // and SessionTokenListener.
                if (callback != null) {
                    NcJSONObject resultObj = new NcJSONObject();
                    if (NcEnvironment.get().isBasedOnUserId()) {
                        resultObj.put("user_id", userId);
                    } else {
                        resultObj.put("game_account_id", gameAccountId);
                    }
                    resultObj.put("user_name", userName);
                    resultObj.put("login_name", loginName);

                    callback.onCompleted(NcResultBuilder.buildSuccess(resultObj));
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                // checkSessionError runs first, and the caller receives whatever response it
                // passes to the CheckSessionCallback.
                checkSessionError(httpResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errHttpResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.VERIFY_SESSION, errHttpResponse));
                        }
                    }
                });
            }
        });
        request.execute();
    }

    /**
     * Returns null when neither a session nor a secret is stored; otherwise it returns an object
     * with whichever of them is non-null. Example: session "s" and no secret gives
     * {"session":"s"}. Only null is tested, so empty strings are included.
     */
    JSONObject getCurrentSession() {
        final String session = NcPreference.getSession();
        final String sessionSecret = NcPreference.getSessionSecret();
        JSONObject jsonObject = null;
        if (session != null || sessionSecret != null) {
            try {
                jsonObject = new JSONObject();
                if (session != null) {
                    jsonObject.put("session", session);
                }
                if (sessionSecret != null) {
                    jsonObject.put("session_secret", sessionSecret);
                }
            } catch (JSONException e) {
                // A JSONException is logged and turns the result into null rather than a partial
                // object.
                LogUtils.e(TAG, "getCurrentSession", e);
                jsonObject = null;
            }
        }
        return jsonObject;
    }

    void logout(final BaseHttpRequest.Listener otherListener) {
        logout(null, otherListener);
    }

    void logout(final NcCallback callback) {
        logout(callback, null);
    }

    /**
     * With no saved session, only the local logout runs and success is reported, without a
     * request. With a saved session, the server logout runs, and the local logout plus a success
     * callback follow on either outcome. Only otherListener learns whether the server call failed.
     */
    void logout(final NcCallback callback, final BaseHttpRequest.Listener otherListener) {
        String savedSession = NcPreference.getSession();
        if (TextUtils.isEmpty(savedSession)) {
            logoutInternal();
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
            return;
        }

        AuthRequest.logout(savedSession, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                // Local state is cleared before either listener runs, so both of them run after
                // the logout.
                logoutInternal();
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
                if (otherListener != null) {
                    otherListener.onResponse(httpResponse);
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                // the local logout is done and reported as success even when the server call fails
                logoutInternal();
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
                if (otherListener != null) {
                    otherListener.onError(httpResponse);
                }
            }
        }).execute();
    }

    void authnToken(final String issuerCode, final BaseHttpRequest.Listener otherListener) {
        authnToken(issuerCode, null, otherListener);
    }

    void authnToken(final String issuerCode, final NcCallback callback) {
        authnToken(issuerCode, callback, null);
    }

    /**
     * Asks for an authentication token for issuerCode, using the saved session as read. On
     * success, otherListener gets the raw response before callback gets a result holding only
     * authn_token. On error, both receive the response handed on by checkSessionError, again with
     * otherListener first.
     */
    void authnToken(final String issuerCode, final NcCallback callback, final BaseHttpRequest.Listener otherListener) {
        String savedSession = NcPreference.getSession();
        AuthRequest.getAuthnToken(issuerCode, savedSession, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                if (otherListener != null) {
                    otherListener.onResponse(httpResponse);
                }

                if (callback != null) {
                    String authnToken = httpResponse.getData().optString("authn_token");
                    NcJSONObject resultObj = new NcJSONObject();
                    resultObj.put("authn_token", authnToken);
                    callback.onCompleted(NcResultBuilder.buildSuccess(resultObj));
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                checkSessionError(httpResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errHttpResponse) {
                        if (otherListener != null) {
                            otherListener.onError(errHttpResponse);
                        }

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.AUTHN_TOKEN, errHttpResponse));
                        }
                    }
                });
            }
        }).execute();
    }

    /**
     * Requests an app-level token: an APP access token with no value, grant_type 2 and the app id.
     * Both outcomes go straight to listener without checkSessionError, since no session is used.
     */
    void oauthToken(final BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);

        NcJSONObject body = new NcJSONObject();
        body.put("grant_type", 2);
        body.put("app_id", NcMobileSdk.getAppId());

        NcHttpRequest request = new NcHttpRequest(1,
                "/oauth2/v1.0/token", body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                if (listener != null) {
                    listener.onResponse(httpResponse);
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                if (listener != null) {
                    listener.onError(httpResponse);
                }
            }
        });
        request.execute();
    }

    /**
     * Attaches a provider's token to the saved session. The session is formatted into the path and
     * also used as the SESSION access token. Errors go through checkSessionError before reaching
     * listener.
     */
    void putAccessTokenByProvider(String authnToken, NcAuthProvider provider,
                                  final BaseHttpRequest.Listener listener) {
        String session = NcPreference.getSession();
        String API_NEW_SESSION = "/sessions/v1.0/%s/access_token";
        String url = String.format(API_NEW_SESSION, session);
        NcJSONObject body = new NcJSONObject();
        body.put("auth_provider_code", provider.getCode());
        body.put("authn_token", authnToken);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcHttpRequest request = new NcHttpRequest(2, url, body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                if (listener != null) {
                    listener.onResponse(httpResponse);
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                checkSessionError(httpResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errHttpResponse) {
                        if (listener != null) {
                            listener.onError(errHttpResponse);
                        }
                    }
                });
            }
        });
        request.execute();
    }

    /**
     * The result holds is_user_changeable under the key "result", defaulting to 0 when the field
     * is absent or not numeric. An empty session is answered through logoutInternalWithCallback
     * without a request.
     */
    void getGameAccountIdMovableState(final NcCallback callback) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.GET_GAME_ACCOUNT_ID_MOVABLE_STATE, callback);
            return;
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcHttpRequest request = new NcHttpRequest(0, "/users/v1.0/me/game_accounts/move;check",
                null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                // With no callback, the reply is ignored and nothing is stored.
                if (callback == null) {
                    return;
                }

                JSONObject jsonObject = httpResponse.getData();
                NcJSONObject resultObj = new NcJSONObject();
                resultObj.put("result", jsonObject.optInt("is_user_changeable", 0));
                callback.onCompleted(NcResultBuilder.buildSuccess(resultObj));
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                checkSessionError(httpResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errHttpResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_GAME_ACCOUNT_ID_MOVABLE_STATE,
                                    errHttpResponse));
                        }
                    }
                });
            }
        });
        request.execute();
    }

    // Only requests a guest token; no session is created here.
    private void getGuestToken(final BaseHttpRequest.Listener listener) {
        NcJSONObject body = new NcJSONObject();
        body.put("app_id", NcMobileSdk.getAppId());

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        // The APP token and the app id in the body identify the application. The listener gets the
        // raw reply, so each caller reads authn_token itself and decides whether to store it.
        NcHttpRequest request = new NcHttpRequest(1, "/sessions/v1.0/guest_token", body, accessToken, listener);
        request.execute();
    }

    boolean removeGuestToken() {
        // Returns whatever NcPreference reports for the removal.
        return NcPreference.removeGuestToken();
    }

    /**
     * Links a provider account to the current user with the saved session. Unlike
     * associateAccount, it does not update the stored provider code on success.
     */
    void linkExternalAccount(NcAuthProvider provider, String authnToken, final BaseHttpRequest.Listener listener) {
        String session = NcPreference.getSession();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject body = new NcJSONObject();
        body.put("auth_provider_code", provider.getCode());
        body.put("authn_token", authnToken);
        body.put("app_id", NcMobileSdk.getAppId());

        NcHttpRequest request = new NcHttpRequest(1,
                "/users/v1.0/me/external_account/link", body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                if (listener != null) {
                    listener.onResponse(httpResponse);
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                checkSessionError(httpResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errHttpResponse) {
                        if (listener != null) {
                            listener.onError(errHttpResponse);
                        }
                    }
                });
            }
        });
        request.execute();
    }

    @Deprecated
    void associateAccount(final NcAuthProvider provider, String authnToken, final BaseHttpRequest.Listener listener) {
        String session = NcPreference.getSession();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject body = new NcJSONObject();
        body.put("auth_provider_code", provider.getCode());
        body.put("authn_token", authnToken);
        body.put("app_id", NcMobileSdk.getAppId());
        NcHttpRequest request = new NcHttpRequest(1, "/users/v1.0/me/account/credentials", body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                if (listener != null) {
                    listener.onResponse(httpResponse);
                }
                updateAuthProviderCode(provider.getCode());
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                checkSessionError(httpResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errHttpResponse) {
                        if (listener != null) {
                            listener.onError(errHttpResponse);
                        }
                    }
                });
            }
        });
        request.execute();
    }

    /**
     * Starts a move and returns its token_secret as transfer_code. The token_id from the same
     * reply is not passed on, so moveGameAccountIdByTransferCode later sends the secret alone.
     */
    void createTransferCode(final NcCallback callback) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.CREATE_TRANSFER_CODE, callback);
            return;
        }

        startMovingGameAccountIdInternal(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                String transferCode = httpResponse.getData().optString("token_secret");
                NcJSONObject resultObj = new NcJSONObject();
                resultObj.put("transfer_code", transferCode);

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(resultObj));
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.CREATE_TRANSFER_CODE, httpResponse));
                }
            }
        });
    }

    /**
     * Finishes a move with the transfer code as token_secret and no token_id, using the saved
     * session. On success, the returned game_account_id is stored through updateGameAccountId
     * before the caller is told. Errors do not go through checkSessionError, because
     * finishMovingGameAccountIdInternal does not call it.
     */
    void moveGameAccountIdByTransferCode(String transferCode, final NcCallback callback) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.MOVE_GAME_ACCOUNT_ID_BY_TRANSFER_CODE, callback);
            return;
        }

        finishMovingGameAccountIdInternal(transferCode, null, session, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                String gameAccountId = httpResponse.getData().optString("game_account_id");

                NcJSONObject resultObj = new NcJSONObject();
                resultObj.put("game_account_id", gameAccountId);

                updateGameAccountId(gameAccountId);

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(resultObj));
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.MOVE_GAME_ACCOUNT_ID_BY_TRANSFER_CODE, httpResponse));
                }
            }
        });
    }

    /**
     * targetContext is formatted straight into the path, and the app id is sent in the body.
     * game_account_id is always put into the result, possibly as an empty string, while user_name
     * and login_name are added only when non-empty.
     */
    void getGameAccountInfoByTransferCode(String targetContext, final NcCallback callback) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.GET_GAME_ACCOUNT_INFO_BY_TRANSFER_CODE, callback);
            return;
        }

        String API_GET_GAME_ACCOUNT_INFO_BY_TRANSFER_CODE = "/users/v1.0/me/game_accounts/%s";
        String path = String.format(API_GET_GAME_ACCOUNT_INFO_BY_TRANSFER_CODE, targetContext);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcJSONObject body = new NcJSONObject();
        body.put("app_id", NcMobileSdk.getAppId());
        NcHttpRequest request = new NcHttpRequest(0, path, body,
                accessToken, new BaseHttpRequest.Listener() {

            @Override
            public void onResponse(HttpResponse httpResponse) {
                if (callback == null) {
                    return;
                }

                NcJSONObject resultObj = new NcJSONObject();
                JSONObject jsonObject = httpResponse.getData();

                String gameAccountId = jsonObject.optString("game_account_id");
                resultObj.put("game_account_id", gameAccountId);

                String userName = jsonObject.optString("user_name");
                String loginName = jsonObject.optString("login_name");
                if (!TextUtils.isEmpty(userName)) {
                    resultObj.put("user_name", userName);
                }
                if (!TextUtils.isEmpty(loginName)) {
                    resultObj.put("login_name", loginName);
                }
                callback.onCompleted(NcResultBuilder.buildSuccess(resultObj));
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                checkSessionError(httpResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errHttpResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_GAME_ACCOUNT_INFO_BY_TRANSFER_CODE, errHttpResponse));
                        }
                    }
                });
            }
        });
        request.execute();
    }

    /**
     * Sends opt_in_sms as 1 or 0 together with the phone number. Success is ignored, and errors go
     * to checkSessionError with a null callback, so nothing is reported to any caller.
     */
    private void putSmsAgreement(boolean isAgreed, String mobilePhoneNumber) {
        String session = NcPreference.getSession();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject body = new NcJSONObject();
        body.put("mobile_phone_number", mobilePhoneNumber);
        body.put("opt_in_sms", isAgreed ? 1 : 0);

        NcHttpRequest request = new NcHttpRequest(2, "/account/v1.0/my/contacts/sms_optin",
                body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                checkSessionError(httpResponse, null);
            }
        });
        request.execute();

        // The sent flag is set right after the request is issued, without waiting for its outcome,
        // so SessionTokenListener does not send the agreement again on later logins.
        NcPreference.putSmsAgreementSentToServer(true);
    }

    /**
     * First step of a move, sent with no body and the saved session. Its reply carries token_id
     * and token_secret for the end step.
     */
    private void startMovingGameAccountIdInternal(final BaseHttpRequest.Listener listener) {
        String session = NcPreference.getSession();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcHttpRequest request = new NcHttpRequest(1,
                "/users/v1.0/me/game_accounts/move;start", null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                if (listener != null) {
                    listener.onResponse(httpResponse);
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                checkSessionError(httpResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errHttpResponse) {
                        if (listener != null) {
                            listener.onError(errHttpResponse);
                        }
                    }
                });
            }
        });
        request.execute();
    }

    /**
     * End step of a move. tokenId is optional and sent only when non-empty. The session is passed
     * in rather than read, so moveGameAccountId can use the created session instead of the saved
     * one. Errors go straight to listener without checkSessionError.
     */
    private void finishMovingGameAccountIdInternal(String tokenSecret, String tokenId,
                                                   String session, final BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject body = new NcJSONObject();
        body.put("token_secret", tokenSecret);
        if (!TextUtils.isEmpty(tokenId)) {
            body.put("token_id", tokenId);
        }

        NcHttpRequest request = new NcHttpRequest(1,
                "/users/v1.0/me/game_accounts/move;end", body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                if (listener != null) {
                    listener.onResponse(httpResponse);
                }
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                if (listener != null) {
                    listener.onError(httpResponse);
                }
            }
        });
        request.execute();
    }

    @Override
    public void onLoggedIn() {
        dismissLoginSelect();
        dismissIntegratedLoginSelect();
    }

    @Override
    public void onLoggedOut() {
    }

    /**
     * isCancellable reaches the builder (close button) and the dialog (back), as in showLoginView.
     */
    void showLogin(Activity activity, List<String> enabledAuthProviderList,
                   boolean isCancellable, final NcCallback callback) {
        // Registers the callback under the same Login id as showLoginView.
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);

        if (mLoginDialog == null) {
            // The dialog is built with the provider list of the first call. A reused dialog keeps
            // that list even if a later call passes a different enabledAuthProviderList.
            mLoginDialog = NcLoginDialog.build(activity, enabledAuthProviderList, isCancellable);
        }

        // Back cancels the dialog only when it is cancelable, as the close button does.
        mLoginDialog.setCancelable(isCancellable);
        mLoginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a cancelled dialog reports USER_CANCELED, under the SHOW_LOGIN domain; any
                // other dismiss only clears the field.
                if (mLoginDialog != null && mLoginDialog.isCancelled()) {
                    if (callback != null) {
                        // when finish by user cancel
                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_LOGIN, NcError.Error.USER_CANCELED));
                    }
                }
                if (mLoginDialog != null) {
                    mLoginDialog = null;
                }
            }
        });
        mLoginDialog.show();
    }

    /**
     * onLoggedIn calls this after dismissLoginSelect, which already clears mLoginDialog, so from
     * there it normally finds null.
     */
    private void dismissIntegratedLoginSelect() {
        if (mLoginDialog != null) {
            mLoginDialog.dismiss();
            mLoginDialog = null;
        }
    }

    /**
     * Only emptiness is checked, not the form of the URL.
     */
    private boolean isValidLoginWebUrl() {
        String loginWebUrl = NcEnvironment.get().getLoginWebUrl();
        return !TextUtils.isEmpty(loginWebUrl);
    }

    /**
     * Logs the message and, when there is a callback, reports it under the given domain with
     * NOT_SET_SERVER_URL and the same message.
     */
    private void responseLoginUrlError(NcError.Domain domain, NcCallback callback) {
        final String message = "Login web url is not set. Please call 'NcMobileSdk.setAddress()'.";
        LogUtils.e(TAG, message);
        if (callback != null) {
            NcResult result = NcResultBuilder.buildError(domain, NcError.Error.NOT_SET_SERVER_URL, message);
            callback.onCompleted(result);
        }
    }

    /**
     * Signs in with a second provider to create a session for another game account without
     * switching the current login. Each case obtains a provider token, then createSessionInternal
     * creates the session and compares it with the current game account id, which is captured here
     * before any network work. A code that matches no case does nothing and never calls callback,
     * and a null code throws, since switching on a null String raises NullPointerException.
     */
    void loginForTransferAccount(final Activity activity, final String targetAuthProviderCode,
                                 final NcCallback callback) {
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, callback);
            return;
        }

        final String currentGameAccountId = UserManager.get().getGameAccountId();
        switch (targetAuthProviderCode) {
            default:
                break;
            case "plaync":
                // loginPlaync with behavior 1 returns only the token, which is then used for the
                // session.
                AuthManager.get().loginPlaync(activity, 1, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/loginPlaync - Error : %s", result.getError());
                            if (callback != null) {
                                setCallbackBuildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginForTransferAccount/loginPlaync - Success. result : %s", result.getData());

                        String authnToken = result.getData().optString("plaync_authn_token");
                        createSessionInternal(authnToken, targetAuthProviderCode,
                                currentGameAccountId, callback);
                    }
                }, 1);
                break;
            case "google":
                // The module is reached through the callback registered under its id. After its
                // login step, a separate token request runs in getGoogleAuthnTokenInternal.
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).
                        callback(Constants.MODULE_GOOGLE_AUTH_LOGIN_GOOGLE, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginGoogle - Error : %s", result.getError());
                                    if (callback != null) {
                                        setCallbackBuildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginForTransferAccount/loginGoogle - Success. result : %s", result.getData());

                                getGoogleAuthnTokenInternal(activity, targetAuthProviderCode,
                                        currentGameAccountId, callback);
                            }
                        }, 1);
                break;
            case "facebook":
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH).
                        callback(Constants.MODULE_FACEBOOK_AUTH_LOGIN_FACEBOOK, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginFacebook - Error : %s", result.getError());
                                    if (callback != null) {
                                        setCallbackBuildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginForTransferAccount/loginFacebook - Success. result : %s", result.getData());

                                getFacebookAuthnTokenInternal(activity, targetAuthProviderCode,
                                        currentGameAccountId, callback);
                            }
                        }, 1);
                break;
            case "gamania":
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH).
                        callback(Constants.MODULE_BEANFUN_AUTH_LOGIN_BEANFUN, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginBeanfun - Error : %s", result.getError());
                                    if (callback != null) {
                                        setCallbackBuildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginForTransferAccount/loginBeanfun - Success. result : %s", result.getData());

                                getBeanfunAuthnTokenInternal(targetAuthProviderCode, currentGameAccountId, callback);
                            }
                        }, 1);

                break;
            case "guest":
                // A stored guest token is used as is. A newly fetched token is saved right away
                // here, because this path does not go through guestLoginInternal's hook.
                final String guestToken = NcPreference.getGuestToken();
                if (!TextUtils.isEmpty(guestToken)) {
                    LogUtils.d(TAG, "loginForTransferAccount/loginGuest - Success. result : %s", guestToken);

                    createSessionInternal(guestToken, targetAuthProviderCode,
                            currentGameAccountId, callback);
                } else {
                    getGuestToken(new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse httpResponse) {
                            JSONObject jsonObject = httpResponse.getData();
                            String authnToken = jsonObject.optString("authn_token");
                            if (TextUtils.isEmpty(authnToken)) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, httpResponse));
                                }
                            } else {
                                LogUtils.d(TAG, "loginForTransferAccount/loginGuest - Success. result : %s", httpResponse);

                                NcPreference.putGuestToken(authnToken);
                                createSessionInternal(authnToken, targetAuthProviderCode,
                                        currentGameAccountId, callback);
                            }
                        }

                        @Override
                        public void onError(HttpResponse httpResponse) {
                            LogUtils.e(TAG, "loginForTransferAccount/loginGuest - Error : %s", httpResponse);
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, httpResponse));
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Asks the module for an authentication token and, if it has one, creates the transfer session
     * from it. Module errors are rewrapped under LOGIN_FOR_TRANSFER_ACCOUNT.
     */
    private void getGoogleAuthnTokenInternal(final Activity activity, final String targetAuthProviderCode,
                                             final String currentGameAccountId, final NcCallback callback) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).callback(Constants.MODULE_GOOGLE_AUTH_GET_GOOGLE_AUTHN_TOKEN,
                activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getGoogleAuthnToken - Error : %s", result.getError());
                            if (callback != null) {
                                setCallbackBuildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginForTransferAccount/getGoogleAuthnToken - Success. result : %s", result.getData());

                        String authn_token = result.getData().optString("authn_token");
                        createSessionInternal(authn_token, targetAuthProviderCode,
                                currentGameAccountId, callback);
                    }
                });
    }

    private void getFacebookAuthnTokenInternal(final Activity activity, final String targetAuthProviderCode,
                                               final String currentGameAccountId, final NcCallback callback) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH).callback(Constants.MODULE_FACEBOOK_AUTH_GET_FACEBOOK_AUTHN_TOKEN,
                activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getFacebookAuthnToken - Error : %s", result.getError());
                            if (callback != null) {
                                setCallbackBuildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginForTransferAccount/getFacebookAuthnToken - Success. result : %s", result.getData());

                        String authn_token = result.getData().optString("authn_token");
                        createSessionInternal(authn_token, targetAuthProviderCode,
                                currentGameAccountId, callback);
                    }
                });
    }

    /**
     * Same pattern as the two methods above, except the module call takes no activity.
     */
    private void getBeanfunAuthnTokenInternal(final String targetAuthProviderCode,
                                              final String currentGameAccountId, final NcCallback callback) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH).callback(Constants.MODULE_BEANFUN_AUTH_GET_BEANFUN_AUTHN_TOKEN,
                new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getGBeanfunAuthnToken - Error : %s", result.getError());
                            if (callback != null) {
                                setCallbackBuildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginForTransferAccount/getGBeanfunAuthnToken - Success. result : %s", result.getData());

                        String authn_token = result.getData().optString("authn_token");
                        createSessionInternal(authn_token, targetAuthProviderCode, currentGameAccountId, callback);
                    }
                });
    }

    /**
     * Reports the new session's ids without logging in. It fails with GAME_ACCOUNT_ID_NOT_FOUND
     * when the current id is null or the new one is empty, and with GAME_ACCOUNT_ID_ARE_THE_SAME
     * when they match, for example current "A" and new "A". createSession reports game_account_id
     * only when isBasedOnUserId is false, so a user-id based setup ends in the not-found branch.
     */
    private void createSessionInternal(String authnToken, String authProviderCode, final String currentGameAccountId, final NcCallback callback) {
        AuthManager.get().createSession(authnToken, NcAuthProvider.get(authProviderCode), new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginForTransferAccount/createSessionInternal - Error : %s", result.getError());
                    if (callback != null) {
                        setCallbackBuildError(NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT, result, callback);
                    }
                    return;
                }

                LogUtils.d(TAG, "loginForTransferAccount/createSessionInternal - Success. result : %s", result.getData());

                JSONObject jsonObject = result.getData();
                String gameAccountId = jsonObject.optString("game_account_id");
                String loginName = jsonObject.optString("login_name");
                String userName = jsonObject.optString("user_name");

                if (currentGameAccountId == null || TextUtils.isEmpty(gameAccountId)) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(
                                NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT.getDomainCode(),
                                NcError.Error.GAME_ACCOUNT_ID_NOT_FOUND.getErrorCode(),
                                "The value of the current gameAccountId or target gameAccountId does not exist."));
                    }
                    return;
                }

                // same as game account transform
                if (currentGameAccountId.equals(gameAccountId)) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(
                                NcError.Domain.LOGIN_FOR_TRANSFER_ACCOUNT.getDomainCode(),
                                NcError.Error.GAME_ACCOUNT_ID_ARE_THE_SAME.getErrorCode(),
                                "The gameAccountId of the account transform is the same."));
                    }
                    return;
                }

                if (callback != null) {
                    NcJSONObject obj = new NcJSONObject();
                    obj.put("game_account_id", gameAccountId);
                    obj.put("user_name", userName);
                    obj.put("login_name", loginName);

                    callback.onCompleted(NcResultBuilder.buildSuccess(obj));
                }
            }
        });
    }

    /**
     * Moves the created session's game account in two server steps and then logs in to it locally.
     * It needs a saved session, otherwise it answers through logoutInternalWithCallback. It also
     * needs mCreatedSessionInfo whose game_account_id equals the non-empty target, otherwise it
     * answers SESSION_NOT_CREATED. The start step uses the saved session, and the end step uses
     * the created session's own session value.
     */
    void moveGameAccountId(final String targetGameAccountId, final NcError.Domain domain, final NcCallback callback) {
        String savedSession = NcPreference.getSession();
        if (TextUtils.isEmpty(savedSession)) {
            logoutInternalWithCallback(domain, callback);
            return;
        }

        if (mCreatedSessionInfo == null
                || TextUtils.isEmpty(targetGameAccountId)
                || !TextUtils.equals(targetGameAccountId, mCreatedSessionInfo.optString("game_account_id"))) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.SESSION_NOT_CREATED));
            }
            return;
        }

        startMovingGameAccountIdInternal(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                String tokenId = httpResponse.getData().optString("token_id");
                String tokenSecret = httpResponse.getData().optString("token_secret");

                NcJSONObject resultObj = new NcJSONObject();
                resultObj.put("token_id", tokenId);
                resultObj.put("token_secret", tokenSecret);

                // automatically call the end api and perform relogin internally
                finishMovingGameAccountIdInternal(tokenSecret, tokenId,
                        mCreatedSessionInfo.optString("session"), new BaseHttpRequest.Listener() {
                            @Override
                            public void onResponse(HttpResponse httpResponse) {
                                String gameAccountId = httpResponse.getData().optString("game_account_id");
                                onSuccessResponse(gameAccountId);
                            }

                            @Override
                            public void onError(HttpResponse httpResponse) {
                                int errorCode = httpResponse.getError().optInt("error");
                                // Session errors on the end step become
                                // MOVE_ACCOUNT_INVALID_SESSION. One listed code is treated as
                                // completed and finishes with the target id, and any other error
                                // is reported unchanged under the caller's domain.
                                if (isSessionError(errorCode)) {
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.MOVE_ACCOUNT_INVALID_SESSION));
                                    }
                                } else if (errorCode == 3780) {
                                    onSuccessResponse(targetGameAccountId);
                                } else {
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(domain, httpResponse));
                                    }
                                }
                            }

                            // Writes the final game_account_id into the created reply, logs in
                            // with it after a local logout, and then clears it so it cannot be
                            // applied twice.
                            private void onSuccessResponse(String gameAccountId) {
                                NcJSONObject resultObj = new NcJSONObject();
                                resultObj.put("game_account_id", gameAccountId);

                                // automatic re-login
                                logoutInternal();
                                mCreatedSessionInfo.put("game_account_id", gameAccountId);
                                loginInternal(mCreatedSessionInfo);
                                mCreatedSessionInfo = null;

                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(resultObj));
                                }
                            }
                        });
            }

            @Override
            public void onError(HttpResponse httpResponse) {
                if (callback == null) {
                    return;
                }
                callback.onCompleted(NcResultBuilder.buildError(domain, httpResponse));
            }
        });
    }

    /**
     * Runs a full login for one provider code and passes the provider result's data on as success.
     * Errors are rewrapped under LOGIN_VIA_AUTH_PROVIDER. A code that matches no case falls
     * through without calling back, and a null code throws.
     */
    void loginViaAuthProviderCode(final Activity activity, final String targetAuthProviderCode,
                                  final NcCallback callback) {
        switch (targetAuthProviderCode) {
            case "plaync":
                // loginViaPlaync with behavior 1, so every failure reaches this callback.
                AuthManager.get().loginViaPlaync(activity, 1, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaPlaync - Error : %s", result.getError());
                            if (callback != null) {
                                setCallbackBuildError(NcError.Domain.LOGIN_VIA_AUTH_PROVIDER, result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaPlaync - Success. result : %s", result.getData());

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                        }
                    }
                }, 1);
                break;
            case "google":
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).
                        callback(Constants.MODULE_GOOGLE_AUTH_LOGIN, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaGoogle - Error : %s", result.getError());
                                    if (callback != null) {
                                        setCallbackBuildError(NcError.Domain.LOGIN_VIA_AUTH_PROVIDER, result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaGoogle - Success. result : %s", result.getData());

                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                }
                            }
                        }, 1);
                break;
            case "facebook":
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH).
                        callback(Constants.MODULE_FACEBOOK_AUTH_LOGIN, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaFacebook - Error : %s", result.getError());
                                    if (callback != null) {
                                        setCallbackBuildError(NcError.Domain.LOGIN_VIA_AUTH_PROVIDER, result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaFacebook - Success. result : %s" + result.getData());

                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                }
                            }
                        }, 1);
                break;
            case "gamania":
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH).
                        callback(Constants.MODULE_BEANFUN_AUTH_LOGIN, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaBeanfun - Error : %s", result.getError());
                                    if (callback != null) {
                                        setCallbackBuildError(NcError.Domain.LOGIN_VIA_AUTH_PROVIDER, result, callback);
                                    }
                                    return;
                                }

                                LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaBeanfun - Success. result : %s", result.getData());

                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                }
                            }
                        }, 1);
                break;
            case "guest":
                // Guest login reuses or fetches the stored guest token through loginViaGuest.
                AuthManager.get().loginViaGuest(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaGuest - Error : %s", result.getError());
                            if (callback != null) {
                                setCallbackBuildError(NcError.Domain.LOGIN_VIA_AUTH_PROVIDER, result, callback);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaGuest - Success. result : %s", result.getData());

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                        }
                    }
                });
                break;
        }
    }

    /**
     * Logs out of the session first. logout reports success even when the server call fails, so
     * this callback always continues: it logs out each initialized provider module and then
     * reports success. The module logouts are started without waiting for them to finish.
     */
    void logoutAll(final Activity activity, final NcCallback callback) {
        AuthManager.get().logout(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                LogUtils.d(TAG, "logoutAll/logout - Success. result : %s", result.getData());

                // checkSdkInitialize is consulted for each provider, so a module that fails the
                // check is not called.
                if (checkSdkInitialize("google")) {
                    googleLogoutInternal(activity);
                }

                if (checkSdkInitialize("google_play_game")) {
                    googlePlayGameLogoutInternal(activity);
                }

                if (checkSdkInitialize("facebook")) {
                    facebookLogoutInternal();
                }

                if (checkSdkInitialize("gamania")) {
                    beanfunLogoutInternal();
                }

                if (checkSdkInitialize("twitter")) {
                    twitterLogoutInternal();
                }

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
            }
        });
    }

    private void googleLogoutInternal(final Activity activity) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).
                callback(Constants.MODULE_GOOGLE_AUTH_LOGOUT, activity, null);
    }

    private void googlePlayGameLogoutInternal(Activity activity) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).
                callback(Constants.MODULE_GOOGLE_PLAY_GAME_LOGOUT, activity, null);
    }

    private void facebookLogoutInternal() {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH).
                callback(Constants.MODULE_FACEBOOK_AUTH_LOGOUT, null);
    }

    /**
     * Only this module logout reports back, and its outcome is just logged.
     */
    private void beanfunLogoutInternal() {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH).
                callback(Constants.MODULE_BEANFUN_AUTH_LOGOUT, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "logoutAll/beanfunLogout - Error : %s", result.getError());
                            return;
                        }

                        LogUtils.d(TAG, "logoutAll/beanfunLogout - Success. result : %s", result.getData());
                    }
                });
    }

    private void twitterLogoutInternal() {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_TWITTER_AUTH).
                callback(Constants.MODULE_TWITTER_AUTH_LOGOUT, null);
    }

    /**
     * Default handling for session issuance, which subclasses extend through the onPreResponse and
     * onPreError hooks. On success it logs in, runs the hook, reports ids keyed by
     * isBasedOnUserId, and then sends a pending SMS agreement. On error it runs the hook before
     * reporting the error under its domain.
     */
    public static class SessionTokenListener implements BaseHttpRequest.Listener {
        private NcCallback mCallback;
        private NcError.Domain mDomain;

        SessionTokenListener(NcCallback callback, NcError.Domain domain) {
            mCallback = callback;
            mDomain = domain;
        }

        @Override
        public void onResponse(HttpResponse httpResponse) {
            // loginInternal runs before the hook and before the callback, so both of them run
            // after the login.
            AuthManager.get().loginInternal(httpResponse.getData());
            onPreResponse(httpResponse);

            NcJSONObject obj = new NcJSONObject();
            if (NcEnvironment.get().isBasedOnUserId()) {
                obj.put("user_id", httpResponse.getData().optString("user_id"));
            } else {
                obj.put("game_account_id", httpResponse.getData().optString("game_account_id"));
            }
            obj.put("login_name", httpResponse.getData().optString("login_name"));
            obj.put("user_name", httpResponse.getData().optString("user_name"));
            if (mCallback != null) {
                mCallback.onCompleted(NcResultBuilder.buildSuccess(obj));
            }

            Boolean isAgreed = NcPreference.getSmsAgreement();
            String phoneNumber = NcPreference.getPhoneNumberForSmsReception();
            // The agreement is sent once, and only when it has not been sent yet, an agreement
            // value exists and a phone number is stored. putSmsAgreement then sets the sent flag.
            if (!NcPreference.getSmsAgreementSentToServer() && isAgreed != null && !TextUtils.isEmpty(phoneNumber)) {
                AuthManager.get().putSmsAgreement(isAgreed, phoneNumber);
            }
        }

        @Override
        public void onError(HttpResponse httpResponse) {
            // The hook runs first, so for example guest token cleanup has finished before the
            // caller sees the error.
            onPreError(httpResponse);
            if (mCallback != null) {
                mCallback.onCompleted(NcResultBuilder.buildError(mDomain, httpResponse));
            }
        }

        public void onPreResponse(HttpResponse httpResponse) {
        }

        public void onPreError(HttpResponse httpResponse) {
        }
    }
}
