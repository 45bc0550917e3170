/*
 * Shared base for SDK managers that keeps the signed-in session in preferences and recovers from
 * session errors. All instances share static state: login-state listeners, a flag marking a
 * refresh in flight, and a queue of requests that arrived during one. checkSessionError either
 * re-sends a failed request with a newer stored session, queues it, starts refreshSession, or logs
 * out. When the refresh answers, executePendingRequest replays or fails every queued request.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.requests.AuthRequest;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Base Manager class.
 */
abstract class BaseManager {
    private static final String TAG = "BaseManager";

    /**
     * Keyed by a string the caller picks, so registering again under the same key replaces the
     * earlier listener.
     */
    protected static Map<String, OnLoginStateChangeListener> mLoginListeners = new ConcurrentHashMap<>();

    /**
     * Clearing this flag and draining the queue happen in one locked step, so a request that saw
     * the flag set and was queued is always included in the next drain.
     */
    private static AtomicBoolean mIsSessionRefreshing = new AtomicBoolean(false);

    private static Queue<BaseHttpRequest> mPendingRequests = new ConcurrentLinkedQueue<>();

    protected interface OnLoginStateChangeListener {
        void onLoggedIn();

        void onLoggedOut();
    }

    public interface CheckSessionCallback {
        void onCompleted(HttpResponse response);
    }

    protected void addLoginListener(String key, OnLoginStateChangeListener listener) {
        mLoginListeners.put(key, listener);
    }

    private void notifyLogout() {
        for (OnLoginStateChangeListener listener : mLoginListeners.values()) {
            if (listener != null) {
                listener.onLoggedOut();
            }
        }
    }

    private void notifyLogin() {
        for (OnLoginStateChangeListener listener : mLoginListeners.values()) {
            if (listener != null) {
                listener.onLoggedIn();
            }
        }
    }

    protected void refreshSession(NcHttpRequest requestTrigger) {
        refreshSession(requestTrigger, null);
    }

