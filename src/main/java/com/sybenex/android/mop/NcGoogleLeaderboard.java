package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * Google 리더보드와 관련한 메서드를 제공합니다.
 */
public class NcGoogleLeaderboard {

    private static final String TAG = "NcGoogleLeaderboard";

    /**
     * 특정 리더보드 조회 결과를 표시하기 위해 Google 제공 액티비티를 실행합니다.
     *
     * @param activity    액티비티
     * @param leaderboard 조회할 리더보드의 고유 ID
     * @param callback    {@link NcCallback} 반환 메서드 호출 결과 수신 콜백
     */
    public static void showLeaderboard(Activity activity, String leaderboard, final NcCallback<Void> callback) {
        Validate validator = new Validate(TAG, "showLeaderboard", false);
        validator.addValidator(new NotNullValidator("activity", activity));
        // Both validators run before the manager call, so an empty leaderboard ID never reaches
        // GoogleLeaderboardManager.
        validator.addValidator(new NotEmptyValidator("leaderboardId", leaderboard));
        if (!validator.isValid(callback, NcError.Domain.GOOGLE_SHOW_LEADERBOARD)) {
            return;
        }

        GoogleLeaderboardManager.get().showLeaderboard(activity, leaderboard, callback);
    }

    /**
     * 모든 리더보드 조회 결과를 표시하기 위해 Google 제공 액티비티를 실행합니다.
     *
     * @param activity 액티비티
     * @param callback {@link NcCallback} 반환 메서드 호출 결과 수신 콜백
     */
    public static void showLeaderboards(Activity activity, final NcCallback<Void> callback) {
        // No leaderboard ID is involved here, so only the activity is checked.
        Validate validator = new Validate(TAG, "showLeaderboards", false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (!validator.isValid(callback, NcError.Domain.GOOGLE_SHOW_LEADERBOARDS)) {
            return;
        }

        GoogleLeaderboardManager.get().showLeaderboards(activity, callback);
    }

    /**
     * 리더보드에 점수를 등록합니다.
     *
     * @param activity    액티비티
     * @param leaderboard 기록을 등록할 리더보드의 고유 ID
     * @param score       등록할 점수
     * @param callback    {@link NcCallback} 반환 메서드 호출 결과 수신 콜백
     */
    public static void submitScore(Activity activity, String leaderboard, long score, final NcCallback<Void> callback) {
        Validate validator = new Validate(TAG, "submitScore", false);
        validator.addValidator(new NotNullValidator("activity", activity));
        validator.addValidator(new NotEmptyValidator("leaderboardId", leaderboard));
        // The score goes to isValid only as the argument for "score=%d". No range check is made,
        // so zero and negative scores pass through unchanged.
        if (!validator.isValid(callback, NcError.Domain.GOOGLE_SUBMIT_SCORE, "score=%d", score)) {
            return;
        }

        GoogleLeaderboardManager.get().submitScore(activity, leaderboard, score, callback);
    }

}
