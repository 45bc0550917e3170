/*
 * Deprecated fragment that drives a GooglePlayManager for one action: login, show achievements,
 * show one leaderboard or show all leaderboards. onCreate builds the manager from the arguments
 * and issues the request. onStart and onStop connect and disconnect the manager, and
 * onActivityResult forwards results to it. Login outcomes register a GOOGLE_LOGIN_FINISH callback
 * that closes the fragment, then report on GOOGLE_LOGIN.
 */
package com.sybenex.android.mop.external;

import android.content.Intent;
import android.os.Bundle;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;

@Deprecated
public class GoogleFragment extends BaseNcFragment {

	public static final String EXTRA_ACTION = "extra_action";
	public static final String EXTRA_KEY_WEB_CLIENT_ID = "extra_key_web_client_id";
	public static final String EXTRA_KEY_IS_GOOGLE_PLAY = "extra_key_is_google_play";
	public static final String EXTRA_KEY_LEADERBOARD_ID = "extra_leaderboard_id";

	private static final String TAG = GoogleFragment.class.getSimpleName();

	public static final int ACTION_LOGIN = 10000;
	public static final int ACTION_SHOW_ACHIEVEMENTS = 10001;
	public static final int ACTION_SHOW_LEADERBOARD = 10002;
	public static final int ACTION_SHOW_ALL_LEADERBOARDS = 10003;

	private int mAction;
	private GooglePlayManager mGooglePlayManager;
	/**
	 * Used only by ACTION_SHOW_LEADERBOARD and null when the argument is absent.
	 */
	private String mLeaderboradId;

	@Override
	protected int getLayoutResId() {
		return -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();
		mAction = extras.getInt(EXTRA_ACTION);
        // Defaults to false when the argument is absent, and is passed with webClientId to the
        // manager's constructor.
        boolean isGooglePlay = extras.getBoolean(EXTRA_KEY_IS_GOOGLE_PLAY, false);
        String webClientId = extras.getString(EXTRA_KEY_WEB_CLIENT_ID);
        mLeaderboradId = extras.getString(EXTRA_KEY_LEADERBOARD_ID);

		mGooglePlayManager = new GooglePlayManager(getActivity(), isGooglePlay, webClientId) {
			@Override
			public void onSuccessLogin(int action, String accessToken, String refreshToken) {
				response(true, accessToken, refreshToken);
			}

			@Override
			public void onFailLogin(int action, int errorCode, String errorMessage) {
				response(false, errorCode, errorMessage);
			}

			// Payload is true with both tokens, or false with the error code and message. The
			// finish hook is registered before the result is executed.
			private void response(Object... response) {
				GoogleFragment.this.showProgress(false, false);
				InternalCallbackHelper.get().registerCallback(
						InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH, new InternalCallback() {
							@Override
							public Object callback(Object... params) {
								GoogleFragment.this.dismissProgress();
								GoogleFragment.this.finish();
								return null;
							}
						});
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN, response);
			}
		};

		// The request is issued here in onCreate, before onStart calls connect on the manager.
		switch (mAction) {
			case ACTION_LOGIN: {
				login();
				break;
			}
			case ACTION_SHOW_ACHIEVEMENTS: {
				showAchievements();
				break;
			}
			case ACTION_SHOW_ALL_LEADERBOARDS: {
				showAllLeaderboards();
				break;
			}
			case ACTION_SHOW_LEADERBOARD: {
				showLeaderboard();
				break;
			}
		}		
	}

	@Override
	public void onStart() {
		super.onStart();
		// connect in onStart pairs with disconnect in onStop, so each visible period has one
		// connection.
		mGooglePlayManager.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		mGooglePlayManager.disconnect();
	}

	private void login() {
		mGooglePlayManager.requestLogin();
	}

	private void showAchievements() {
		mGooglePlayManager.requestShowAchievements();
	}

	private void showAllLeaderboards() {
		mGooglePlayManager.requestShowAllLeaderboards();
	}

	private void showLeaderboard() {
		mGooglePlayManager.requestShowLeaderboard(mLeaderboradId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the manager without filtering on the request code.
		mGooglePlayManager.onActivityResult(requestCode, resultCode, data);
	}
}
