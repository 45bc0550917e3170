/*
 * Handles Google and Google Play Games sign-in for the SDK. A singleton registered under
 * MODULE_GOOGLE_AUTH receives module requests and routes each one to an entry method. Each entry
 * method fills a fresh LoginInfo and runs a chain of Operator steps. The bridge step registers a
 * GOOGLE_LOGIN callback and asks GoogleBridge to sign in. When the result arrives, it
 * Base64-encodes the token and hands the LoginInfo to the next step, which exchanges it with
 * AuthManager for a session or an account link; with no next step the raw token goes straight to
 * the caller's NcCallback.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.Operator;
import com.sybenex.android.mop.utils.DialogUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * Singleton whose Operator fields are shared by every call, including the step each one chains to,
 * so per-call data lives only in the LoginInfo that each entry method creates.
 */
class GoogleAuthManager extends BaseManager {
    private static final String TAG = GoogleAuthManager.class.getSimpleName();

    /**
     * Volatile so that the double-checked lazy creation in get() publishes a fully constructed
     * instance to other threads.
     */
    private static volatile GoogleAuthManager mInstance;

    /**
     * The first call builds the instance, which also registers the module callback. The second
     * null check inside the lock stops two threads that both saw null from building two instances.
     */
    public static GoogleAuthManager get() {
        if (mInstance == null) {
            synchronized (GoogleAuthManager.class) {
                if (mInstance == null) {
                    mInstance = new GoogleAuthManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Instance field initializers, including internalCallback and the Operators, run before this
     * constructor body, so the callback registered here is already non-null.
     */
    private GoogleAuthManager() {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH, internalCallback);
    }

    /**
     * objects[0] is the command constant, objects[1] the Activity, objects[2] the callback or
     * listener, and objects[3] the login behavior for the commands that take it. An unlisted
     * command does nothing, and every case returns null.
     */
    private InternalCallback internalCallback = new InternalCallback() {
        public Object callback(Object... objects) {
            switch ((Integer)objects[0]) {
                case Constants.MODULE_GOOGLE_PLAY_GAME_AUTH_LOGIN:
                    loginViaGooglePlayGame((Activity)objects[1], (NcCallback)objects[2], (Integer)objects[3]);
                    break;
                case Constants.MODULE_GOOGLE_AUTH_LOGIN:
                    loginViaGoogle((Activity)objects[1], (NcCallback)objects[2], (Integer)objects[3]);
                    break;
                case Constants.MODULE_GOOGLE_AUTH_LOGOUT:
                    logoutGoogle((Activity)objects[1], (NcCallback)objects[2]);
                    break;
                case Constants.MODULE_GOOGLE_AUTH_ASSOCIATE_ACCOUNT:
                    // The association request carries a listener rather than an NcCallback, so
                    // callback is passed as null and results reach only the listener.
                    associateGoogle((Activity)objects[1], (BaseHttpRequest.Listener)objects[2], null, (Integer)objects[3]);
                    break;
                case Constants.MODULE_GOOGLE_AUTH_GET_GOOGLE_AUTHN_TOKEN:
                    getGoogleAuthnToken((Activity)objects[1], (NcCallback)objects[2]);
                    break;
                case Constants.MODULE_GOOGLE_AUTH_LOGIN_GOOGLE:
                    loginGoogle((Activity)objects[1], (NcCallback)objects[2], (Integer)objects[3]);
                    break;
                case Constants.MODULE_GOOGLE_PLAY_GAME_LOGOUT:
                    logoutGooglePlayGame((Activity)objects[1], (NcCallback)objects[2]);
                    break;

            }
            return null;
        }
    };

    //Server Login
    private final Operator googleLogin = new Operator() {
        @Override
        public void perform(Object... args) {
            final LoginInfo loginInfo = (LoginInfo)args[0];
            // Exchanges the Base64 token for a session through AuthManager, giving the listener
            // the caller's callback and error domain. The handlers below add cleanup plus the UI
            // steps chosen by loginBehavior.
            AuthManager.get().sessionToken(loginInfo.token, NcAuthProvider.Google,
                    new AuthManager.SessionTokenListener(loginInfo.callback, loginInfo.errorDomain) {
                        @Override
                        public void onPreResponse(HttpResponse response) {
                            // The raw code is cleared and GOOGLE_LOGIN_FINISH fired before any
                            // behavior-specific step, so the sign-in is ended whichever branch
                            // follows.
                            clearAuthorizationCode(loginInfo.authorizationCode);
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);

                            // Behavior 1 needs nothing more here; behavior 3 resets the login
                            // dialog's running flag; any other value does neither.
                            switch (loginInfo.loginBehavior) {
                                case 1:
                                    break;
                                case 3:
                                    if (NcLoginDialog.ShowLoginStatus.getInstance().isRunning()) {
                                        NcLoginDialog.ShowLoginStatus.getInstance().setRunning(false);
                                    }
                                    break;
                            }
                        }

                        @Override
                        public void onError(HttpResponse response) {
                            int errorCode = response.getError().optInt("error");
                            // A failed exchange also signs out through the bridge. For behavior 1
                            // the error, built from the response, goes to the callback. For
                            // behavior 3 the failure dialog shows the response's "error" code and
                            // the running flag is reset. Any other behavior reports nothing here.
                            clearAuthorizationCode(loginInfo.authorizationCode);
                            logout();
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);

                            switch (loginInfo.loginBehavior) {
                                case 1:
                                    if (loginInfo.callback != null) {
                                        loginInfo.callback.onCompleted(NcResultBuilder.buildError(loginInfo.errorDomain, response));
                                    }
                                    break;
                                case 3:
                                    errorCode = response.getError().optInt("error");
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

    private final Operator associateGoogle = new Operator() {
        @Override
        public void perform(Object... args) {
            final LoginInfo loginInfo = (LoginInfo)args[0];

            // Links the signed-in Google account using the Base64 token from googlePlusLogin. The
            // listener is told first, then the callback; on success the callback's result holds
            // google_user_id only when the sign-in returned a non-empty user id, otherwise it is
            // an empty object.
            AuthManager.get().associateAccount(NcAuthProvider.Google, loginInfo.token, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse resp) {
                    clearAuthorizationCode(loginInfo.authorizationCode);
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                    if (loginInfo.listener != null) {
                        loginInfo.listener.onResponse(resp);
                    }
                    if (loginInfo.callback != null) {
                        NcJSONObject result = new NcJSONObject();
                        if (!TextUtils.isEmpty(loginInfo.userId)) {
                            result.put("google_user_id", loginInfo.userId);
                        }
                        loginInfo.callback.onCompleted(NcResultBuilder.buildSuccess(result));
                    }
                }

                @Override
                public void onError(HttpResponse resp) {
                    // Failure follows the same order as googleLogin's: clear the code, sign out
                    // through the bridge, fire GOOGLE_LOGIN_FINISH, then pass the response to the
                    // listener and an error built from it to the callback.
                    final int errorCode = resp.getError().optInt("error");
                    clearAuthorizationCode(loginInfo.authorizationCode);
                    logout();
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                    if (loginInfo.listener != null) {
                        loginInfo.listener.onError(resp);
                    }
                    if (loginInfo.callback != null) {
                        loginInfo.callback.onCompleted(NcResultBuilder.buildError(loginInfo.errorDomain, resp));
                    }
                }
            });
        }
    };

    /**
     * Signs out of Google through the bridge; used after a failed server step.
     */
    private void logout() {
        GoogleBridge.get().logout();
    }

    private final Operator googlePlayGameConnectOrSignIn = new Operator() {
        @Override
        public void perform(Object... args) {
            final LoginInfo loginInfo = (LoginInfo)args[0];

            // The bridge answers through GOOGLE_LOGIN. objects[0] is success; objects[1] is the
            // token on success or an int error code on failure, and objects[2] may hold a message.
            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN, new InternalCallback() {
                @Override
                public Object callback(Object... objects) {
                    final boolean result = (boolean)objects[0];
                    if (result == true) {
                        String token = (String)objects[1];
                        LogUtils.d(TAG, "googlePlayGameConnectOrSignIn[type=%d]", loginInfo.type);
                        String encodedToken = null;
                        // The token is prefixed by its kind and Base64-encoded without line
                        // breaks. For example, type 1 with code "abc" becomes "code=abc", sent as
                        // Y29kZT1hYmM=; type 2 uses "id_token=". Any other type leaves the token
                        // null, and the entry methods only pass 1 or 2.
                        if (loginInfo.type == 1) {
                            encodedToken = Base64.encodeToString(("code=" + token).getBytes(), Base64.NO_WRAP);
                        } else if (loginInfo.type == 2) {
                            encodedToken = Base64.encodeToString(("id_token=" + token).getBytes(), Base64.NO_WRAP);
                        }
                        // The raw value is kept in authorizationCode so the server step can clear
                        // it through the bridge once the server has replied.
                        loginInfo.authorizationCode = token;
                        loginInfo.token = encodedToken;
                        // nextOperator is read when the result arrives, not when perform ran, so
                        // setNext must come before perform. With no next step the caller gets the
                        // raw, unencoded token under google_auth_code or google_id_token.
                        if (nextOperator != null) {
                            nextOperator.perform(loginInfo);
                        } else {
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                            if (loginInfo.callback != null) {
                                NcJSONObject resp = new NcJSONObject();
                                if (loginInfo.type == 1) {
                                    resp.put("google_auth_code", token);
                                } else if (loginInfo.type == 2) {
                                    resp.put("google_id_token", token);
                                }
                                loginInfo.callback.onCompleted(NcResultBuilder.buildSuccess(resp));
                            }
                        }
                    } else {
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                        final int errorCode = (int)objects[1];
                        // Behavior 1 hands the error to the callback. Behavior 3 shows a dialog
                        // instead, or nothing if the user canceled, and then resets the dialog's
                        // running flag. Any other value only fires the finish signal.
                        switch (loginInfo.loginBehavior) {
                            case 1:
                                setErrorCallback(loginInfo, objects);
                                break;
                            case 3:
                                if (errorCode == NcError.Error.USER_CANCELED.getErrorCode()) {
                                    //DO NOTHING
                                } else if (errorCode == NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getErrorCode()) {
                                    DialogUtils.showGooglePlayServicesNotAvailableView(loginInfo.activity, errorCode);
                                } else {
                                    DialogUtils.showLoginFailView(loginInfo.activity, errorCode);
                                }

                                if (NcLoginDialog.ShowLoginStatus.getInstance().isRunning()) {
                                    NcLoginDialog.ShowLoginStatus.getInstance().setRunning(false);
                                }
                                break;
                        }
                    }
                    return null;
                }
            });

            Bundle extras = new Bundle();
            // The web client id comes from the app's ncmop_google_web_client_id string resource.
            // The callback is registered before the bridge call, so even a result delivered during
            // that call finds it.
            extras.putString("extra_key_web_client_id", NcMobileSdk.getApplicationContext().getString(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(),"ncmop_google_web_client_id")));
            GoogleBridge.get().loginGooglePlayGameOrSignIn(loginInfo.activity, extras, loginInfo.type);
        }
    };

    private final Operator googlePlayGameConnectOrSignInBack = new Operator() {
        @Override
        public void perform(Object... args) {
            final LoginInfo loginInfo = (LoginInfo)args[0];

            // Same success path as googlePlayGameConnectOrSignIn, but every failure goes to
            // setErrorCallback whatever loginBehavior is, with no dialogs and no running-flag
            // reset.
            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN, new InternalCallback() {
                @Override
                public Object callback(Object... objects) {
                    final boolean result = (boolean)objects[0];
                    if (result == true) {
                        String token = (String)objects[1];
                        LogUtils.d(TAG, "googlePlayGameConnectOrSignIn[type=%d]", loginInfo.type);
                        String encodedToken = null;
                        if (loginInfo.type == 1) {
                            encodedToken = Base64.encodeToString(("code=" + token).getBytes(), Base64.NO_WRAP);
                        } else if (loginInfo.type == 2) {
                            encodedToken = Base64.encodeToString(("id_token=" + token).getBytes(), Base64.NO_WRAP);
                        }
                        loginInfo.authorizationCode = token;
                        loginInfo.token = encodedToken;
                        if (nextOperator != null) {
                            nextOperator.perform(loginInfo);
                        } else {
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                            if (loginInfo.callback != null) {
                                NcJSONObject resp = new NcJSONObject();
                                if (loginInfo.type == 1) {
                                    resp.put("google_auth_code", token);
                                } else if (loginInfo.type == 2) {
                                    resp.put("google_id_token", token);
                                }
                                loginInfo.callback.onCompleted(NcResultBuilder.buildSuccess(resp));
                            }
                        }
                    } else {
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                        final int errorCode = (int)objects[1];
                        setErrorCallback(loginInfo, objects);
                    }
                    return null;
                }
            });

            Bundle extras = new Bundle();
            extras.putString("extra_key_web_client_id", NcMobileSdk.getApplicationContext().getString(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(),"ncmop_google_web_client_id")));
            GoogleBridge.get().loginGooglePlayGameOrSignIn(loginInfo.activity, extras, loginInfo.type);
        }
    };

    private final Operator googlePlusLogin = new Operator() {
        @Override
        public void perform(Object... args) {
            final LoginInfo loginInfo = (LoginInfo)args[0];
            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN, new InternalCallback() {
                @Override
                public Object callback(Object... objects) {
                    final boolean result = (boolean)objects[0];
                    if (result == true) {
                        // Here objects[2] is the Google user id, and the whole token is
                        // Base64-encoded with no prefix, unlike the Play Games step.
                        String token = (String)objects[1];
                        String userId = (String)objects[2];
                        String encodedToken = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
                        LogUtils.d(TAG, "userId=" + userId);

                        loginInfo.authorizationCode = token;
                        loginInfo.userId = userId;
                        loginInfo.token = encodedToken;
                        // A next step is required here. associateGoogle, the only entry method
                        // that runs this step, always chains the associate operator first, and
                        // that operator fires GOOGLE_LOGIN_FINISH.
                        nextOperator.perform(loginInfo);
                    } else {
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                        final int errorCode = (int)objects[1];
                        // The association's listener hears of a failed sign-in too, as it does of
                        // a failed association.
                        if (loginInfo.listener != null) {
                            loginInfo.listener.onError(new HttpResponse(null, null, NcError.buildErrorJsonObject(
                                    NcError.Error.getError(errorCode), objects.length >= 3 ? (String)objects[2] : null)));
                        }

                        // Failure handling matches googlePlayGameConnectOrSignIn's, except that
                        // the dialog's running flag is not reset.
                        switch (loginInfo.loginBehavior) {
                            case 1:
                                setErrorCallback(loginInfo, objects);
                                break;
                            case 3:
                                if (errorCode == NcError.Error.USER_CANCELED.getErrorCode()) {
                                    //DO NOTHING
                                } else if (errorCode == NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getErrorCode()) {
                                    DialogUtils.showGooglePlayServicesNotAvailableView(loginInfo.activity, errorCode);
                                } else {
                                    DialogUtils.showLoginFailView(loginInfo.activity, errorCode);
                                }
                                break;
                        }
                    }
                    return null;
                }
            });

            Bundle extras = new Bundle();
            // Along with the web client id, the bridge is told whether Google Play is enabled in
            // the SDK's preferences.
            extras.putBoolean("extra_key_is_google_play", NcPreference.getGooglePlayEnabled());
            extras.putString("extra_key_web_client_id", NcMobileSdk.getApplicationContext().getString(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(),"ncmop_google_web_client_id")));

            GoogleBridge.get().login(loginInfo.activity, extras);
        }
    };

    /**
     * Per-call state passed from step to step. token holds the Base64 value sent to the server and
     * authorizationCode the raw bridge token cleared afterwards; userId is set only by
     * googlePlusLogin. type 1 selects the code= prefix and 2 the id_token= prefix; listener is
     * used only on the association path.
     */
    class LoginInfo {
        public Activity activity;
        public NcError.Domain errorDomain;
        public String token;
        public String userId;
        public String authorizationCode;
        public BaseHttpRequest.Listener listener;
        public NcCallback callback;
        public int type;
        public int loginBehavior;
    }

    /**
     * 구글 플레이 게임 로그인 후 auth code를 받아오는 기능 및 서버 로그인.
     */
    void loginViaGooglePlayGame(Activity activity, NcCallback callback, @LoginManager.NcLoginBehavior int loginBehavior) {
        // Type 1 asks the bridge for an auth code, and chaining googleLogin turns that code into a
        // server session, with errors reported under LOGIN_VIA_GOOGLE_PLAY_GAME.
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.activity = activity;
        loginInfo.callback = callback;
        loginInfo.loginBehavior = loginBehavior;
        loginInfo.errorDomain = NcError.Domain.LOGIN_VIA_GOOGLE_PLAY_GAME;
        loginInfo.type = 1;
        googlePlayGameConnectOrSignIn.setNext(googleLogin);
        googlePlayGameConnectOrSignIn.perform(loginInfo);
    }

    /**
     * 구글로그인 후 idToken을 받아오는 기능 및 서버 로그인.
     */
    void loginViaGoogle(Activity activity, NcCallback callback, @LoginManager.NcLoginBehavior int loginBehavior) {
        // Same chain as loginViaGooglePlayGame but with type 2, so the bridge sign-in yields an id
        // token, sent with the id_token= prefix.
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.activity = activity;
        loginInfo.callback = callback;
        loginInfo.loginBehavior = loginBehavior;
        loginInfo.errorDomain = NcError.Domain.LOGIN_VIA_GOOGLE;
        loginInfo.type = 2;
        googlePlayGameConnectOrSignIn.setNext(googleLogin);
        googlePlayGameConnectOrSignIn.perform(loginInfo);
    }


    /**
     * 구글 플레이 게임 연결 후 auth code를 callback으로 전달한다. 서버 로그인은 수행하지 않는다.
     */
    void loginGooglePlayGame(Activity activity, NcCallback callback, @LoginManager.NcLoginBehavior int loginBehavior) {
        // setNext(null) stops the chain after the bridge step, so the callback receives
        // google_auth_code with the raw code and no session is created.
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.activity = activity;
        loginInfo.callback = callback;
        loginInfo.loginBehavior = loginBehavior;
        loginInfo.errorDomain = NcError.Domain.LOGIN_GOOGLE_PLAY_GAME;
        loginInfo.type = 1;
        googlePlayGameConnectOrSignIn.setNext(null);
        googlePlayGameConnectOrSignIn.perform(loginInfo);
    }

    /**
     * 구글 로그인 후 idToken을 callback으로 전달한다. 서버 로그인은 수행하지 않는다.
     */
    void loginGoogle(Activity activity, NcCallback callback, @LoginManager.NcLoginBehavior int loginBehavior) {
        // Like loginGooglePlayGame but with type 2, so the callback receives google_id_token.
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.activity = activity;
        loginInfo.callback = callback;
        loginInfo.loginBehavior = loginBehavior;
        loginInfo.errorDomain = NcError.Domain.LOGIN_GOOGLE;
        loginInfo.type = 2;
        googlePlayGameConnectOrSignIn.setNext(null);
        googlePlayGameConnectOrSignIn.perform(loginInfo);
    }

    /**
     * 구글(구글플러스) 로그인 후 받은 토큰으로 계정을 연동한다. 서버 로그인은 수행하지 않는다.
     */
    @Deprecated
    void associateGoogle(Activity activity, BaseHttpRequest.Listener listener, NcCallback callback, @LoginManager.NcLoginBehavior int loginBehavior) {
        // type stays 0 here, since googlePlusLogin never reads it. Chaining associateGoogle turns
        // the sign-in token into an account link.
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.activity = activity;
        loginInfo.listener = listener;
        loginInfo.callback = callback;
        loginInfo.loginBehavior = loginBehavior;
        loginInfo.errorDomain = NcError.Domain.ASSOCIATE_GOOGLE;
        googlePlusLogin.setNext(associateGoogle);
        googlePlusLogin.perform(loginInfo);
    }

    /**
     * 구글플레이게임 로그아웃
     */
    void logoutGooglePlayGame(Activity activity, NcCallback callback) {
        // Success is reported whatever the bridge passes to GOOGLE_LOGOUT; logoutGoogle registers
        // under the same id.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, new InternalCallback() {
            @Override
            public Object callback(Object... objects) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
                return null;
            }
        });
        GoogleBridge.get().logoutGooglePlayGame(activity);
    }

    void getGooglePlayGameLoginState(Activity activity, NcCallback callback) {
        // On success objects[1] says whether the player is signed in, reported as result 1 or 0,
        // so true gives {"result":1}. On failure objects[1] and objects[2] must hold the error
        // code and message. With a null callback the answer is ignored, but the bridge is still
        // asked.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK, new InternalCallback() {
            @Override
            public Object callback(Object... objects) {
                if (callback != null) {
                    boolean result = (boolean)objects[0];
                    if (result == true) {
                        boolean loggedIn = (boolean)objects[1];
                        int resultCode = loggedIn ? 1 : 0;
                        NcJSONObject resp = new NcJSONObject();
                        LogUtils.d(TAG, "result=%d", resultCode);
                        resp.put("result", resultCode);
                        callback.onCompleted(NcResultBuilder.buildSuccess(resp));
                    } else {
                        int errorCode = (int)objects[1];
                        String message = (String)objects[2];
                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_GOOGLE_PLAY_GAME_LOGIN_STATE, NcError.Error.getError(errorCode), message));
                    }
                }
                return null;
            }
        });
        GoogleBridge.get().getGooglePlayGameLoginState(activity);
    }

    void getGooglePlayGameAuthnToken(Activity activity, NcCallback callback) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN, new InternalCallback() {
            @Override
            public Object callback(Object... objects) {
                if (callback != null) {
                    boolean result = (boolean)objects[0];
                    if (result == true) {
                        // Uses the same encoding as type 1 in the login step: the auth code is
                        // prefixed with code=, Base64-encoded and returned as authn_token.
                        String token = Base64.encodeToString(("code=" + (String)objects[1]).getBytes(), Base64.NO_WRAP);
                        LogUtils.d(TAG, "authn_token received");
                        NcJSONObject resp = new NcJSONObject();
                        resp.put("authn_token", token);
                        callback.onCompleted(NcResultBuilder.buildSuccess(resp));
                    } else {
                        int errorCode = (int)objects[1];
                        String message = (String)objects[2];
                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_GOOGLE_PLAY_GAME_AUTHN_TOKEN, NcError.Error.getError(errorCode), message));
                    }
                }
                return null;
            }
        });
        Bundle extras = new Bundle();
        extras.putString("extra_key_web_client_id", NcMobileSdk.getApplicationContext().getString(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(),"ncmop_google_web_client_id")));
        GoogleBridge.get().getGooglePlayGameAuthCode(activity, extras);

    }

    /**
     * 구글(구글플러스) 로그아웃
     */
    void logoutGoogle(Activity activity, NcCallback callback) {
        // Reports success for any GOOGLE_LOGOUT result. Registering before the bridge call lets
        // its answer find this callback.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, new InternalCallback() {
            @Override
            public Object callback(Object... objects) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
                return null;
            }
        });
        GoogleBridge.get().logoutGoogle(activity);
    }

    /**
     * 구글 idToken을 받아 authn_token으로 전달한다.
     */
    void getGoogleAuthnToken(Activity activity, NcCallback callback) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_GET_TOKEN, new InternalCallback() {
            @Override
            public Object callback(Object... objects) {
                if (callback != null) {
                    // GOOGLE_GET_TOKEN_FINISH fires before the result is read, and only when a
                    // callback was given.
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_GET_TOKEN_FINISH);
                    boolean result = (boolean)objects[0];
                    if (result == true) {
                        // The id token is prefixed with id_token= and Base64-encoded, matching
                        // type 2 in the login step.
                        String token = Base64.encodeToString(("id_token=" + (String)objects[1]).getBytes(), Base64.NO_WRAP);
                        LogUtils.d(TAG, "authn_token received");
                        NcJSONObject resp = new NcJSONObject();
                        resp.put("authn_token", token);
                        callback.onCompleted(NcResultBuilder.buildSuccess(resp));
                    } else {
                        int errorCode = (int)objects[1];
                        String message = (String)objects[2];
                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_GOOGLE_AUTHN_TOKEN, NcError.Error.getError(errorCode), message));
                    }
                }
                return null;
            }
        });
        Bundle extras = new Bundle();
        extras.putString("extra_key_web_client_id", NcMobileSdk.getApplicationContext().getString(ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(),"ncmop_google_web_client_id")));
        GoogleBridge.get().getGoogleIdToken(activity, extras);
    }

    private void clearAuthorizationCode(String authorizationCode) {
        // Passes the raw bridge token, not its Base64 form, to the bridge together with the
        // application context.
        GoogleBridge.get().clearToken(NcMobileSdk.getApplicationContext(), authorizationCode);
    }

    /**
     * objects[1] is the error code and objects[2], if present, the message. For example, {false,
     * code} has length 2, so the message is null and the error is built without one; an empty
     * message is treated the same way.
     */
    private void setErrorCallback(LoginInfo loginInfo, Object... objects) {
        if (loginInfo.callback != null) {
            int errorCode = (int)objects[1];
            String message = objects.length >= 3 ? (String)objects[2] : null;
            if (TextUtils.isEmpty(message)) {
                loginInfo.callback.onCompleted(NcResultBuilder.buildError(loginInfo.errorDomain, NcError.Error.getError(errorCode)));
            } else {
                loginInfo.callback.onCompleted(NcResultBuilder.buildError(loginInfo.errorDomain, NcError.Error.getError(errorCode), message));
            }
        }
    }
}
