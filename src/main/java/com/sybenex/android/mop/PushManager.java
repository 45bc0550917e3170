/*
 * Handles push device-token registration, unregistration, lookup, option updates and user push
 * messages against the user-device endpoints. Each callback-based operation stores the caller's
 * NcCallback in CallbackHelper under its own id and starts NcMopGcmRegistrationIntentService with
 * an integer "action" extra. The flow then resumes in the matching token-taking request method.
 * Register and update also keep their options in an InternalCallbackHelper closure, because that
 * resume step supplies only a device token. The request methods check the token and the session,
 * build an NcHttpRequest authorised with the session, and send HTTP errors through
 * checkSessionError before reporting them through executeCallback.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton with no instance fields, so operation state lives in CallbackHelper,
 * InternalCallbackHelper and NcPreference.
 */
public class PushManager extends BaseManager {
	private final static String TAG = "PushManager";

	/**
	 * Provider code that is sent as push_provider_code in every request body built here.
	 */
	private final static String GCM = "GCM";
	/**
	 * Request key for the user id, used only when NcEnvironment reports a user-id based setup;
	 * otherwise GAME_ACCOUNT_ID is sent, and never both.
	 */
	private final static String USER_ID = "user_key";
	private final static String GAME_ACCOUNT_ID = "game_account_id";
	private final static String PUSH_PROVIDER_CODE = "push_provider_code";
	private final static String APP_ID = "app_id";
	private final static String DEVICE_TOKEN = "device_token";

	/**
	 * volatile lets the double-checked locking in get() publish a fully constructed instance to
	 * other threads.
	 */
	private static volatile PushManager instance;

	private PushManager() {

	}

	/**
	 * The first null check skips the lock once the instance exists; the second, inside the lock,
	 * stops two racing threads from each creating one.
	 */
	public static PushManager get() {
		if (instance == null) {
			synchronized (PushManager.class) {
				if (instance == null) {
					instance = new PushManager();
				}
			}
		}
		return instance;
	}

