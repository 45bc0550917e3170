/*
 * Shows Google Play Games achievements, unlocks one, or adds steps to one, reporting each outcome
 * to an NcCallback. Each method registers a handler under its own callback id and then asks the
 * Google bridge to act. The bridge's result comes back as positional values, which the handler
 * turns into a plain success or into an error under a domain specific to that method. validateFail
 * feeds a NOT_INITIALIZED failure into a registered handler in the same positional shape.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;

class GoogleAchievementManager extends BaseManager {
    private static final String TAG = "GoogleAchievementManager";

    /**
     * volatile so the double-checked lock in get() cannot publish a partly built instance.
     */
    private static volatile GoogleAchievementManager mInstance;

    private GoogleAchievementManager() {
    }

    public static GoogleAchievementManager get() {
        if (mInstance == null) {
            synchronized (GoogleAchievementManager.class) {
                if (mInstance == null) {
                    mInstance = new GoogleAchievementManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The handler is registered before the bridge call so the result can reach it; with a null
     * callback the screen still opens but nothing is reported.
     */
    void showAchievements(Activity activity, final NcCallback callback) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS, new InternalCallback() {
            @Override
            public Object callback(Object... results) {
                if (callback == null) return null;

                // results[0] is the success flag. On failure, results[1] is the integer error code
                // and results[2] the message, both read without a length check, so a failure
                // result needs three entries.
                boolean isSuccess = (Boolean) results[0];
                if (isSuccess) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                } else {
                    int errorCode = (Integer) results[1];
                    String errorMessage = (String) results[2];
                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GOOGLE_SHOW_ACHIEVEMENTS,
                            NcError.Error.getError(errorCode),
                            errorMessage));
                }

                return null;
            }
        });
        GoogleBridge.get().showAchievements(activity);
    }

    /**
     * Same flow as showAchievements, keyed by GOOGLE_PLAY_GAME_UNLOCK_ACHIEVEMENT and reported
     * under GOOGLE_UNLOCK_ACHIEVEMENT; id is passed to the bridge unchanged.
     */
    void unlockAchievement(Activity activity, String id, final NcCallback callback) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_UNLOCK_ACHIEVEMENT, new InternalCallback() {
            @Override
            public Object callback(Object... results) {
                if (callback == null) return null;

                boolean isSuccess = (Boolean) results[0];
                if (isSuccess) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                } else {
                    int errorCode = (Integer) results[1];
                    String errorMessage = (String) results[2];
                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GOOGLE_UNLOCK_ACHIEVEMENT,
                            NcError.Error.getError(errorCode),
                            errorMessage));
                }

                return null;
            }
        });
        GoogleBridge.get().unlockAchievement(activity, id);
    }

    /**
     * Same flow again, keyed by GOOGLE_PLAY_GAME_INCREASE_STEP and reported under
     * GOOGLE_INCREASE_STEP; id and step go to the bridge unchanged, with no range check here.
     */
    void increaseStep(Activity activity, String id, int step, final NcCallback callback) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_INCREASE_STEP, new InternalCallback() {
            @Override
            public Object callback(Object... results) {
                if (callback == null) return null;

                boolean isSuccess = (Boolean) results[0];
                if (isSuccess) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                } else {
                    int errorCode = (Integer) results[1];
                    String errorMessage = (String) results[2];
                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GOOGLE_INCREASE_STEP,
                            NcError.Error.getError(errorCode),
                            errorMessage));
                }

                return null;
            }
        });
        GoogleBridge.get().increaseStep(activity, id, step);
    }

    /**
     * Invokes whatever handler is registered under id with false, the NOT_INITIALIZED code and its
     * string form, matching the failure layout the handlers above read, so the caller's callback
     * receives a NOT_INITIALIZED error under that handler's domain.
     */
    private void validateFail(InternalCallbackHelper.CallbackId id) {
        InternalCallbackHelper.get().executeCallback(id, false, NcError.Error.NOT_INITIALIZED.getErrorCode(), NcError.Error.NOT_INITIALIZED.toString());
    }
}
