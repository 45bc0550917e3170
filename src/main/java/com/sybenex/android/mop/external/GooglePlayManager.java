package com.sybenex.android.mop.external;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.a_2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.api.h;
import com.google.android.gms.common.api.i;
import com.google.android.gms.games.b_2;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * Subclasses receive results through onSuccessLogin and onFailLogin. An instance tracks one
 * pending request in mType. Each request method records its type before connecting, so that
 * onConnected and onActivityResult can resume that same request after the connection attempt.
 */
@Deprecated
public abstract class GooglePlayManager implements d.b,
		d.c {
	private static final String TAG = GooglePlayManager.class.getSimpleName();

	public static final int REQUEST_TYPE_GOOGLE_PLUS_LOGIN = 2001;
	public static final int REQUEST_TYPE_GOOGLE_PLAY_LOGIN = 2002;
	public static final int REQUEST_TYPE_ACHIEVEMENTS = 2003;
	public static final int REQUEST_TYPE_ALL_LEADERBOARDERS = 2004;
	public static final int REQUEST_TYPE_LEADERBOARDER = 2005;
	private static final int REQUEST_RESOLVE_ERROR = 3001;
	private static final int REQUEST_AUTH_CODE = 3002;
	private static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	private static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
	private static final String SCOPE_EMAIL_READ = "https://www.googleapis.com/auth/plus.profile.emails.read";
	private String mUserId;
	private String mAuthorizationCode;
	private String mWebClientId;
	private Activity mActivity;
	private d mGoogleApiClient;
	private boolean mResolvingError;
	private ConnectionResult mConnectionResult;
	private int mType; // 현재 연결 및 로그인 종류
	private boolean mIsGooglePlay;
	private String mLeaderboardId;

	private GooglePlayManager() {}

	/**
	 * 
	 * @param activity
	 * @param isGooglePlay Google Play Games Login : true / Google+ Login : false
	 * @param webClientId
	 */
	public GooglePlayManager(Activity activity, boolean isGooglePlay, String webClientId) {
		mActivity = activity;
		mIsGooglePlay = isGooglePlay;
		mWebClientId = webClientId;

		init();
	}

	private void init() {
		LogUtils.d(TAG, "init()");

		// The Plus API, the plus.login scope and the email-read scope are always requested. The
		// games additions apply only when mIsGooglePlay is true.
		d.a_2 builder = new d.a_2(mActivity).a((d.b) this)
				.a((d.c) this).a(Plus.API).a(Plus.SCOPE_PLUS_LOGIN)
				.a(new Scope(SCOPE_EMAIL_READ));

		if(mIsGooglePlay) {
			b_2.a_2 option = com.google.android.gms.games.b_2.a_2.c().a();
			builder.a(b_2.d, option).a(b_2.b);
		}

		mGoogleApiClient = builder.b();
	}

	/**
	 * 연결 및 로그인 요청 처리
	 */
	public void connect() {
		LogUtils.d(TAG, "connect()");

		mGoogleApiClient.e();
	}

	/**
	 * 연결 해지 처리
	 */
	public void disconnect() {
		LogUtils.d(TAG, "disconnect()");

		if (mGoogleApiClient != null && mGoogleApiClient.j()) {
			mGoogleApiClient.g();
		}
	}

	/**
	 * 로그인 여부 확인
	 * 
	 * @return
	 */
	private boolean isSignedIn() {
		return (mGoogleApiClient != null && mGoogleApiClient.j());
	}

	/**
	 * Google Play Games 또는 Google+ 로그인 요청
	 */
	public void requestLogin() {
		LogUtils.d(TAG, "requestLogin()");

		// mType is set before the availability check, so onFailLogin and a later onConnected both
		// see the requested login type.
		mType = mIsGooglePlay ? REQUEST_TYPE_GOOGLE_PLAY_LOGIN : REQUEST_TYPE_GOOGLE_PLUS_LOGIN;


		if (!isGooglePlayServicesAvailable()) {
			onFailLogin(mType, NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getErrorCode(),
					NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.toString());

		}else if (!mGoogleApiClient.j()) {
			connect();

		}else {
			getAuthorizationCode();
		}
	}

	/**
	 * Google Play Games 업적 조회 화면 호출
	 */
	public void requestShowAchievements() {
		LogUtils.d(TAG, "requestShowAchievements()");

		mType = REQUEST_TYPE_ACHIEVEMENTS;

		if (!isGooglePlayServicesAvailable()) {
			// Without Play services the hosting activity is closed instead of reporting an error.
			mActivity.finish();

		}else if (mGoogleApiClient.j()) {
			try {
				mActivity.startActivityForResult(b_2.g.a(mGoogleApiClient),
						REQUEST_TYPE_ACHIEVEMENTS);

			} catch (Exception e) {
				LogUtils.e(TAG, "Exception : ", e);
				mActivity.finish();
			}

		} else {
			connect();
		}
	}

	/**
	 * Google Play Games 리더보드 조회 화면 호출
	 * 
	 * @param leaderboardId
	 */
	public void requestShowLeaderboard(String leaderboardId) {
		LogUtils.d(TAG, "requestShowLeaderboard() : leaderboardId=" + leaderboardId);

		mType = REQUEST_TYPE_LEADERBOARDER;
		// The ID is kept so that onConnected can reopen the same leaderboard after connecting.
		mLeaderboardId = leaderboardId;

		if (!isGooglePlayServicesAvailable()) {
			mActivity.finish();

		}else if (mGoogleApiClient.j()) {
			mActivity.startActivityForResult(b_2.i.a(mGoogleApiClient,
					mLeaderboardId), REQUEST_TYPE_LEADERBOARDER);

		} else {
			connect();
		}
	}

	/**
	 * Google Play Games 리더보드 조회 화면 호출
	 */
	public void requestShowAllLeaderboards() {
		LogUtils.d(TAG, "requestShowAllLeaderboards()");

		mType = REQUEST_TYPE_ALL_LEADERBOARDERS;

		if (!isGooglePlayServicesAvailable()) {
			mActivity.finish();

		}else if (mGoogleApiClient.j()) {
			mActivity.startActivityForResult(b_2.i
					.a(mGoogleApiClient), REQUEST_TYPE_ALL_LEADERBOARDERS);

		} else {
			connect();
		}
	}

	/**
	 * onActivityResult관련 처리를 위한 함수
	 * 
	 * @param requestCode requestCode
	 * @param resultCode resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.d(TAG, "onActivityResult : requestCode=" + requestCode + ", resultCode="
				+ resultCode);

		// This switches on requestCode, not on mType. Resolution and auth codes and any code not
		// listed fall into the default branch. A canceled result on that branch reports
		// USER_CANCELED before the inner switch is reached.
		switch(requestCode) {
		case REQUEST_TYPE_GOOGLE_PLUS_LOGIN:
		case REQUEST_TYPE_GOOGLE_PLAY_LOGIN:
		default:
			// Failed to login by user canceled
			if(resultCode == Activity.RESULT_CANCELED) {
				mResolvingError = false;
				onFailLogin(mType, NcError.Error.USER_CANCELED.getErrorCode(), "onActivityResult : requestCode="
						+ requestCode + ", resultCode=" + resultCode);
				return;
			}

			switch(requestCode) {
			case REQUEST_RESOLVE_ERROR :
				mResolvingError = false;

				if(resultCode == Activity.RESULT_OK) {
					// Reconnect only when both k() and j() return false.
					if(!mGoogleApiClient.k() && !mGoogleApiClient.j()) {
						connect();
					}

				}else {
					// Failed to login by google play service error
					onFailLogin(mType, NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(),
							"onActivityResult : requestCode=" + requestCode + ", resultCode=" + resultCode);
				}
				break;

			case REQUEST_AUTH_CODE :
				mResolvingError = false;

				if(resultCode != Activity.RESULT_OK) {
					mActivity.finish();

				}else {
					getAuthorizationCode();
				}
				break;
			}
			break;

		case REQUEST_TYPE_ACHIEVEMENTS :
		case REQUEST_TYPE_ALL_LEADERBOARDERS :
		case REQUEST_TYPE_LEADERBOARDER :
			// Screen has been closed by user(Google Play Games)
			mActivity.finish();
			break;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		LogUtils.d(TAG, "onConnected()");

		switch (mType) {
		case REQUEST_TYPE_GOOGLE_PLUS_LOGIN :
		case REQUEST_TYPE_GOOGLE_PLAY_LOGIN :
			// getUserId runs first so that the ID is cached in mUserId before onSuccessLogin asks
			// for it.
			getUserId();
			getAuthorizationCode();
			break;

		case REQUEST_TYPE_ACHIEVEMENTS :
			requestShowAchievements();
			break;

		case REQUEST_TYPE_ALL_LEADERBOARDERS :
			requestShowAllLeaderboards();
			break;

		case REQUEST_TYPE_LEADERBOARDER :
			requestShowLeaderboard(mLeaderboardId);
			break;
		}
	}

	/**
	 * 게임사용자 이메일 정보 조회
	 * 
	 * @return
	 */
	public String getAccountName() {
		if (!isSignedIn()) {
			LogUtils.d(TAG, "getAccountName() / Please sign in.");
			return null;
		}

		// The cast goes through Object so that it compiles whatever the static relation of d to
		// GoogleApiClient. It only fails at run time if the object is not a GoogleApiClient.
		return Plus.AccountApi.getAccountName((GoogleApiClient) (Object) mGoogleApiClient);
	}

	/**
	 * 게이머 ID 조회
	 * 
	 * @return
	 */
	public String getUserId() {
		// Once a non-empty ID is cached, it is returned without checking sign-in again.
		if(!TextUtils.isEmpty(mUserId)) {
			return mUserId;
		}

		if (!isSignedIn()) {
			LogUtils.d(TAG, "getUserId() / Please sign in.");
			return null;
		}

		Person person = Plus.PeopleApi.getCurrentPerson((GoogleApiClient) (Object) mGoogleApiClient);
		if(person != null) {
			mUserId = person.getId();
		}
		return mUserId;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LogUtils.d(TAG, "onConnectionSuspended()");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LogUtils.d(TAG, "onConnectionFailed() : mResolvingError=" + mResolvingError + ", hasResolution="
				+ result.a() + ", connectionResult=" + result.toString());

		// While mResolvingError is set, further failures are ignored so that only one resolution
		// is outstanding. It is cleared when a REQUEST_RESOLVE_ERROR or REQUEST_AUTH_CODE result
		// arrives, cancelled or not, or when sending the intent fails. In the branch with no
		// resolution it is not set, and the failure is reported through onFailLogin.
		if (mResolvingError) {
			return;

		}else if (result.a()) {
			try {
				// 로그인 창 출력.
				mResolvingError = true;
				result.a(mActivity, REQUEST_RESOLVE_ERROR);

			} catch (IntentSender.SendIntentException e) {
				LogUtils.d(TAG, "SendIntentException : ", e);
				// The flag is cleared before retrying, so the next failure from connect() is not
				// dropped by the check above.
				mResolvingError = false;
				connect();
			}

		} else {
			onFailLogin(mType, NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(), result.toString());
		}
		mConnectionResult = result;
	}

	/**
	 * Google+ 프로필 코드(Verification code) 조회
	 * <li>루틴 : onConnected() > getAuthorizationCode() > onReceive AUTH_CODE from getToken()</li>
	 */
	public void getAuthorizationCode() {
		LogUtils.d(TAG, "getAuthorizationCode() : mResolvingError=" + mResolvingError);

		// This returns with no callback while a resolution is outstanding. The matching activity
		// result resumes the flow.
		if (mResolvingError) {
			return;

		} else if (!mGoogleApiClient.j()) {
			connect();

		} else {
			new AsyncTask<Void, Void, Boolean>() {
				String errorMessage = null;
				protected Boolean doInBackground(Void... params) {
					try {
						// The scope is "audience:server:client_id:" followed by mWebClientId. A
						// null id yields a scope ending in "null".
						String authScope = "audience:server:client_id:" + mWebClientId;
						String accountName = getAccountName();

						LogUtils.d(TAG, "getToken : scopeInfo=" + authScope + ", accountName=" + accountName);

						mAuthorizationCode = a_2
								.a(mActivity, accountName, authScope);

						return true;

					} catch (UserRecoverableAuthException e) {
						mResolvingError = true;
						mActivity.startActivityForResult(e.a(), REQUEST_AUTH_CODE);
						LogUtils.e(TAG, "UserRecoverableAuthException : ", e);
						// Returning null makes onPostExecute report neither success nor failure.
						// The outcome arrives later as REQUEST_AUTH_CODE in onActivityResult,
						// which calls getAuthorizationCode again.
						return null;

					} catch (GoogleAuthException e) {
						errorMessage = e.toString();
						LogUtils.e(TAG, "GoogleAuthException : ", e);

					} catch (Exception e) {
						errorMessage = e.toString();
						LogUtils.e(TAG, "Exception : ", e);
					} 
					return false;
				}

				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);

					// null means recovery is pending, true means the token was fetched, and false
					// means failure with errorMessage.
					if(result != null) {
						if(result) {
							onSuccessLogin(mType, mAuthorizationCode, getUserId());
						}else {
							onFailLogin(mType, NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(), errorMessage);
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * 인증토큰 삭제
	 */
	private void clearToken() {
		try {
			// Clear default account
			if (mGoogleApiClient.j()) {
				Plus.AccountApi.clearDefaultAccount((GoogleApiClient) (Object) mGoogleApiClient);

				e revokeResult = (e) Plus.AccountApi
						.revokeAccessAndDisconnect((GoogleApiClient) (Object) mGoogleApiClient);

				// Access 권한 취소 결과 처리
				revokeResult.a(new i() {

					@Override
					public void onResult(h result) {
						if (!(result.b().d())) {
							disconnect();
						}
						
						// 연결시도
						connect();

						// 토큰 삭제
						a_2.a(mActivity, mAuthorizationCode);
					}
				});
			}

			a_2.a(mActivity, mAuthorizationCode);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check to see the device has Google Play Services available
	 */
	private boolean isGooglePlayServicesAvailable() {
		final int googlePlayServicesCheck = com.google.android.gms.common.i
				.a(mActivity);

		// Any result other than SUCCESS counts as unavailable, and its code is logged.
		switch (googlePlayServicesCheck) {
		case ConnectionResult.SUCCESS:
			return true;

		default :
			LogUtils.d(TAG, "Google Play Services not available ("+ googlePlayServicesCheck +")");
			return false;
		}
	}

	/**
	 * 로그인 성공 시 호출된다.
	 *   
	 * @param type 연결 및 로그인 종류
	 * @param authCode 인증 토큰
	 * @param userId 게이머 ID
	 */
	public abstract void onSuccessLogin(int type, String authCode, String userId);

	/**
	 * 로그인 실패 시 호출된다.
	 *   
	 * @param type 연결 및 로그인 종류
	 * @param resultCode 에러 코드
	 * @param errorMessage 에러 메시지
	 */
	public abstract void onFailLogin(int type, int resultCode, String errorMessage);
}
