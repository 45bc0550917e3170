/*
 * Singleton that asks GoogleBridge to show leaderboards or submit a score, then turns the bridge's
 * answer into an NcResult for the caller. Each call first registers an InternalCallback under a
 * fixed CallbackId for that action, then calls the bridge. The answer arrives as args: a success
 * flag, followed on failure by an int error code and a message. Failures are reported in a domain
 * specific to the action.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;

class GoogleLeaderboardManager extends BaseManager {

    /**
     * volatile makes the double-checked locking in get() publish a fully built instance.
     */
    private static volatile GoogleLeaderboardManager mInstance;

    private static final String TAG = GoogleLeaderboardManager.class.getSimpleName();

    /**
     * Creates the instance lazily. The lock is taken only while mInstance is still null, and the
     * null check is repeated inside the lock so that only one instance is created.
     */
    public static GoogleLeaderboardManager get() {
        if (mInstance == null) {
            synchronized (GoogleLeaderboardManager.class) {
                if (mInstance == null) {
                    mInstance = new GoogleLeaderboardManager();
                }
            }
        }
        return mInstance;
    }

    private GoogleLeaderboardManager() {

    }

    /**
     * The callback is registered before the bridge is called, so an answer delivered during
     * showLeaderboard finds it.
     */
    void showLeaderboard(Activity activity, String leaderboardId, final NcCallback callback) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARD,
                new InternalCallback() {
                    @Override
                    public Object callback(Object... args) {
                        // With no caller callback the answer is dropped, but null is still
                        // returned to the helper.
                        if (callback == null) {
                            return null;
                        }

                        // args[0] is the success flag. On failure, args[1] is the error code and
                        // args[2] the message; any other layout fails at the casts.
                        boolean isSuccess = (boolean) args[0];
                        if (isSuccess) {
                            callback.onCompleted(NcResultBuilder.buildSuccess());
                        } else {
                            int errorCode = (int) args[1];
                            String message = (String) args[2];
                            // The bridge's int code is mapped back to an NcError.Error before the
                            // result is built in the GOOGLE_SHOW_LEADERBOARD domain.
                            NcError.Error error = NcError.Error.getError(errorCode);
                            NcResult result = NcResultBuilder.buildError(NcError.Domain.GOOGLE_SHOW_LEADERBOARD, error, message);
                            callback.onCompleted(result);
                        }

                        return null;
                    }
                });

        GoogleBridge.get().showLeaderboard(activity, leaderboardId);
    }

    /**
     * Same flow as showLeaderboard, but there is no leaderboard id and errors use the
     * GOOGLE_SHOW_LEADERBOARDS domain.
     */
    void showLeaderboards(Activity activity, final NcCallback callback) {
        InternalCallbackHelper.get().
                registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS,
                        new InternalCallback() {
                            @Override
                            public Object callback(Object... args) {
                                if (callback == null) {
                                    return null;
                                }

                                boolean isSuccess = (boolean) args[0];
                                if (isSuccess) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess());
                                } else {
                                    int errorCode = (int) args[1];
                                    String message = (String) args[2];
                                    NcError.Error error = NcError.Error.getError(errorCode);
                                    NcResult result = NcResultBuilder.buildError(NcError.Domain.GOOGLE_SHOW_LEADERBOARDS, error, message);
                                    callback.onCompleted(result);
                                }

                                return null;
                            }
                        });

        GoogleBridge.get().showLeaderboards(activity);
    }

    /**
     * Same flow as showLeaderboard, with errors in the GOOGLE_SUBMIT_SCORE domain.
     */
    void submitScore(Activity activity, String leaderboardId, long score, final NcCallback callback) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SUBMIT_SCORE,
                new InternalCallback() {
                    @Override
                    public Object callback(Object... args) {
                        if (callback == null) {
                            return null;
                        }

                        boolean isSuccess = (boolean) args[0];
                        if (isSuccess) {
                            callback.onCompleted(NcResultBuilder.buildSuccess());
                        } else {
                            int errorCode = (int) args[1];
                            String message = (String) args[2];
                            NcError.Error error = NcError.Error.getError(errorCode);
                            NcResult result = NcResultBuilder.buildError(NcError.Domain.GOOGLE_SUBMIT_SCORE, error, message);
                            callback.onCompleted(result);
                        }

                        return null;
                    }
                });

        GoogleBridge.get().submitScore(activity, leaderboardId, score);
    }

    /**
     * Fires the callback registered under callbackId with the failure layout the callbacks above
     * expect: false, then NOT_INITIALIZED's code, then its name as the message.
     */
    private void validateFail(InternalCallbackHelper.CallbackId callbackId) {
        InternalCallbackHelper.get().executeCallback(callbackId,
                false,
                NcError.Error.NOT_INITIALIZED.getErrorCode(),
                NcError.Error.NOT_INITIALIZED.toString());
    }
}
