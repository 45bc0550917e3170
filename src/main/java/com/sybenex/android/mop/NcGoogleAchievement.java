package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * Google achievement calls. Each call validates its arguments before delegating to
 * GoogleAchievementManager.
 */
public class NcGoogleAchievement {
    private static final String TAG = NcGoogleAchievement.class.getSimpleName();

    /**
     * Shows Achievements.
     *
     * @param activity  The activity to invoke google sdk.
     * @param callback  A callback to retrieve a result.
     */
    public static void showAchievements(Activity activity, NcCallback callback) {
        Validate validate = new Validate(TAG, "showAchievements", false);
        validate.addValidator(new NotNullValidator("activity", activity));

        if(!validate.isValid(callback, Domain.GOOGLE_SHOW_ACHIEVEMENTS))
            return;

        GoogleAchievementManager.get().showAchievements(activity, callback);
    }

    /**
     * Unlock Achievement.
     * 
     * @param activity  The activity to invoke google sdk.
     * @param achievementId the achievement ID to unlock
     * @param callback  A callback to retrieve a result.
     */
    public static void unlockAchievement(Activity activity, String achievementId, NcCallback callback) {
        Validate validate = new Validate(TAG, "unlockAchievement", false);
        validate.addValidator(new NotNullValidator("activity", activity));
        // achievementId must be non-empty; nothing beyond that is checked.
        validate.addValidator(new NotEmptyValidator("achievementId", achievementId));

        if(!validate.isValid(callback, Domain.GOOGLE_UNLOCK_ACHIEVEMENT))
            return;
        
        GoogleAchievementManager.get().unlockAchievement(activity, achievementId, callback);
    }

    /**
     * Increase a item to achieve an achievement.
     * 
     * @param activity  The activity to invoke google sdk.
     * @param achievementId the achievement ID to add some steps to
     * @param steps steps to add
     * @param callback  A callback to retrieve a result.
     */
    public static void increaseStep(Activity activity, String achievementId, int steps, NcCallback callback) {
        Validate validate = new Validate(TAG, "increaseStep", false);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("achievementId", achievementId));
        // steps must be at least 1, so zero or negative increments are rejected before reaching
        // the manager.
        validate.addValidator(new RangeValidator("steps", steps).setMin(1));

        if(!validate.isValid(callback, Domain.GOOGLE_INCREASE_STEP))
            return;
        
        GoogleAchievementManager.get().increaseStep(activity, achievementId, steps, callback);
    }
}
