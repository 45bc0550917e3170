/*
 * Exposes the Facebook account features of NcFacebookAuth to Unity: tokens, login, linking,
 * logout, login state and permission changes. Every method follows one pattern. It schedules a
 * Runnable on the UI thread and calls NcFacebookAuth with an NcCallback. On completion it sends
 * the NcResult to the Unity object and method named by the caller, tagged with the callbackId so
 * Unity can match replies to requests. Calls return before any result exists. Only
 * addFacebookPublishPermissions parses JSON, so it alone can report an INVALID_JSON_DATA error.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcFacebookAuth;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NcFacebookAuthUnity {
	private static final String TAG = NcFacebookAuthUnity.class.getSimpleName();
	
	/**
	 * Same flow as the other methods; only its Unity target parameters are named objectName and
	 * callbackName instead of unityObjectName and unityCallbackName.
	 */
	public static void getFacebookAccessToken(final String objectName, final String callbackName, final String callbackId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The current activity is passed on here, as it is for login, linking and token
				// calls. Logout, login-state and revoke take only the callback.
				NcFacebookAuth.getFacebookAccessToken(UnityPlayer.currentActivity, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityUtils.sendMessage(objectName, callbackName, result, callbackId);
					}
				});					
			}
		});
	}

	public static void addFacebookPublishPermissions(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObj = new JSONObject(jsonParamsString);
					JSONObject params = jsonObj.getJSONObject("Params");
					// optJSONArray yields null when "publishPermissions" is missing or not an
					// array. That case is handled below and raises no error.
					JSONArray publishPermissionsForJsonArray = params.optJSONArray("publishPermissions");
					
					// Stays null unless the array has at least one element, so an empty or missing
					// list reaches the SDK as null, not as a zero-length array.
					String[] publishPermissions = null;
					
					if (publishPermissionsForJsonArray != null && publishPermissionsForJsonArray.length() > 0) {
						publishPermissions = new String[publishPermissionsForJsonArray.length()];
						
						// Copies each element by index: for ["a", "b"], the result is a
						// two-element array {"a", "b"}.
						for (int i = 0; i < publishPermissionsForJsonArray.length(); i++) {
							// optString does not throw, so an element that is not a string yields
							// a string fallback instead of aborting the call.
							publishPermissions[i] = publishPermissionsForJsonArray.optString(i);
						}
					}

					// The array built above, or null, is forwarded with the current activity, and
					// the result returns with the callbackId.
					NcFacebookAuth.addFacebookPublishPermissions(UnityPlayer.currentActivity, publishPermissions, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.ADD_FACEBOOK_PUBLISH_PERMISSIONS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	/**
	 * loginFacebook and loginViaFacebook differ only in which NcFacebookAuth method they call;
	 * this wrapper treats them identically.
	 */
	public static void loginFacebook(final String unityObjectName, final String unityCallbackName, final String callbackId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcFacebookAuth.loginFacebook(UnityPlayer.currentActivity, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
					}
				});
			}
		});
	}
	
	public static void loginViaFacebook(final String unityObjectName, final String unityCallbackName, final String callbackId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcFacebookAuth.loginViaFacebook(UnityPlayer.currentActivity, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
					}
				});
			}
		});
	}
	
	/**
	 * Follows the same activity-plus-callback flow as loginFacebook, returning the SDK's result
	 * unchanged to Unity.
	 */
	public static void getFacebookAuthnToken(final String unityObjectName, final String unityCallbackName, final String callbackId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcFacebookAuth.getFacebookAuthnToken(UnityPlayer.currentActivity, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
					}
				});
			}
		});
	}
	
	public static void linkFacebook(final String unityObjectName, final String unityCallbackName, final String callbackId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcFacebookAuth.linkFacebook(UnityPlayer.currentActivity, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
					}
				});
			}
		});
	}
	
	public static void logoutFacebook(final String unityObjectName, final String unityCallbackName, final String callbackId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unlike the login methods, logout needs no activity, only the callback.
				NcFacebookAuth.logoutFacebook(new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
					}
				});
			}
		});
	}
	
	public static void getFacebookLoginState(final String unityObjectName, final String unityCallbackName, final String callbackId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Like logout, the login-state query takes just the callback, and its answer
				// reaches Unity with the caller's callbackId.
				NcFacebookAuth.getFacebookLoginState(new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
					}
				});
			}
		});
	}
	
	public static void revokeFacebookAllPermissions(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Revocation likewise takes only the callback. Its outcome goes back to the same
				// Unity object and method as every other reply.
				NcFacebookAuth.revokeFacebookAllPermissions(new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
					}
				});
			}
		});
	}
}