	// ----------------------------------------------------------//
	// ///////////////// Push : Register Device Token //////////////////
	// ----------------------------------------------------------//
	void registerDeviceToken(final Map<String, Object> options, NcCallback callback) {
		// Without a sender id the caller gets EMPTY_SENDER_ID at once, and neither the callback
		// nor the internal continuation is registered, so the service never starts.
		String senderId = ResourceUtils.getGcmSenderId(NcMobileSdk.getApplicationContext());
		if (TextUtils.isEmpty(senderId)) {
			if (callback != null) {
				callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.REGISTER_DEVICE_TOKEN, NcError.Error.EMPTY_SENDER_ID));
			}
			return;
		}

		CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.PushRegisterDeviceToken, callback);
		// The closure captures options because the resume step supplies only the device token;
		// requestRegisterDeviceToken passes the token here to run the server flow.
		InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.PUSH_REGISTER, new InternalCallback() {
			@Override public Object callback(Object... object) {
				// object[0] is cast to String, so the first value given for PUSH_REGISTER must be
				// the token; null is then reported as EMPTY_DEVICE_TOKEN.
				String deviceToken = (String)object[0];
				requestRegisterDeviceTokenInternal(deviceToken, options);
				return null;
			}
		});
		// Starts the service with action 0; nothing more happens until requestRegisterDeviceToken
		// is called.
		Intent intent = new Intent(NcMobileSdk.getApplicationContext(), NcMopGcmRegistrationIntentService.class);
		// action 0: register
		intent.putExtra("action", 0);
		NcMobileSdk.getApplicationContext().startService(intent);
	}

	/**
	 * Resume point for registration: forwards the token to the PUSH_REGISTER closure, which still
	 * holds the options from registerDeviceToken.
	 */
	void requestRegisterDeviceToken(String deviceToken) {
		InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.PUSH_REGISTER, deviceToken);
	}

	/**
	 * Two-step register: look the token up first, and create a device record only when the lookup
	 * fails with 4412. A lookup that succeeds is reported as ALREADY_REGISTERED_DEVICE_TOKEN, not
	 * as success.
	 */
	private void requestRegisterDeviceTokenInternal(final String deviceToken, final Map<String, Object> options) {
		if (TextUtils.isEmpty(deviceToken)) {
			executeCallback(CallbackHelper.CallbackId.PushRegisterDeviceToken,
				NcResultBuilder.buildError(NcError.Domain.REGISTER_DEVICE_TOKEN, NcError.Error.EMPTY_DEVICE_TOKEN));
			return;
		}

		// The token is checked before the session, so an empty token is the error reported when
		// both are missing.
		if (TextUtils.isEmpty(NcPreference.getSession())) {
			executeCallback(CallbackHelper.CallbackId.PushRegisterDeviceToken,
				NcResultBuilder.buildError(NcError.Domain.REGISTER_DEVICE_TOKEN, NcError.Error.INVALID_SESSION));
			return;
		}

		// This session token is reused for the follow-up request that creates the device record.
		final NcAccessToken nt = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
		final String uri = makeGetDeviceTokenInfoUri(deviceToken);
		// A successful lookup means the token is already registered; error 4412 means it is not yet registered
		final NcHttpRequest request = new NcHttpRequest(0, uri, null, nt, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse httpResponse) {
				executeCallback(CallbackHelper.CallbackId.PushRegisterDeviceToken,
					NcResultBuilder.buildError(NcError.Domain.REGISTER_DEVICE_TOKEN, NcError.Error.ALREADY_REGISTERED_DEVICE_TOKEN));
			}

			@Override
			public void onError(HttpResponse httpResponse) {
				// Errors go through checkSessionError first, and the response handed to
				// onCompleted is the one that is examined and reported.
				checkSessionError(httpResponse, new CheckSessionCallback() {
					@Override
					public void onCompleted(HttpResponse httpResponse) {
						// Stays 0 when the error body has no int "error" field, which sends the
						// flow to the generic error branch below.
						int errorCode = 0;
						try {
							errorCode = httpResponse.getError().getInt("error");
						} catch (JSONException e) {
							LogUtils.w(TAG, "Json Exception");
						}

						if (errorCode == 4412) {
							NcJSONObject params = new NcJSONObject();
							params.put(APP_ID, NcMobileSdk.getAppId());
							params.put(DEVICE_TOKEN, deviceToken);
							params.put(PUSH_PROVIDER_CODE, GCM);
							// Picks the identity field the same way makeGetDeviceTokenInfoUri
							// does, so the new record matches the lookup that just failed.
							if (NcEnvironment.get().isBasedOnUserId()) {
								params.put(USER_ID, UserManager.get().getUserId());
							} else {
								params.put(GAME_ACCOUNT_ID, UserManager.get().getGameAccountId());
							}

							// Caller options are merged after the fixed fields; a null map sends
							// only the fixed fields.
							if (options != null) {
								for (String key : options.keySet()) {
									params.put(key, options.get(key));
								}
							}

							final NcHttpRequest request = new NcHttpRequest(1, "/users/v1.0/user/devices", params, nt, new BaseHttpRequest.Listener() {
								@Override
								public void onResponse(HttpResponse httpResponse) {
									LogUtils.d(TAG, "registerDeviceToken : " + httpResponse.getData());
									// The token is stored only after the server accepts it;
									// requestUnregisterDeviceToken and getDeviceToken later read
									// this stored value.
									NcPreference.putGcmDeviceToken(deviceToken);

									executeCallback(CallbackHelper.CallbackId.PushRegisterDeviceToken, NcResultBuilder.buildSuccess());
								}

								@Override
								public void onError(HttpResponse httpResponse) {
									checkSessionError(httpResponse, new CheckSessionCallback() {
										@Override
										public void onCompleted(HttpResponse httpResponse) {
											executeCallback(CallbackHelper.CallbackId.PushRegisterDeviceToken,
												NcResultBuilder.buildError(NcError.Domain.REGISTER_DEVICE_TOKEN, httpResponse));
										}
									});
								}
							});
							request.execute();
						} else {
							executeCallback(CallbackHelper.CallbackId.PushRegisterDeviceToken,
								NcResultBuilder.buildError(NcError.Domain.REGISTER_DEVICE_TOKEN, httpResponse));
						}
					}
				});
			}
		});
		request.execute();
	}

	// ------------------------------------------------------------//
	// ////////////// Push : UnRegister Device Token //////////////////
	// ------------------------------------------------------------//
	void unregisterDeviceToken(NcCallback callback) {
		// No internal continuation is stored, because requestUnregisterDeviceToken reads the token
		// from NcPreference instead of taking one.
		CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.PushUnRegisterDeviceToken, callback);
		Intent intent = new Intent(NcMobileSdk.getApplicationContext(), NcMopGcmRegistrationIntentService.class);
		// action 1: unregister
		intent.putExtra("action", 1);
		NcMobileSdk.getApplicationContext().startService(intent);
	}

	/**
	 * Resume point for unregistration; only the session is checked, not the stored token.
	 */
	void requestUnregisterDeviceToken() {
		if (TextUtils.isEmpty(NcPreference.getSession())) {
			executeCallback(CallbackHelper.CallbackId.PushUnRegisterDeviceToken,
				NcResultBuilder.buildError(NcError.Domain.UNREGISTER_DEVICE_TOKEN, NcError.Error.INVALID_SESSION));
			return;
		}

		final NcAccessToken nt = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
		NcJSONObject params = new NcJSONObject();
		params.put(APP_ID, NcMobileSdk.getAppId());
		// Sends the locally stored token, not one supplied by the caller.
		params.put(DEVICE_TOKEN, NcPreference.getGcmDeviceToken());
		params.put(PUSH_PROVIDER_CODE, GCM);
		if (NcEnvironment.get().isBasedOnUserId()) {
			params.put(USER_ID, UserManager.get().getUserId());
		} else {
			params.put(GAME_ACCOUNT_ID, UserManager.get().getGameAccountId());
		}

		final NcHttpRequest request = new NcHttpRequest(3, "/users/v1.0/user/device", params, nt, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse httpResponse) {
				LogUtils.d(TAG, "unregisterDeviceToken : " + httpResponse.getData());
				executeCallback(CallbackHelper.CallbackId.PushUnRegisterDeviceToken, NcResultBuilder.buildSuccess());
			}

			@Override
			public void onError(HttpResponse httpResponse) {
				checkSessionError(httpResponse, new CheckSessionCallback() {
					@Override
					public void onCompleted(HttpResponse httpResponse) {
						executeCallback(CallbackHelper.CallbackId.PushUnRegisterDeviceToken,
							NcResultBuilder.buildError(NcError.Domain.UNREGISTER_DEVICE_TOKEN, httpResponse));
					}
				});
			}
		});
		request.execute();

		// Runs right after execute() returns, so the stored token is cleared without waiting for
		// the server's answer; params already hold the old value.
		NcPreference.removeGcmDeviceToken();
	}

	// ----------------------------------------------------------//
	// /////////////// Push : Get Current Device Token //////////////////
	// ----------------------------------------------------------//
	String getDeviceToken() {
		// Makes no request and returns whatever token NcPreference holds.
		return NcPreference.getGcmDeviceToken();
	}

	// ----------------------------------------------------------//
	// /////////////// Push : Get Device Token Info ///////////////
	// ----------------------------------------------------------//
	void getDeviceTokenInfo(NcCallback callback) {
		// No internal closure is needed, because requestGetDeviceTokenInfo takes the token
		// directly.
		CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.PushGetDeviceTokenInfo, callback);
		Intent intent = new Intent(NcMobileSdk.getApplicationContext(), NcMopGcmRegistrationIntentService.class);
		// action 3: get device token info
		intent.putExtra("action", 3);
		NcMobileSdk.getApplicationContext().startService(intent);
	}

	/**
	 * Resume point for the info lookup; it checks the token, then the session, before querying.
	 */
	void requestGetDeviceTokenInfo(String deviceToken) {
		if (TextUtils.isEmpty(deviceToken)) {
			executeCallback(CallbackHelper.CallbackId.PushGetDeviceTokenInfo,
				NcResultBuilder.buildError(NcError.Domain.GET_DEVICE_TOKEN_INFO, NcError.Error.EMPTY_DEVICE_TOKEN));
			return;
		}

		if (TextUtils.isEmpty(NcPreference.getSession())) {
			executeCallback(CallbackHelper.CallbackId.PushGetDeviceTokenInfo,
				NcResultBuilder.buildError(NcError.Domain.GET_DEVICE_TOKEN_INFO, NcError.Error.INVALID_SESSION));
			return;
		}

		final NcAccessToken nt = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
		final String uri = makeGetDeviceTokenInfoUri(deviceToken);
		final NcHttpRequest request = new NcHttpRequest(0, uri, null, nt, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse httpResponse) {
				NcJSONObject data = httpResponse.getData();
				LogUtils.d(TAG, "getDeviceTokenInfo : %s", data);
				try {
					JSONObject result = new JSONObject();
					// optJSONArray gives null when "devices" is missing or is not an array; that
					// case and an empty array both report INVALID_RESPONSE_DATA.
					JSONArray devices = data.optJSONArray("devices");
					if (devices != null && devices.length() > 0) {
						// Only the first device is used. Re-parsing its string gives a separate
						// object, so the removes below leave data untouched.
						JSONObject info = new JSONObject(devices.get(0).toString());

						// remove() takes each field out of info, so whatever is left becomes
						// "options". For example, {push_provider_code:GCM, device_token:t,
						// lang:ko} becomes {push_provider_code:GCM, device_token:t,
						// options:{lang:ko}}.
						result.put(PUSH_PROVIDER_CODE, info.remove(PUSH_PROVIDER_CODE));
						result.put(DEVICE_TOKEN, info.remove(DEVICE_TOKEN));
						result.put("options", info);

						LogUtils.d(TAG, "getDeviceTokenInfo return value: %s", result);
						executeCallback(CallbackHelper.CallbackId.PushGetDeviceTokenInfo, NcResultBuilder.buildSuccess(result));
					} else {
						executeCallback(CallbackHelper.CallbackId.PushGetDeviceTokenInfo,
							NcResultBuilder.buildError(NcError.Domain.GET_DEVICE_TOKEN_INFO, NcError.Error.INVALID_RESPONSE_DATA));
					}
				} catch (Exception e) {
					// Any exception, such as a devices element that is not a JSON object, is also
					// reported as INVALID_RESPONSE_DATA.
					executeCallback(CallbackHelper.CallbackId.PushGetDeviceTokenInfo,
						NcResultBuilder.buildError(NcError.Domain.GET_DEVICE_TOKEN_INFO, NcError.Error.INVALID_RESPONSE_DATA));
				}
			}

			@Override
			public void onError(HttpResponse httpResponse) {
				checkSessionError(httpResponse, new CheckSessionCallback() {
					@Override
					public void onCompleted(HttpResponse httpResponse) {
						executeCallback(CallbackHelper.CallbackId.PushGetDeviceTokenInfo,
							NcResultBuilder.buildError(NcError.Domain.GET_DEVICE_TOKEN_INFO, httpResponse));
					}
				});
			}
		});
		request.execute();
	}

	// ----------------------------------------------------------//
	// ////// Push : Update Device Token Options //////////////
	// ----------------------------------------------------------//
	void updateDeviceTokenOptions(final Map<String, Object> options, NcCallback callback) {
		CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.PushUpdateDeviceTokenOptions, callback);
		// Same pattern as registration: the options wait in the PUSH_UPDATE closure until
		// requestUpdateDeviceTokenOptions supplies the token.
		InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.PUSH_UPDATE, new InternalCallback() {
			@Override public Object callback(Object... object) {
				String deviceToken = (String)object[0];
				requestUpdateDeviceTokenOptionsInternal(deviceToken, options);
				return null;
			}
		});

		Intent intent = new Intent(NcMobileSdk.getApplicationContext(), NcMopGcmRegistrationIntentService.class);
		// action 2: update options
		intent.putExtra("action", 2);
		NcMobileSdk.getApplicationContext().startService(intent);
	}

	/**
	 * Resume point for option updates; it forwards the token to the closure stored by
	 * updateDeviceTokenOptions.
	 */
	void requestUpdateDeviceTokenOptions(String deviceToken) {
		InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.PUSH_UPDATE, deviceToken);
	}

	/**
	 * The checks run in order: token, then options, then session. Null or empty options are
	 * rejected here, unlike registration, where options are optional.
	 */
	private void requestUpdateDeviceTokenOptionsInternal(String deviceToken, Map<String, Object> options) {
		if (TextUtils.isEmpty(deviceToken)) {
			executeCallback(CallbackHelper.CallbackId.PushUpdateDeviceTokenOptions,
				NcResultBuilder.buildError(NcError.Domain.UPDATE_DEVICE_TOKEN_OPTIONS, NcError.Error.EMPTY_DEVICE_TOKEN));
			return;
		} else if (null == options || options.size() < 1) {
			executeCallback(CallbackHelper.CallbackId.PushUpdateDeviceTokenOptions,
				NcResultBuilder.buildError(NcError.Domain.UPDATE_DEVICE_TOKEN_OPTIONS, NcError.Error.EMPTY_OPTIONS));
			return;
		}

		if (TextUtils.isEmpty(NcPreference.getSession())) {
			executeCallback(CallbackHelper.CallbackId.PushUpdateDeviceTokenOptions,
				NcResultBuilder.buildError(NcError.Domain.UPDATE_DEVICE_TOKEN_OPTIONS, NcError.Error.INVALID_SESSION));
			return;
		}

		final NcAccessToken nt = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
		NcJSONObject params = new NcJSONObject();
		params.put(APP_ID, NcMobileSdk.getAppId());
		params.put(DEVICE_TOKEN, deviceToken);
		params.put(PUSH_PROVIDER_CODE, GCM);
		if (NcEnvironment.get().isBasedOnUserId()) {
			params.put(USER_ID, UserManager.get().getUserId());
		} else {
			params.put(GAME_ACCOUNT_ID, UserManager.get().getGameAccountId());
		}
		// options is non-null and non-empty here because of the check above.
		for (String key : options.keySet()) {
			params.put(key, options.get(key));
		}

		final NcHttpRequest request = new NcHttpRequest(2, "/users/v1.0/user/device", params, nt, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse httpResponse) {
				LogUtils.d(TAG, "updateDeviceTokenOptions : %s", httpResponse.getData());
				executeCallback(CallbackHelper.CallbackId.PushUpdateDeviceTokenOptions, NcResultBuilder.buildSuccess());
			}

			@Override
			public void onError(HttpResponse httpResponse) {
				checkSessionError(httpResponse, new CheckSessionCallback() {
					@Override
					public void onCompleted(HttpResponse httpResponse) {
						executeCallback(CallbackHelper.CallbackId.PushUpdateDeviceTokenOptions,
							NcResultBuilder.buildError(NcError.Domain.UPDATE_DEVICE_TOKEN_OPTIONS, httpResponse));
					}
				});
			}
		});
		request.execute();
	}

	// ----------------------------------------------------------//
	// //////////////////// Send Push Message /////////////////////
	// ----------------------------------------------------------//
	void sendPushMessage(String userId, String message, boolean isAd) {
		// This request has no callback, so a missing session simply returns and outcomes are only
		// logged.
		if (TextUtils.isEmpty(NcPreference.getSession())) {
			return;
		}

		final NcAccessToken nt = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
		NcJSONObject params = new NcJSONObject();
		// Only this request upper-cases the app id; the others send NcMobileSdk.getAppId()
		// unchanged.
		params.put(APP_ID, NcMobileSdk.getAppId().toUpperCase());
		params.put(PUSH_PROVIDER_CODE, GCM);

		if (NcEnvironment.get().isBasedOnUserId()) {
			// A null or empty userId falls back to the current user's own id or game account id,
			// so the message then goes to the caller's own devices.
			params.put(USER_ID, !TextUtils.isEmpty(userId) ? userId : UserManager.get().getUserId());
		} else {
			params.put(GAME_ACCOUNT_ID, !TextUtils.isEmpty(userId) ? userId : UserManager.get().getGameAccountId());
		}
		params.put("message_type", "userDefined");
		params.put("payload", message);
		// isAd selects push_type "ad"; otherwise the type is "info".
		params.put("push_type", isAd ? "ad" : "info");

		final NcHttpRequest request = new NcHttpRequest(1, "/users/v1.0/user/device/message", params, nt, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse httpResponse) {
				LogUtils.i(TAG, "sendPushMessage : " + httpResponse.getData());
			}

			@Override
			public void onError(HttpResponse httpResponse) {
				checkSessionError(httpResponse, new CheckSessionCallback() {
					@Override
					public void onCompleted(HttpResponse httpResponse) {
						LogUtils.e(TAG, "sendPushMessage : " + httpResponse.getData());
					}
				});
			}
		});
		request.execute();
	}

	/**
	 * Builds the lookup path used by registration and by requestGetDeviceTokenInfo. For example,
	 * app id A, game account id 7 and token t give
	 * /users/v1.0/user/devices?push_provider_code=GCM&app_id=A&game_account_id=7&device_token=t.
	 */
	private String makeGetDeviceTokenInfoUri(String deviceToken) {
		String uri = "/users/v1.0/user/devices" + "?push_provider_code=GCM&app_id=%s&user_key=%s&device_token=%s";
		if (NcEnvironment.get().isBasedOnUserId()) {
			uri = String.format(uri, NcMobileSdk.getAppId(), UserManager.get().getUserId(), deviceToken);
		} else {
			// Replaces the whole template rather than editing it, so the user_key query parameter
			// becomes game_account_id.
			uri = "/users/v1.0/user/devices" + "?push_provider_code=GCM&app_id=%s&game_account_id=%s&device_token=%s";
			uri = String.format(uri, NcMobileSdk.getAppId(), UserManager.get().getGameAccountId(), deviceToken);
		}
		return uri;
	}

	/**
	 * Runs the stored callback, then unregisters it. Reversing the order would remove the callback
	 * before it could receive the result.
	 */
	private void executeCallback(CallbackHelper.CallbackId id, NcResult result) {
		CallbackHelper.get().executeCallback(id, result);
		CallbackHelper.get().unregisterCallback(id);
	}
}
