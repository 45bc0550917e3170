/*
 * Wraps a game-services client for one Activity and turns numbered request types into calls on it.
 * Callers set ids, steps or a score through chainable setters, then call request. request stores
 * the type and either dispatches at once through doRequest to RequestProcessor, when the client's
 * j() check passes, or calls connect so onConnected runs doRequest later. Outcomes reach the
 * abstract onSuccess and onFailure directly, after an AsyncTask, or from onActivityResult, which
 * the host Activity must forward. mRequestType, mResolvingError and mIsFirstTimeSignIn are shared
 * across these callbacks, so only the latest request is tracked.
 */
package com.sybenex.android.mop.external;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.f;
import com.google.android.gms.games.b_2;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

public abstract class GooglePlayGameManager implements d.b, d.c {

    private static final String TAG = "GooglePlayGameManager";

    private static final String SCOPE_EMAIL_READ = "https://www.googleapis.com/auth/userinfo.email";

    // 구글플레이 게임서비스, 구글 로그인 오류 해결을 위한 요청 코드
    private static final int REQUEST_RESOLVE_ERROR = 3001;

    // 최초 구글 계정 인증 후 토큰 요청 전에 2초간 대기함.
    private static final int PLAYER_INFO_UI_ANIMATION_PLAY_TIME = 2000;

    /**
     * Values passed to request and kept in mRequestType; 5, 8 and 9 are also used as
     * startActivityForResult codes, which is why onActivityResult switches on those bare numbers.
     */
    public static final int REQUEST_TYPE_LOGIN                  = 1; // 로그인
    public static final int REQUEST_TYPE_LOGOUT                 = 2; // 로그아웃
    public static final int REQUEST_TYPE_CHECK_LOGIN            = 3; // 로그인 상태 조회
    public static final int REQUEST_TYPE_GET_TOKEN              = 4; // 인증 토큰값 조회
    public static final int REQUEST_TYPE_SHOW_ACHIEVEMENTS      = 5; // 업적달성 화면 표시
    public static final int REQUEST_TYPE_UNLOCK_ACHIEVEMENT     = 6; // 업적달성
    public static final int REQUEST_TYPE_INCREASE_STEP          = 7; // 업적달성 단계 증가
    public static final int REQUEST_TYPE_SHOW_LEADERBOARD       = 8; // 리더보드 화면 표시
    public static final int REQUEST_TYPE_SHOW_LEADERBOARDS      = 9; // 리더보드 목록 화면 표시
    public static final int REQUEST_TYPE_SUBMIT_SCORE           = 10; // 점수 제출(갱신)

    private Activity mActivity;
    private d mGoogleApiClient;
    private String mWebClientId;
    private String mAchievementId;
    private String mLeaderboardId;
    private long mScore;
    private int mSteps;

    private RequestProcessor mRequestProcessor;
    /**
     * Read again by doRequest and onConnectionFailed after an asynchronous connect, so a second
     * request made before the first finishes replaces it.
     */
    private int mRequestType;
    /**
     * True while a resolution Activity is showing; it makes onConnectionFailed and login return
     * early, and is cleared in onActivityResult or when sending the resolution fails.
     */
    private boolean mResolvingError;
    /**
     * Set only when a login needed resolution; the next login then delays the token fetch once and
     * resets it.
     */
    private boolean mIsFirstTimeSignIn;


    /**
     * Not reachable by subclasses, so every instance goes through the Activity constructor and
     * gets a client from init.
     */
    private GooglePlayGameManager() { }

    /**
     * Builds the client right away but does not call connect; that waits for the first request or
     * an explicit connect call.
     */
    public GooglePlayGameManager(Activity activity) {
        this.mActivity = activity;
        this.mRequestProcessor = new RequestProcessor();
        this.init();
    }

    public abstract void onSuccess(Response response);
    public abstract void onFailure(int code, String message);

    /**
     * Each setter returns this for chaining, e.g. setLeaderboardId(id).setScore(100) then
     * request(REQUEST_TYPE_SUBMIT_SCORE); values persist across later requests until overwritten.
     */
    public GooglePlayGameManager setWebClientId(String webClientId) {
        mWebClientId = webClientId;
        return this;
    }

    public GooglePlayGameManager setAchievementId(String achievementId) {
        mAchievementId = achievementId;
        return this;
    }

    public GooglePlayGameManager setLeaderboardId(String leaderboardId) {
        mLeaderboardId = leaderboardId;
        return this;
    }

    public GooglePlayGameManager setStep(int step) {
        mSteps = step;
        return this;
    }

    public GooglePlayGameManager setScore(long score) {
        mScore = score;
        return this;
    }

