/*
 * Keeps one process-wide table of InternalCallback objects keyed by CallbackId, so code that
 * starts an operation can register a callback and the code that finishes it can fire it later.
 * Lookup through getCallback removes the entry unless the id was built as permanent, so each
 * one-shot registration fires at most once, while permanent ids stay until unregisterCallback. The
 * static user-cancel helpers look up or take a callback and call it with a failure flag, the
 * USER_CANCELED error code and a message.
 */
package com.sybenex.android.mop.internal;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reached only through get(), which creates the single instance lazily; the constructor is
 * private.
 */
public class InternalCallbackHelper {
    private static final String TAG = InternalCallbackHelper.class.getSimpleName();
    private static InternalCallbackHelper mInstance;
    /**
     * Keyed by the enum ordinal, so registering a second callback under the same id replaces the
     * first.
     */
    private Map<Integer, InternalCallback> mCallbacks = new HashMap<>();

    /**
     * Ids built with true are permanent: getCallback leaves them registered instead of removing
     * them.
     */
    public enum CallbackId {
        PLAYNC_LOGIN,
        PLAYNC_LOGIN_FINISH,

        FACEBOOK_LOGIN,
        FACEBOOK_LOGIN_FINISH,

        FACEBOOK_GAME_REQUESTS,
        FACEBOOK_GAME_REQUESTS_FINISH,
        FACEBOOK_SHOW_SHARE_LINK,
        FACEBOOK_SHOW_SHARE_LINK_FINISH,

        GOOGLE_LOGIN,
        GOOGLE_LOGIN_FINISH,
        GOOGLE_GET_TOKEN,
        GOOGLE_GET_TOKEN_FINISH,
        GOOGLE_LOGOUT,

        // Google Play Game Service
        GOOGLE_PLAY_GAME_LOGIN_CHECK,
        GOOGLE_PLAY_GAME_GET_TOKEN,
        GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS,
        GOOGLE_PLAY_GAME_UNLOCK_ACHIEVEMENT,
        GOOGLE_PLAY_GAME_INCREASE_STEP,
        GOOGLE_PLAY_GAME_SHOW_LEADERBOARD,
        GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS,
        GOOGLE_PLAY_GAME_SUBMIT_SCORE,

        TWITTER_LOGIN,
        TWITTER_LOGIN_FINISH,

        BEANFUN_LOGIN,
        BEANFUN_LOGIN_FINISH,
        BEANFUN_LOGOUT,
        BEANFUN_CHECK_ACCESS_TOKEN,


        MODULE_FACEBOOK_AUTH(true),
        MODULE_FACEBOOK_FRIEND(true),
        MODULE_FACEBOOK_USER(true),

        MODULE_GOOGLE_AUTH(true),
        MODULE_GOOGLE_RANK(true),

        MODULE_TWITTER_AUTH(true),

        MODULE_BEANFUN_AUTH(true),

        REQUEST_PERMISSIONS,


        PUSH_REGISTER,
        PUSH_UPDATE,

        ONE_STORE_PURCHASE_V2,

        OPEN_WEB_VIEW;

        /**
         * Stays false for ids declared without an argument, which makes them one-shot.
         */
        private boolean isPermanent = false;

        CallbackId() {
        }

        CallbackId(boolean permanent) {
            this.isPermanent = permanent;
        }
    }

    private InternalCallbackHelper() {
    }

    public static InternalCallbackHelper get() {
        if (null == mInstance) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (InternalCallbackHelper.class) {
                if (null == mInstance) {
                    mInstance = new InternalCallbackHelper();
                }
            }
        }

        return mInstance;
    }

    public void registerCallback(CallbackId callbackId, InternalCallback callback) {
        // A null callback is ignored, so any callback already registered under that id stays in
        // place.
        if (callback != null) {
            mCallbacks.put(callbackId.ordinal(), callback);
        }
    }

    public void unregisterCallback(CallbackId callbackId) {
        mCallbacks.remove(callbackId.ordinal());
    }

    public void executeCallback(CallbackId callbackId, Object... args) {
        // Goes through getCallback, so a one-shot callback is removed before it is called; the
        // args array is passed on as the callback's arguments.
        InternalCallback callback = getCallback(callbackId);
        if (callback != null) {
            callback.callback(args);
        }
    }

    /**
     * 사용자가 로그인을 취소했을 때
     */
    public static void executeUserCanceled(CallbackId callbackId) {
        // This lookup consumes a one-shot callback, so a later executeCallback for the same id
        // finds nothing.
        InternalCallback callback = InternalCallbackHelper.get().getCallback(callbackId);

        if (null != callback) {
            LogUtils.d(TAG, "User Canceled(%s)", callbackId.toString());
            executeUserCanceled(callback);
        }
    }

    /**
     * 사용자가 로그인을 취소했을 때
     */
    public static void executeUserCanceled(InternalCallback callback) {
        if (null != callback) {
            // Arguments are false, the error code and the message; the message text names
            // NcActivity whatever the caller was.
            callback.callback(false, NcError.Error.USER_CANCELED.getErrorCode(),
                    String.format("NcActivity onDestroy Called(%s)", NcError.Error.USER_CANCELED.toString()));
        }
    }

    /**
     * 사용자가 로그인을 취소했을 때
     */
    public static void executeSimpleAuthUserCanceled(String authType, InternalCallback callback) {
        if (null != callback) {
            // Same as executeUserCanceled, with authType inserted as the second argument and used
            // in the message.
            callback.callback(false, authType, NcError.Error.USER_CANCELED.getErrorCode(),
                    String.format("%s onDestroy Called(%s)", authType, NcError.Error.USER_CANCELED.toString()));
        }
    }

    public InternalCallback getCallback(CallbackId callbackId) {
        if (mCallbacks != null) {
            if (callbackId.isPermanent) {
                // A permanent entry is returned and kept; otherwise remove() returns and drops it,
                // and returns null when nothing is registered.
                return mCallbacks.get(callbackId.ordinal());
            } else {
                return mCallbacks.remove(callbackId.ordinal());    // Remove & return
            }
        } else {
            return null;
        }
    }
}
