/*
 * Runs one Google Play Games operation for each fragment instance and reports its outcome through
 * InternalCallbackHelper. onCreate reads the action code from the arguments. It then builds an
 * anonymous GooglePlayGameManager whose onSuccess and onFailure forward the result under a
 * callback id tied to that action, and issues the request. The lifecycle connects the manager in
 * onStart, disconnects it in onStop and passes activity results to it. Results go out as true plus
 * any payload, or as false plus an error code and message. If the fragment is destroyed before it
 * finishes, onDestroy reports a user cancel under the same id, chosen by the stored action.
 */
package com.sybenex.android.mop.external;

import android.content.Intent;
import android.os.Bundle;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;

/**
 *
 * 플레이게임스 로그인부터 업적 리더보드 각종 작업을 수행한다.<br>
 */
public class GooglePlayGameFragment extends BaseNcFragment {

    /**
     * These values are read from the "extra_key_action" argument, and mAction keeps the chosen one
     * so that onDestroy can pick the matching callback id for a cancel.
     */
    public static final int ACTION_LOGIN = 1;
    public static final int ACTION_LOGOUT = 2;
    public static final int ACTION_CHECK_LOGIN = 3;
    public static final int ACTION_GET_AUTH_CODE = 4;
    public static final int ACTION_SHOW_ACHIEVEMENTS = 5;
    public static final int ACTION_SHOW_LEADERBOARD = 6;
    public static final int ACTION_SHOW_LEADERBOARDS = 7;

    private static final String TAG = "GooglePlayGameFragment";

    private int mAction;
    /**
     * Only the seven action methods assign this field, while onStart, onStop and onActivityResult
     * dereference it, so the arguments must carry one of the known action values.
     */
    private GooglePlayGameManager mGooglePlayGameManager;