    /**
     * Runs once from the constructor, so mGoogleApiClient is non-null for the object's life; the
     * chained a(...) calls on d.a_2 take this object for both listener types plus b_2.d and b_2.b
     * before b() returns the client.
     */
    private void init() {
        LogUtils.d(TAG, "init()");
        mGoogleApiClient = new d.a_2(mActivity)
                .a((d.b) this)
                .a((d.c) this)
                .a(b_2.d)
                .a(b_2.b)
                .b();
    }

    /**
     * Only calls e() on the client; any continuation of a request happens in the listener
     * callbacks, not here.
     */
    public void connect() {
        LogUtils.d(TAG, "connect()");
        mGoogleApiClient.e();
    }

    public void disconnect() {
        LogUtils.d(TAG, "disconnect()");
        if ((mGoogleApiClient != null) && (mGoogleApiClient.j())) {
            mGoogleApiClient.g();
        }
    }

    /**
     * The availability check comes first so no connect is attempted when it fails; when j() is
     * false, the request is deferred and doRequest runs later from onConnected.
     */
    public void request(int requestType) {
        LogUtils.d(TAG, "request() : requestType=" + requestType);
        mRequestType = requestType;

        if (isGooglePlayServicesAvailable() == false) {
            onFailure(NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getErrorCode(), NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.toString());
            return;
        }

        if ((mGoogleApiClient != null) && (mGoogleApiClient.j())) {
            doRequest();
        } else {
            this.connect();
        }
    }

