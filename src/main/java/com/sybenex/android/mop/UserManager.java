/*
 * Reads and reshapes the signed-in user's account data and profile images, and reports results
 * through an NcCallback or a raw BaseHttpRequest.Listener. One lazily created instance serves all
 * calls, and the stored identifiers and the session come from NcPreference. getMyAccountInfo sends
 * the /users/v1.0/me query with a SESSION-type token, and getAssociatedAccountInfo, isGuestLogin
 * and getAssociatedAuthProviders all build on its response. The profile image and game-code
 * methods first require a non-empty stored session and otherwise hand off to
 * logoutInternalWithCallback. HTTP errors pass through checkSessionError before the caller is
 * told.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.requests.UserRequest;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserManager extends BaseManager {
	private static final String TAG = "UserManager";

	/**
	 * Volatile for the double-checked locking in get(), the same pattern as StorageManager.
	 */
	private static volatile UserManager mInstance;

	public static UserManager get() {
		if (mInstance == null) {
			synchronized (UserManager.class) {
				if (mInstance == null) {
					mInstance = new UserManager();
				}
			}
		}
		return mInstance;
	}

	private UserManager() {
	}

	/**
	 * Read from preferences on each call; setMyProfileImage puts this value into its URL
	 * unencoded.
	 */
	String getGameAccountId() {
		return NcPreference.getGameAccountId();
	}

	String getUserId() {
		return NcPreference.getUserId();
	}
	
	/**
	 * 로그인 한 유저의 연동한 인증 계정들 (Associated Account) 을 가져온다.
	 */
	void getAssociatedAccountInfo(final NcCallback callback) {
		// Requests account info for all providers and lists the linked accounts. A Plaync entry
		// comes first when is_login_name_validated is "1", and external entries follow in response
		// order.
		getMyAccountInfo(NcAuthProvider._All, new BaseHttpRequest.Listener() {
			
			@Override
			public void onResponse(HttpResponse response) {
				NcJSONObject data = response.getData();
				
				JSONArray accounts = new JSONArray();
				
				// The local names are crossed: login_name holds the response's user_name, and
				// user_name holds its login_name. The output below swaps them back, so each output
				// key carries the response field of the same name. The Plaync and Guest entries
				// use the response's user_name as account_name.
				String login_name = data.optString("user_name");
				String user_name = data.optString("login_name");
				
				//Plaync 연동 정보 조회
				
				if(TextUtils.equals(data.optString("is_login_name_validated"), "1")) {
					NcJSONObject jsonPlaync = new NcJSONObject();
					jsonPlaync.put("auth_provider_code", NcAuthProvider.Plaync.getCode());
					jsonPlaync.put("account_name", login_name);
					accounts.put(jsonPlaync);
				}
				
				// An external account counts only when its external_account_apps array is
				// non-empty. Only the Guest, Facebook, Google and Beanfun codes are kept. Guest
				// takes the user name, the other three take external_account_name, and any other
				// code is dropped.
				JSONArray externalAccountInfo = data.optJSONArray("external_accounts");
				
				if (externalAccountInfo != null ) {
					for(int i = 0; i < externalAccountInfo.length(); i++)
					{
						JSONObject accountInfo = externalAccountInfo.optJSONObject(i);
						if (accountInfo != null) {
							JSONArray externalApps = accountInfo.optJSONArray("external_account_apps");
							
							if (externalApps != null && externalApps.length() > 0) {
								if (TextUtils.equals(accountInfo.optString("auth_provider_code"), NcAuthProvider.Guest.getCode())) {
									NcJSONObject jsonData = new NcJSONObject();
									jsonData.put("auth_provider_code", NcAuthProvider.Guest.getCode());
									jsonData.put("account_name", login_name);
									
									accounts.put(jsonData);
								} else if (TextUtils.equals(accountInfo.optString("auth_provider_code"), NcAuthProvider.Facebook.getCode())) {
									NcJSONObject jsonData = new NcJSONObject();
									jsonData.put("auth_provider_code", NcAuthProvider.Facebook.getCode());
									jsonData.put("account_name", accountInfo.optString("external_account_name"));
									
									accounts.put(jsonData);
								} else if (TextUtils.equals(accountInfo.optString("auth_provider_code"), NcAuthProvider.Google.getCode())) {
									NcJSONObject jsonData = new NcJSONObject();
									jsonData.put("auth_provider_code", NcAuthProvider.Google.getCode());
									jsonData.put("account_name", accountInfo.optString("external_account_name"));
									
									accounts.put(jsonData);
								} else if (TextUtils.equals(accountInfo.optString("auth_provider_code"), NcAuthProvider.Beanfun.getCode())) {
									NcJSONObject jsonData = new NcJSONObject();
									jsonData.put("auth_provider_code", NcAuthProvider.Beanfun.getCode());
									jsonData.put("account_name", accountInfo.optString("external_account_name"));
									
									accounts.put(jsonData);
								}
							}
						}
					}
				}
				
				// The account list is built even when callback is null; only the delivery is
				// skipped.
				if (callback != null) {
					NcJSONObject json = new NcJSONObject();
					json.put("login_name", user_name);
					json.put("user_name", login_name);
					json.put("accounts", accounts);
					callback.onCompleted(NcResultBuilder.buildSuccess(json));
				}
			}
			
			@Override
			public void onError(HttpResponse errResponse) {
				if (callback != null) {
					callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_ASSOCIATED_ACCOUNT_INFO, errResponse));
				}
			}
		});
	}
	
	/**
	 * 유저의 계정정보를 조회한다.
	 */
	void getMyAccountInfo(NcAuthProvider authProvider, final BaseHttpRequest.Listener listener){
		// The two query flags are sent empty, followed by app_id, and a provider filter is added
		// unless authProvider is null or _All. With Guest the query ends
		// &app_id=<id>&auth_provider_code=<Guest code>. The stored session is read without an
		// emptiness check.
		String session = NcPreference.getSession();
		
		StringBuilder sb = new StringBuilder("/users/v1.0/me?");
		sb.append("external_account=");
		sb.append("&external_account_apps=");
		sb.append("&app_id=");
		sb.append(NcMobileSdk.getAppId());
		
		if (authProvider != null) {
			if(authProvider != NcAuthProvider._All) {
				sb.append("&auth_provider_code=");
				sb.append(authProvider.getCode());
			}
		}
		
		NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
		new NcHttpRequest(0, sb.toString(), null, accessToken, new BaseHttpRequest.Listener() {

			@Override
			public void onResponse(HttpResponse response) {
				if (listener != null) {
					listener.onResponse(response);
				}
			}

			@Override
			public void onError(final HttpResponse errResponse) {
				// The session check runs first, and then the listener gets the original
				// errResponse, not the response handed to this callback.
				checkSessionError(errResponse, new CheckSessionCallback() {

					@Override
					public void onCompleted(HttpResponse response) {
						if (listener != null) {
							listener.onError(errResponse);
						}
					}
				});
			}
		}).execute();
	}
	
	/**
	 * 현재 게스트 로그인인지 여부를 체크한다.
	 */
	void isGuestLogin(BaseHttpRequest.Listener listener){
		// Passes the caller's listener straight through, so the caller receives the raw account
		// response, requested with the Guest provider code, and must interpret it.
		getMyAccountInfo(NcAuthProvider.Guest, listener);
	}
	
	/**
	 * 연동된 계정정보에서 auth_provider_code를 가져온다.
	 */
	void getAssociatedAuthProviders(final NcAuthProvider authProvider, final NcCallback callback) {
		// Collects auth provider codes into a JSON array under auth_providers. With _All it keeps
		// Plaync (when validated) and every external code that has apps, including codes that
		// getAssociatedAccountInfo drops. A specific provider keeps only its own code, and null
		// keeps nothing. Codes are not deduplicated.
		getMyAccountInfo(authProvider, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse response) {
				
			
				NcJSONObject data = response.getData();
				
				JSONArray accountName = new JSONArray();
				
				if (TextUtils.equals(data.optString("is_login_name_validated"), "1")) {
					if (authProvider != null && (authProvider == NcAuthProvider.Plaync || authProvider == NcAuthProvider._All)) {
						accountName.put(NcAuthProvider.Plaync.getCode());
					}
				}
				
				JSONArray externalAccounts = data.optJSONArray("external_accounts");
				
				if ( externalAccounts != null ) {
					for(int i=0; i < externalAccounts.length(); i++)
					{
						JSONObject accountInfo = externalAccounts.optJSONObject(i);
						if (accountInfo != null) {
							JSONArray jsonArray = accountInfo.optJSONArray("external_account_apps");
							if ( jsonArray != null && jsonArray.length() > 0 ) {
								if (authProvider == NcAuthProvider._All || (authProvider != null && TextUtils.equals(authProvider.getCode(), accountInfo.optString("auth_provider_code")))) {
									accountName.put(accountInfo.optString("auth_provider_code"));
								}
							}
						}
					}
				}
				
				if (callback != null) {
					NcJSONObject json = new NcJSONObject();

					json.put("auth_providers", accountName);
					callback.onCompleted(NcResultBuilder.buildSuccess(json));
				}
			}
			@Override
			public void onError(HttpResponse errResponse) {
				
				
				if (callback != null) {
					callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_ASSOCIATED_AUTH_PROVIDERS, errResponse));
				}
			} });
			
	}

	/**
	 * Stores a profile image for the current game account. An empty session triggers
	 * logoutInternalWithCallback, and an empty type or key gives INVALID_PARAMETER, both without
	 * sending a request. Options are copied after image_type and image_key, so an option with
	 * either name replaces that value. Errors report the response handed back by
	 * checkSessionError.
	 */
	void setMyProfileImage(final String imageType, final String imageKey,
			final Map<String, Object> options, final NcCallback callback) {

		String session = NcPreference.getSession();
		if (TextUtils.isEmpty(session)) {
			logoutInternalWithCallback(NcError.Domain.SET_MY_PROFILE_IMAGE, callback);
			return;
		}

		if (TextUtils.isEmpty(imageType) || TextUtils.isEmpty(imageKey)) {
			if (callback != null) {
				callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SET_MY_PROFILE_IMAGE, NcError.Error.INVALID_PARAMETER));
			}
			return;
		}

		NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());

		NcJSONObject postData = new NcJSONObject();
		postData.put("image_type", imageType);
		postData.put("image_key", imageKey);
		if (options != null && options.size() > 0) {
			for (String key : options.keySet()) {
				postData.put(key, options.get(key));
			}
		}

		String url = String.format("/profileimage/v1.0/my/game_profile_images/%s", UserManager.get().getGameAccountId());
		new NcHttpRequest(1, url, postData, accessToken, Integer.valueOf(33), new BaseHttpRequest.Listener() {

			@Override
			public void onResponse(HttpResponse response) {
				NcJSONObject json = response.getData();
				
				if (callback != null) {
					callback.onCompleted(NcResultBuilder.buildSuccess(json));
				}
			}

			@Override
			public void onError(final HttpResponse errResponse) {
				checkSessionError(errResponse, new CheckSessionCallback() {

					@Override
					public void onCompleted(HttpResponse response) {
						if (callback != null) {
							callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SET_MY_PROFILE_IMAGE, response));
						}
					}
				});
			}
		}).execute();
	}

	/**
	 * Fetches a profile image by key and appends the options as a query string; the order of the
	 * parameters follows the map's iteration.
	 */
	void getProfileImage(String gameProfileKey, Map<String, Object> options, final NcCallback callback) {

		String session = NcPreference.getSession();
		if (TextUtils.isEmpty(session)) {
			logoutInternalWithCallback(NcError.Domain.GET_PROFILE_IMAGE, callback);
			return;
		}

		if (TextUtils.isEmpty(gameProfileKey)) {
			if (callback != null) {
				callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_PROFILE_IMAGE, NcError.Error.INVALID_PARAMETER));
			}
			return;
		}

		NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());

		String url = String.format("/profileimage/v1.0/game_profile_images/%s", gameProfileKey);

		if (options != null && options.size() > 0) {

			StringBuilder sb = new StringBuilder(url);

			sb.append("?");

			Iterator<String> iter = options.keySet().iterator();

			try
			{
				// Keys are written raw and skipped when empty. Values are UTF-8 URL-encoded, and a
				// null or empty value leaves key= with nothing after it. The options {size: "a b"}
				// give ?size=a+b.
				while (iter.hasNext()) {
					String key = iter.next();
					if (!TextUtils.isEmpty(key)) {
						sb.append(key);
						sb.append("=");
						String value = options.get(key) == null ? null : options.get(key).toString();
						if (!TextUtils.isEmpty(value)) {
							sb.append(URLEncoder.encode(value, "utf-8"));
						}
						if (iter.hasNext()) {
							sb.append("&");
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				// Java always supports UTF-8, so this path only logs, and the URL built so far is
				// still used.
				LogUtils.e(TAG,"UnsupportedEncodingException : ", e);
			}
			url = sb.toString();
		}
		new NcHttpRequest(0, url, null, accessToken, new BaseHttpRequest.Listener() {

			@Override
			public void onResponse(HttpResponse response) {
				NcJSONObject json = response.getData();
				
				if (callback != null) {
					callback.onCompleted(NcResultBuilder.buildSuccess(json));
				}
			}

			@Override
			public void onError(final HttpResponse errResponse) {
				checkSessionError(errResponse, new CheckSessionCallback() {

					@Override
					public void onCompleted(HttpResponse response) {
						if (callback != null) {
							callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_PROFILE_IMAGE, response));
						}
					}
				});
			}
		}).execute();
	}
	
	/**
	 * An empty session goes to logoutInternalWithCallback. UserRequest builds the request, and
	 * execute() is called on the object it returns. The response array under KEY_ARRAY is
	 * rewrapped as accounts; a missing array makes getJSONArray throw, which is reported as
	 * INVALID_RESPONSE_DATA.
	 */
	void getAccountsByGameCode(String gameCode, final NcCallback callback) {
		
		String session = NcPreference.getSession();
		if (TextUtils.isEmpty(session)) {
			logoutInternalWithCallback(NcError.Domain.GET_ACCOUNTS_BY_GAME_CODE, callback);
			return;
		}
		
		UserRequest.getAccountsByGameCode(gameCode, session, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse response) {
				// Without a callback the response is not parsed at all.
				if (callback == null) {
					return;
				}
				
				try {
					NcJSONObject json = response.getData();
					JSONArray accounts = json.getJSONArray(NcJSONObject.KEY_ARRAY);
					NcJSONObject ncJson = new NcJSONObject();
					ncJson.put("accounts", accounts);
					
					LogUtils.d(TAG, "json : " + ncJson.toString());
					
					callback.onCompleted(NcResultBuilder.buildSuccess(ncJson));
				} catch (Exception e) {
					LogUtils.e(TAG, "Exception : ", e);
					
					callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_ACCOUNTS_BY_GAME_CODE, NcError.Error.INVALID_RESPONSE_DATA));
				}
			}
			
			@Override
			public void onError(final HttpResponse errResponse) {
				
				checkSessionError(errResponse, new CheckSessionCallback() {

					@Override
					public void onCompleted(HttpResponse response) {
						if (callback != null) {
							callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_ACCOUNTS_BY_GAME_CODE, response));
						}
					}
				});
			}
		}).execute();
	}
}