    @Override
    protected int getLayoutResId() {
        // 별도의 UI 는 필요없다.
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Bundle.getInt returns 0 for a missing key, and 0 matches no case below, so no manager is
        // created.
        mAction = args.getInt("extra_key_action");

        // Each branch replaces mGooglePlayGameManager and calls request while still in onCreate,
        // before onStart calls connect on it.
        switch (mAction) {
            case ACTION_LOGIN:
                login(args.getString("extra_key_web_client_id"));
                break;

            case ACTION_LOGOUT:
                logout();
                break;

            case ACTION_CHECK_LOGIN:
                checkLogin();
                break;

            case ACTION_GET_AUTH_CODE:
                getAuthCode(args.getString("extra_key_web_client_id"));
                break;

            case ACTION_SHOW_ACHIEVEMENTS:
                showAchievements();
                break;

            case ACTION_SHOW_LEADERBOARD:
                showLeaderboard(args.getString("extra_leaderboard_id"));
                break;

            case ACTION_SHOW_LEADERBOARDS:
                showLeaderboards();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mGooglePlayGameManager.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGooglePlayGameManager.disconnect();
    }

    /**
     * 구글플레이 로그인을 수행한다.
     */
    private void login(String webClientId) {
        // Login is the only action that does not finish right after the SDK result. Here the
        // fragment closes only when GOOGLE_LOGIN_FINISH is called back.
        mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
            @Override
            public void onSuccess(Response response) {
                // 로그인에 성공했을땐, response 에 token 이 담겨져 나온다.
                response(true, response.getToken());
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // 로그인에 실패했으면 outcome 과 errorCode, errorMessage 가 전달된다.
                response(false, errorCode, message);
            }

            // The varargs carry the result exactly as given, (true, token) on success or (false,
            // errorCode, message) on failure, and are forwarded unchanged to the GOOGLE_LOGIN
            // callback.
            private void response(Object... object) {
                showProgress(false, false);
                // 로그인 처리가 끝나면 호출될 callback 을 등록한다.
                InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH, new InternalCallback() {

                    @Override
                    public Object callback(Object... args) {
                        dismissProgress();
                        finish();
                        return null;
                    }
                });
                // The finish callback is registered before this call, so a GOOGLE_LOGIN handler
                // that invokes GOOGLE_LOGIN_FINISH synchronously still finds it. Until that
                // callback runs, the progress stays shown and the fragment stays open.
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN, object);
            }

        }.setWebClientId(webClientId);

        // Request code 1 equals ACTION_LOGIN, and the codes passed for logout, login check and
        // auth code also equal their action constants (2, 3 and 4).
        mGooglePlayGameManager.request(1);
    }

    /**
     * 구글플레이 로그아웃을 수행한다.
     */
    private void logout() {
        mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
            @Override
            public void onSuccess(Response response) {
                // A successful logout sends only the outcome flag, with no payload.
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, true);
                finish();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, false, errorCode, message);
                finish();
            }
        };
        mGooglePlayGameManager.request(2);
    }

    /**
     * 로그인이 유지된 상태인지 확인한다.
     */
    private void checkLogin() {
        mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
            @Override
            public void onSuccess(Response response) {
                // On success the second value is response.isLoggedIn(). So (true, false) means the
                // check ran but no login is kept, which is different from the (false, errorCode,
                // message) failure form.
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK, true, response.isLoggedIn());
                finish();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK, false, errorCode, message);
                finish();
            }
        };
        mGooglePlayGameManager.request(3);
    }

    /**
     * Google Play Game 의 auth_code 를 발급받는다.
     */
    private void getAuthCode(String webClientId) {
        mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
            @Override
            public void onSuccess(Response response) {
                // Unlike login, the token is sent at once and the fragment finishes without
                // waiting for a separate finish callback.
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN, true, response.getToken());
                finish();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN, false, errorCode, message);
                finish();
            }
        }.setWebClientId(webClientId);

        mGooglePlayGameManager.request(4);
    }


    /**
     * 업적 액티비티를 보여주는 request 를 시작한다.
     */
    private void showAchievements() {
        mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
            @Override
            public void onSuccess(Response response) {
                // The achievements screen reports only true or false plus the error details, with
                // no data from the screen itself.
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS, true);
                finish();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS, false, errorCode, message);
                finish();
            }
        };

        mGooglePlayGameManager.request(5);
    }

    /**
     * 리더보드 액티비티를 보여주는 request 를 시작한다.
     */
    private void showLeaderboard(String leaderboardId) {
        mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
            @Override
            public void onSuccess(Response response) {
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARD, true);
                finish();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARD, false, errorCode, message);
                finish();
            }
        }.setLeaderboardId(leaderboardId);

        // The request code here is 8 rather than the ACTION_SHOW_LEADERBOARD value 6.
        // showLeaderboards likewise passes 9 rather than 7, so these two codes cannot be derived
        // from mAction.
        mGooglePlayGameManager.request(8);
    }

    /**
     * 리더보드 혼합 액티비티를 보여주는 request 를 시작한다.
     */
    private void showLeaderboards() {
        mGooglePlayGameManager = new GooglePlayGameManager(getActivity()) {
            @Override
            public void onSuccess(Response response) {
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS, true);
                finish();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS, false, errorCode, message);
                finish();
            }
        };

        // Request code 9 goes with the GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS callback id, so changing
        // either one means checking the other.
        mGooglePlayGameManager.request(9);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs after the superclass handler and passes every result through unfiltered, so
        // the manager sees the results of activities it started for its request.
        mGooglePlayGameManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * callback 이 호출되기 전에 fragment 가 종료될 경우 사용자 취소를 전달한다.
     * 정상 callback 이 호출된 이후엔 실행되지 않는다.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isFinished) {
            // SDK 에서 callback 이 호출되었기 때문에 pass
            return;
        }

        // Each action maps to the same callback id its success and failure paths use, so the
        // cancel reaches the listener waiting for that result. An action value outside the seven
        // constants sends nothing.
        switch (mAction) {
            case ACTION_LOGIN:
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN);
                break;

            case ACTION_LOGOUT:
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT);
                break;

            case ACTION_CHECK_LOGIN:
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK);
                break;

            case ACTION_GET_AUTH_CODE:
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN);
                break;

            case ACTION_SHOW_ACHIEVEMENTS:
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS);
                break;

            case ACTION_SHOW_LEADERBOARD:
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARD);
                break;

            case ACTION_SHOW_LEADERBOARDS:
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS);
                break;
        }
    }

}