    /**
     * An mRequestType that matches no case produces no onSuccess or onFailure at all.
     */
    private void doRequest() {
        LogUtils.d(TAG, "doRequest() : mIsFirstTimeSignIn=" + mIsFirstTimeSignIn);

        switch (mRequestType) {
            case REQUEST_TYPE_LOGIN:
                // The wait runs in doInBackground so the main thread is not blocked; onPostExecute
                // clears the flag before login, so later logins go straight to the token.
                if (mIsFirstTimeSignIn) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                Thread.sleep(PLAYER_INFO_UI_ANIMATION_PLAY_TIME);
                            } catch (Exception e) { }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            mIsFirstTimeSignIn = false;
                            mRequestProcessor.login();
                        }
                    }.execute();
                } else {
                    mRequestProcessor.login();
                }
                break;

            case REQUEST_TYPE_LOGOUT:
                // A fresh RequestProcessor behaves the same as mRequestProcessor, since its
                // methods only read the outer fields.
                new RequestProcessor().logout();
                break;

            case REQUEST_TYPE_CHECK_LOGIN:
                mRequestProcessor.checkLogin();
                break;

            case REQUEST_TYPE_GET_TOKEN:
                mRequestProcessor.getToken();
                break;

            case REQUEST_TYPE_SHOW_ACHIEVEMENTS:
                mRequestProcessor.showAchievements();
                break;

            case REQUEST_TYPE_UNLOCK_ACHIEVEMENT:
                mRequestProcessor.unlockAchievement();
                break;

            case REQUEST_TYPE_INCREASE_STEP:
                mRequestProcessor.increaseStep();
                break;

            case REQUEST_TYPE_SHOW_LEADERBOARD:
                mRequestProcessor.showLeaderboard();
                break;

            case REQUEST_TYPE_SHOW_LEADERBOARDS:
                mRequestProcessor.showLeaderboards();
                break;

            case REQUEST_TYPE_SUBMIT_SCORE:
                mRequestProcessor.submitScore();
                break;
        }
    }

    /**
     * Codes 5, 8 and 9 come from the screens opened in RequestProcessor; any result from them,
     * including a cancel, is reported as onSuccess(null).
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult() : requestCode=" + requestCode + ", resultCode=" + resultCode);

        switch (requestCode) {
            case 5:
            case 8:
            case 9:
                onSuccess(null);
                break;

            case REQUEST_RESOLVE_ERROR:
                mResolvingError = false;
                if (resultCode == Activity.RESULT_CANCELED) {
                    onFailure(NcError.Error.USER_CANCELED.getErrorCode(), "onActivityResult : requestCode=" + requestCode + ", resultCode=" + resultCode);
                } else {
                    if (resultCode == Activity.RESULT_OK) {
                        // RESULT_OK reconnects only when both k() and j() are false; onConnected
                        // then replays the stored request type.
                        if ((mGoogleApiClient.k() == false) && (mGoogleApiClient.j() == false)) {
                            connect();
                        }
                    } else {
                        // 그 외의 결과는 로그인 오류로 처리.
                        onFailure(NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(), "onActivityResult : requestCode=" + requestCode + ", resultCode=" + resultCode);
                    }
                }
                break;
        }
    }

    /**
     * Resumes the request that was pending when connect was called, including after the reconnect
     * from onActivityResult.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LogUtils.d(TAG, "onConnected()");
        doRequest();
    }

    /**
     * Neither retries nor reports anything, so a request waiting on the connection gets no
     * callback from this path.
     */
    @Override
    public void onConnectionSuspended(int resultCode) {
        LogUtils.d(TAG, "onConnectionSuspended()");
    }

    /**
     * For a login with connectionResult.a() true, it launches the resolution with
     * REQUEST_RESOLVE_ERROR and marks the next login as first-time. For every other type, the flag
     * is cleared and doRequest runs unconnected, so logout succeeds, checkLogin reports false and
     * the rest fail with NOT_LOGGED_IN.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtils.d(TAG, "onConnectionFailed() : mResolvingError=" + mResolvingError + ", hasResolution=" + connectionResult.a() + ", connectionResult=" + connectionResult.toString());

        if (mResolvingError) {
            return;
        }

        if (connectionResult.a()) {
            try {
                mResolvingError = true;
                
                switch (mRequestType) {
                    case REQUEST_TYPE_LOGIN:
                        mIsFirstTimeSignIn = true;
                        connectionResult.a(mActivity, REQUEST_RESOLVE_ERROR);
                        break;

                    case REQUEST_TYPE_LOGOUT:
                    case REQUEST_TYPE_CHECK_LOGIN:
                    case REQUEST_TYPE_GET_TOKEN:
                    case REQUEST_TYPE_SHOW_ACHIEVEMENTS:
                    case REQUEST_TYPE_UNLOCK_ACHIEVEMENT:
                    case REQUEST_TYPE_INCREASE_STEP:
                    case REQUEST_TYPE_SHOW_LEADERBOARD:
                    case REQUEST_TYPE_SHOW_LEADERBOARDS:
                    case REQUEST_TYPE_SUBMIT_SCORE:
                        mResolvingError = false;
                        doRequest();
                        break;
                }
            } catch (IntentSender.SendIntentException e) {
                // If the resolution cannot be sent, the flag is reset and connect is tried again,
                // which can lead back into this method.
                LogUtils.d(TAG, "SendIntentException : ", e);
                mResolvingError = false;
                connect();
            }
        } else {
            // Without a resolution, every request type fails with GOOGLE_LOGIN_FAIL, not just
            // login.
            onFailure(NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(), "onConnectionFailed : connectionResult=" + connectionResult.toString());
        }
    }

    /**
     * Only a zero result from f.a().a(mActivity) counts as available; any other code is logged and
     * returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        int resultCode = f.a().a(mActivity);
        if(resultCode != 0) {
            LogUtils.d(TAG, "Google Play Services not available (" + resultCode + ")");
            return false;
        }

        return true;    
    }

    /**
     * Runs the blocking a() call off the main thread and fills a two-slot array: index 0 a Boolean
     * success flag, index 1 the token or an error message. onPostExecute reports success only for
     * a non-empty token, and a null or empty one becomes GOOGLE_LOGIN_FAIL.
     */
    private void getTokenInternal() {
        LogUtils.d(TAG, "getTokenInternal()");

        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                Object[] result = new Object[2];

                try {
                    b_2.b getServerAuthCodeResult = (b_2.b) b_2.a(mGoogleApiClient, mWebClientId).a();

                    // Success depends on b().d(); otherwise the text of b() becomes the failure
                    // message.
                    if (getServerAuthCodeResult.b().d()) {
                        result[0] = true;
                        result[1] = getServerAuthCodeResult.a();
                    } else {
                        result[0] = false;
                        result[1] = String.format("GetServerAuthCodeResult=%s", getServerAuthCodeResult.b().toString());
                        LogUtils.w(TAG, (String)result[1]);
                    }
                } catch (Exception e) {
                    // Any exception, including a failed cast, also yields false, so onPostExecute
                    // always finds both slots filled.
                    result[0] = false;
                    result[1] = String.format("GetServerAuthCodeResult=%s", e.toString());
                    LogUtils.e(TAG, (String)result[1]);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Object[] result) {
                super.onPostExecute(result);

                if ((boolean)result[0] == true) {
                    String token = (String)result[1];
                    if (TextUtils.isEmpty(token) == false) {
                        onSuccess(new Response(token));
                    } else {
                        onFailure(NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(), NcError.Error.GOOGLE_LOGIN_FAIL.toString());
                    }
                } else {
                    String errorMessage = (String)result[1];
                    onFailure(NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(), errorMessage);
                }
            }
        }.execute();
    }

    /**
     * Each method handles one request type; all except logout, login and checkLogin report
     * NOT_LOGGED_IN when j() is false instead of connecting.
     */
    class RequestProcessor {

        private void logout() {
            LogUtils.d(TAG, "logout()");

            if ((mGoogleApiClient != null) && (mGoogleApiClient.j())) {
                b_2.b(mGoogleApiClient);
            }

            onSuccess(null);
        }

        /**
         * Returns silently while a resolution is pending, because onActivityResult reconnects and
         * onConnected calls back into login.
         */
        private void login() {
            LogUtils.d(TAG, "login() : mResolvingError=" + mResolvingError);

            if (mResolvingError) {
                return;
            }

            if (mGoogleApiClient.j() == false) {
                connect();
            } else {
                getTokenInternal();
            }
        }

        /**
         * Always reports success; the Response carries the j() state and its token stays null.
         */
        private void checkLogin() {
            LogUtils.d(TAG, "checkLogin()");
            if ((mGoogleApiClient != null) && (mGoogleApiClient.j())) {
                onSuccess(new Response(true));
            } else {
                onSuccess(new Response(false));
            }
        }

        private void getToken() {
            LogUtils.d(TAG, "getToken()");
            if (mGoogleApiClient.j() == false) {
                onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(), NcError.Error.NOT_LOGGED_IN.toString());
            } else {
                getTokenInternal();
            }
        }

        private void showAchievements() {
            LogUtils.d(TAG, "showAchievements()");
            if (mGoogleApiClient.j() == false) {
                onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(), NcError.Error.NOT_LOGGED_IN.toString());
                return;
            }

            // The result comes back to onActivityResult with code 5, which reports success.
            mActivity.startActivityForResult(b_2.g.a(mGoogleApiClient), 5);
        }

        private void unlockAchievement() {
            LogUtils.d(TAG, "unlockAchievement()");
            if (mGoogleApiClient.j() == false) {
                onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(), NcError.Error.NOT_LOGGED_IN.toString());
                return;
            }

            try {
                // Nothing waits on a result here, so onSuccess means only that the call did not
                // throw; any exception maps to UNKNOWN.
                b_2.g.a(mGoogleApiClient, mAchievementId);
                onSuccess(null);
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception : ", e);
                onFailure(NcError.Error.UNKNOWN.getErrorCode(), NcError.Error.UNKNOWN.toString());
            }
        }

        private void increaseStep() {
            LogUtils.d(TAG, "increaseStep()");
            if (mGoogleApiClient.j() == false) {
                onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(), NcError.Error.NOT_LOGGED_IN.toString());
                return;
            }

            try {
                // mSteps is 0 unless setStep was called before this request.
                b_2.g.a(mGoogleApiClient, mAchievementId, mSteps);
                onSuccess(null);
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception : ", e);
                onFailure(NcError.Error.UNKNOWN.getErrorCode(), NcError.Error.UNKNOWN.toString());
            }
        }

        private void showLeaderboard() {
            LogUtils.d(TAG, "showLeaderboard()");
            if (mGoogleApiClient.j() == false) {
                onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(), NcError.Error.NOT_LOGGED_IN.toString());
                return;
            }

            // Uses whatever mLeaderboardId was last set; the result comes back with code 8.
            mActivity.startActivityForResult(b_2.i.a(mGoogleApiClient, mLeaderboardId), 8);
        }

        private void showLeaderboards() {
            LogUtils.d(TAG, "showLeaderboards()");
            if (mGoogleApiClient.j() == false) {
                onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(), NcError.Error.NOT_LOGGED_IN.toString());
                return;
            }

            mActivity.startActivityForResult(b_2.i.a(mGoogleApiClient), 9);
        }

        private void submitScore() {
            LogUtils.d(TAG, "submitScore()");
            if (mGoogleApiClient.j() == false) {
                onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(), NcError.Error.NOT_LOGGED_IN.toString());
                return;
            }

            try {
                // mScore is whatever setScore last stored, 0 by default; as with achievements,
                // success means only that no exception was thrown.
                b_2.i.a(mGoogleApiClient, mLeaderboardId, mScore);
                onSuccess(null);
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception : ", e);
                onFailure(NcError.Error.UNKNOWN.getErrorCode(), NcError.Error.UNKNOWN.toString());
            }
        }
    }

    /**
     * Only one field is filled per instance: the token constructor leaves loggedIn false, and the
     * boolean one leaves token null.
     */
    class Response {

        private String token;
        private boolean loggedIn;

        public Response(String token) { this.token = token; }
        public Response(boolean loggedIn) { this.loggedIn = loggedIn; }

        public String getToken() {
            return token;
        }

        public boolean isLoggedIn() { return loggedIn; }
    }
}
