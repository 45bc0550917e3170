/*
 * Singleton entry point for Google operations. Most methods pack their arguments into a Bundle
 * with an action code and start GooglePlayGameFragment, GoogleSignInFragment or GoogleFragment
 * through Utils.startNcActivity. Unlocking achievements, increasing steps and submitting scores
 * instead run a GooglePlayGameManager directly and report through InternalCallbackHelper: true
 * alone, or false with an error code and message. The read permission list is shared state placed
 * into the bundles of sign-in, Google sign-out and ID-token requests. Action and request codes are
 * passed as literal integers, so they must match what the receiving fragments and manager expect.
 */
package com.sybenex.android.mop.external;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.a_2;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class GoogleBridge extends BaseProviderBridge {

    private static final String TAG = GoogleBridge.class.getName();

    /**
     * volatile lets the double-checked locking in get hand other threads a fully built instance.
     */
    private static volatile GoogleBridge instance;

    public static final String EXTRA_KEY_ACTION = "extra_key_action";
    public static final String EXTRA_KEY_WEB_CLIENT_ID = "extra_key_web_client_id";
    public static final String EXTRA_KEY_PERMISSIONS = "extra_key_permissions";
    public static final String EXTRA_KEY_ACHIEVEMENT_ID = "extra_achievement_id";
    public static final String EXTRA_KEY_LEADERBOARD_ID = "extra_leaderboard_id";
    public static final String EXTRA_KEY_ACHIEVEMENT_STEP = "extra_leaderboard_step";
    public static final String EXTRA_KEY_LEADERBOARD_SCORE = "extra_leaderboard_score";

    public static final int LOGIN_TYPE_GOOGLE_PLAY_GAME_CONNECT = 1;
    /**
     * Equals 2; loginGooglePlayGameOrSignIn starts nothing for any other value.
     */
    public static final int LOGIN_TYPE_GOOGLE_SIGN_IN = LOGIN_TYPE_GOOGLE_PLAY_GAME_CONNECT + 1;

    /**
     * Holds just "email" after construction and is emptied and refilled by setReadPermissions.
     */
    private ArrayList<String> mReadPermissions = null;

    private static final String GOOGLE_PACKAGE = "com.google.android.gms";
    private static final String GOOGLE_DOMAIN = "google.com";
    private static final String GOOGLE_PERMISSION_EMAIL = "email";

    public static GoogleBridge get() {
        if (instance == null) {
            synchronized (GoogleBridge.class) {
                if (instance == null) {
                    instance = new GoogleBridge();
                }
            }
        }
        return instance;
    }

    private GoogleBridge() {
        if (mReadPermissions == null) {
            mReadPermissions = new ArrayList<String>();
        }
        mReadPermissions.add(GOOGLE_PERMISSION_EMAIL);
    }

    /**
     * Returns the google_play_services_version integer resource as text, or "-" when the lookup
     * throws.
     */
    public String getSdkVersion() {
        String version = "-";

        try {
            version = String.valueOf(ResourceUtils.getInteger(NcMobileSdk.getApplicationContext(),
                    "google_play_services_version"));
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }

        return version;
    }

    /**
     * The list is cleared first, so a null array leaves it empty rather than keeping "email".
     */
    public void setReadPermissions(String[] permissions) {
        mReadPermissions.clear();
        if (permissions != null) {
            mReadPermissions.addAll(Arrays.asList(permissions));
        }
    }

    @Override
    public void login(Activity activity, Bundle args) {
        Bundle extras = new Bundle();
        extras.putInt(GoogleFragment.EXTRA_ACTION, GoogleFragment.ACTION_LOGIN);
        extras.putAll(args);
        Utils.startNcActivity(activity, GoogleFragment.class, extras);
    }

    public void loginGooglePlayGameOrSignIn(Activity activity, Bundle args, int loginType) {
        Bundle extras = new Bundle();
        extras.putAll(args);
        // The permissions are put after putAll, so they replace any permissions key in args. Both
        // branches send action 1, and only the fragment class differs.
        extras.putStringArrayList(EXTRA_KEY_PERMISSIONS, mReadPermissions);

        if (loginType == LOGIN_TYPE_GOOGLE_PLAY_GAME_CONNECT) {
            extras.putInt(EXTRA_KEY_ACTION, 1);
            Utils.startNcActivity(activity, GooglePlayGameFragment.class, extras);
        } else if (loginType == LOGIN_TYPE_GOOGLE_SIGN_IN) {
            extras.putInt(EXTRA_KEY_ACTION, 1);
            Utils.startNcActivity(activity, GoogleSignInFragment.class, extras);
        }
    }

    /**
     * Play Games sign-out sends action 2 with no permissions, while logoutGoogle adds them for the
     * sign-in fragment.
     */
    public void logoutGooglePlayGame(Activity activity) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_KEY_ACTION, 2);
        Utils.startNcActivity(activity, GooglePlayGameFragment.class, extras);
    }

    public void logoutGoogle(Activity activity) {
        Bundle extras = new Bundle();
        extras.putStringArrayList(EXTRA_KEY_PERMISSIONS, mReadPermissions);
        extras.putInt(EXTRA_KEY_ACTION, 2);
        Utils.startNcActivity(activity, GoogleSignInFragment.class, extras);
    }

    public void getGooglePlayGameLoginState(Activity activity) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_KEY_ACTION, 3);
        Utils.startNcActivity(activity, GooglePlayGameFragment.class, extras);
    }

    /**
     * Here the action is put after args, so it overrides any action key in args. Action 4 means
     * the auth code here and the ID token in getGoogleIdToken, depending on the fragment.
     */
    public void getGooglePlayGameAuthCode(Activity activity, Bundle args) {
        Bundle extras = new Bundle();
        extras.putAll(args);
        extras.putInt(EXTRA_KEY_ACTION, 4);
        Utils.startNcActivity(activity, GooglePlayGameFragment.class, extras);
    }

    public void getGoogleIdToken(Activity activity, Bundle args) {
        Bundle extras = new Bundle();
        extras.putAll(args);
        extras.putStringArrayList(EXTRA_KEY_PERMISSIONS, mReadPermissions);
        extras.putInt(EXTRA_KEY_ACTION, 4);
        Utils.startNcActivity(activity, GoogleSignInFragment.class, extras);
    }

    /**
     * Runs the token call on an AsyncTask worker thread; exceptions are only logged, and no
     * callback reports the outcome.
     */
    public void clearToken(Context context, String token) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    a_2.b(context, token);
                } catch (Exception e) {
                    LogUtils.w(TAG, "Exception : ", e);
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void logout() {
        clearCookies(GOOGLE_DOMAIN);
    }

    public void showAchievements(Activity activity) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_KEY_ACTION, 5);
        Utils.startNcActivity(activity, GooglePlayGameFragment.class, extras);
    }

    public void unlockAchievement(Activity activity, String achievementID) {
        // Request code 6 carries the achievement id; both outcomes report on
        // GOOGLE_PLAY_GAME_UNLOCK_ACHIEVEMENT.
        new GooglePlayGameManager(activity) {
            @Override
            public void onSuccess(Response response) {
                InternalCallbackHelper.get().executeCallback(
                        InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_UNLOCK_ACHIEVEMENT, true);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                InternalCallbackHelper.get().executeCallback(
                        InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_UNLOCK_ACHIEVEMENT, false,
                        errorCode, errorMessage);
            }
        }.setAchievementId(achievementID).request(6);
    }

    public void increaseStep(Activity activity, String achievementID, int step) {
        // Request code 7 carries the achievement id and step count; it reports on
        // GOOGLE_PLAY_GAME_INCREASE_STEP.
        new GooglePlayGameManager(activity) {
            @Override
            public void onSuccess(Response response) {
                InternalCallbackHelper.get().executeCallback(
                        InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_INCREASE_STEP, true);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                InternalCallbackHelper.get().executeCallback(
                        InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_INCREASE_STEP, false,
                        errorCode, errorMessage);
            }
        }.setAchievementId(achievementID).setStep(step).request(7);
    }

    public void showLeaderboard(Activity activity, String leaderboardId) {
        Bundle extras = new Bundle();
        // Action 6 is a fragment action, separate from request code 6, which unlockAchievement
        // passes to GooglePlayGameManager.
        extras.putInt(EXTRA_KEY_ACTION, 6);
        extras.putString(EXTRA_KEY_LEADERBOARD_ID, leaderboardId);
        Utils.startNcActivity(activity, GooglePlayGameFragment.class, extras);
    }

    public void showLeaderboards(Activity activity) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_KEY_ACTION, 7);
        Utils.startNcActivity(activity, GooglePlayGameFragment.class, extras);
    }

    public void submitScore(Activity activity, String leaderboardId, long score) {
        // Request code 10 carries the leaderboard id and score; it reports on
        // GOOGLE_PLAY_GAME_SUBMIT_SCORE.
        new GooglePlayGameManager(activity) {
            @Override
            public void onSuccess(Response response) {
                InternalCallbackHelper.get().executeCallback(
                        InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SUBMIT_SCORE, true);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                InternalCallbackHelper.get().executeCallback(
                        InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SUBMIT_SCORE, false,
                        errorCode, errorMessage);
            }
        }.setLeaderboardId(leaderboardId).setScore(score).request(10);
    }
}