    /**
     * Allows one refresh at a time: while one is in flight the trigger is queued and this returns.
     * If the trigger used a session other than the stored one, it is re-sent with the stored
     * session and no refresh is made. Otherwise the stored session and secret are exchanged for
     * new ones, and the new user data is saved before the trigger and queued requests run.
     */
    protected synchronized void refreshSession(final NcHttpRequest requestTrigger, final CheckSessionCallback checkSessionCallback) {
        synchronized (mPendingRequests) {
            if (mIsSessionRefreshing.get()) {
                mPendingRequests.add(requestTrigger);
                return;
            }
        }

        String session = NcPreference.getSession();
        String sessionSecret = NcPreference.getSessionSecret();

        if (requestTrigger != null) {
            // If request and preference session are different, execute request only.
            if (!TextUtils.equals(session, requestTrigger.getSession())) {
                // Example: a request sent with session A while preferences now hold B is re-sent
                // with B.
                requestTrigger.setRefreshed(session);
                requestTrigger.execute();
                return;
            }
        }

        // Set before sending, so requests arriving during the network call are queued by the check
        // above instead of starting a second refresh.
        mIsSessionRefreshing.set(true);

        AuthRequest
                .refreshSession(session, sessionSecret, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        NcJSONObject data = response.getData();

                        String userId = data.optString("user_id");
                        String gameAccountId = data.optString("game_account_id");
                        String refreshedSession = data.optString("session");
                        String sessionSecret = data.optString("session_secret");

                        // Update user id, game account id, session and secret
                        NcPreference.putUserId(userId);
                        NcPreference.putGameAccountId(gameAccountId);

                        // Stored before anything is re-sent, because executePendingRequest reads
                        // the session back from preferences.
                        updateSession(refreshedSession, sessionSecret);
                        updateAuthProviderCode(data.optJSONObject("external_account"));

                        // Execute request if requestTrigger is not null
                        if (requestTrigger != null) {
                            requestTrigger.setRefreshed(refreshedSession);
                            requestTrigger.execute();
                        }

                        executePendingRequest(response);
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        if (checkSessionCallback != null) {
                            checkSessionCallback.onCompleted(response);
                        }

                        // Passing the error response makes every queued request fail with this
                        // error instead of being re-sent.
                        executePendingRequest(response);
                    }
                })
                .execute();
    }

    /**
     * Takes a snapshot of the queue under the lock and does the work outside it. Each queued
     * request either gets the refresh error through onResponse with no data, or is marked
     * refreshed with the stored session and sent again.
     */
    private synchronized void executePendingRequest(HttpResponse response) {
        BaseHttpRequest[] requests;
        synchronized (mPendingRequests) {
            mIsSessionRefreshing.set(false);

            requests = mPendingRequests.toArray(new BaseHttpRequest[0]);
            mPendingRequests.clear();
        }

        String session = NcPreference.getSession();
        for (BaseHttpRequest r : requests) {
            NcHttpRequest request = (NcHttpRequest) r;

            if (response.hasError()) {
                request.onResponse(null, response.getError());
            } else {
                request.setRefreshed(session);
                request.execute();
            }
        }
    }

    /**
     * Codes 3325 and 3102 first try to avoid a refresh. The request is queued if a refresh is
     * running, or re-sent if preferences hold a different non-empty session. After that, 3325
     * refreshes once, codes NcError treats as invalid sessions log out, and all other codes go
     * straight to the callback.
     */
    protected void checkSessionError(HttpResponse response, final CheckSessionCallback checkSessionCallback) {
        int error = response.getError().optInt("error");

        // Check pending request
        if (error == 3325 || error == 3102) {
            NcHttpRequest request = (NcHttpRequest) response.getRequest();
            synchronized (mPendingRequests) {
                if (mIsSessionRefreshing.get()) {
                    mPendingRequests.add(request);
                    return;
                }
            }
            if (!TextUtils.isEmpty(NcPreference.getSession())) {
                String preferenceSession = NcPreference.getSession();
                if (!TextUtils.equals(request.getSession(), preferenceSession)) {
                    request.setRefreshed(preferenceSession);
                    request.execute();
                    return;
                }
            }
        }

        if (error == 3325) {
            // The refreshed mark limits each request to one refresh. A request already marked
            // refreshed that gets this error again ends the session instead of looping.
            if (!response.getRequest().isRefreshed()) {
                refreshSession((NcHttpRequest) response.getRequest(), checkSessionCallback);
            } else {
                LogUtils.e(TAG, "Session error : " + error);
                logoutInternal();
                if (checkSessionCallback != null) {
                    checkSessionCallback.onCompleted(response);
                }
            }
        } else if (NcError.isInvalidSession(error)) {
            LogUtils.e(TAG, "Session error : " + error);
            logoutInternal();
            if (checkSessionCallback != null) {
                checkSessionCallback.onCompleted(response);
            }
        } else {
            if (checkSessionCallback != null) {
                checkSessionCallback.onCompleted(response);
            }
        }
    }

    /**
     * Clears every stored credential and per-user record and all cookies before notifying
     * listeners, so listeners see the logged-out state.
     */
    protected void logoutInternal() {
        // Remove user info.
        NcPreference.removeSession();
        NcPreference.removeSessionSecret();
        NcPreference.removeUserId();
        NcPreference.removeGameAccountId();
        NcPreference.removeAllIncompletedPaymentIds();
        NcPreference.removeGcmDeviceToken();
        NcPreference.removeGcmMessages();

        Utils.removeAllCookies();

        notifyLogout();
    }

    protected void logoutInternalWithCallback(NcError.Domain domain, NcCallback callback) {
        LogUtils.d(TAG, "logoutInternalWithCallback[domain=%s]", domain);
        logoutInternal();

        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.INVALID_SESSION));
        }
    }

    protected void sendInitializeError(NcError.Error error, NcCallback callback) {
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.INITIALIZE, error));
        }
    }

    /**
     * A null response stores nothing and notifies no one.
     */
    protected void loginInternal(NcJSONObject data) {
        if (data == null) {
            return;
        }

        String userId = data.optString("user_id");
        String gameAccountId = data.optString("game_account_id");
        String session = data.optString("session");
        String sessionSecret = data.optString("session_secret");

        NcPreference.putUserId(userId);
        NcPreference.putGameAccountId(gameAccountId);

        updateSession(session, sessionSecret);
        updateAuthProviderCode(data.optJSONObject("external_account"));

        notifyLogin();
    }

    private void updateSession(String session, String sessionSecret) {
        NcPreference.putSession(session);
        NcPreference.putSessionSecret(sessionSecret);
    }

    /**
     * A missing external account or an empty code falls back to the Plaync provider code, so some
     * provider code is always stored.
     */
    protected void updateAuthProviderCode(JSONObject externalAccount) {
        updateAuthProviderCode(externalAccount != null ? externalAccount.optString("auth_provider_code") : null);
    }

    protected void updateGameAccountId(String gameAccountId) {
        NcPreference.putGameAccountId(gameAccountId);
    }


    protected void updateAuthProviderCode(String code) {
        NcPreference.putAuthProviderCode((code == null || code.equals("")) ? NcAuthProvider.Plaync.getCode() : code);
    }

    /**
     * Maps a provider name to its auth module's callback id and reports whether that module has
     * registered a callback. Unknown names give false. A null name throws, since switching on a
     * String dereferences it.
     */
    protected boolean checkSdkInitialize(String provider) {
        InternalCallback callback = null;

        InternalCallbackHelper.CallbackId callbackId = null;
        switch (provider) {
            case "facebook":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH;
                break;
            case "google":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH;
                break;
            case "google_play_game":
                // This case uses the Google auth id only when the named class can be loaded.
                // Otherwise the exception is logged and the result is false.
                try {
                    Class.forName("com.google.android.gms.games.b");
                    callbackId = InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH;
                } catch (ClassNotFoundException e) {
                    LogUtils.e(TAG, "ClassNotFoundException : ", e);
                }
                break;
            case "gamania":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH;
                break;
            case "twitter":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_TWITTER_AUTH;
                break;
        }

        if (callbackId != null) {
            callback = InternalCallbackHelper.get().getCallback(callbackId);
        }

        return callback != null;
    }

    /**
     * Re-wraps the numeric code and message of an existing error under this domain's code. The
     * callback is used without a null check.
     */
    protected void setCallbackBuildError(NcError.Domain domain, NcResult result, NcCallback callback) {
        int error = result.getError().optInt("error");
        String message = result.getError().optString("message");

        callback.onCompleted(NcResultBuilder.buildError(domain.getDomainCode(),
                error, message));
    }

    protected boolean isSessionError(int error) {
        switch (error) {
            case 3018:
            case 3325:
            case 3100:
            case 3101:
            case 3102:
                return true;
            default:
                return false;
        }
    }
}
