package com.sybenex.android.mop.unity;

import android.text.TextUtils;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcFacebookFriend;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

/**
 * Bridges Unity calls to the Facebook friend APIs. Every method returns at once and answers only
 * through the named Unity callback, with callbackId echoed back so the Unity side can match each
 * reply to its request.
 */
public class NcFacebookFriendUnity {
	private static final String TAG = NcFacebookFriendUnity.class.getSimpleName();

	/**
	 * Asynchronous to get the list of Facebook friends.
	 *
	 * @param unityObjectName Unity game object name to receive callback.
	 * @param unityCallbackName Unity callback method to receive result.
	 * @param callbackId ID of the instance to receive callback.
	 * @param jsonParamsString API parameters
	 * <pre>
	 * {
	 *     "pageIndex": n,
	 *     "pageSize": n
	 * }
	 * </pre>
	 */
	public static void getFacebookFriends(final String unityObjectName,
										  final String unityCallbackName,
										  final String callbackId,
										  final String jsonParamsString) {
		// The work is posted to the UI thread of the current Unity activity, so parsing and the
		// SDK call both happen after this method has returned.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					// If either page value cannot be read, control jumps to the catch below and no
					// request is sent. Values are passed on without any range check here.
					int pageIndex = sdkParams.getInt("pageIndex");
					int pageSize = sdkParams.getInt("pageSize");

					NcFacebookFriend.getFacebookFriends(UnityPlayer.currentActivity, pageIndex, pageSize, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
				} catch (JSONException e) {
					// A parse failure is answered through the same Unity callback as a normal
					// result, tagged INVALID_JSON_DATA and carrying the raw parameter string.
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
							NcError.Domain.GET_FACEBOOK_FRIENDS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}

	/**
	 * Show a dialog for the game to send invites to friends.
	 *
	 * @param unityObjectName Unity game object name to receive callback.
	 * @param unityCallbackName Unity callback method to receive result.
	 * @param callbackId ID of the instance to receive callback.
	 * @param jsonParamsString API parameters
	 * <pre>
	 * {
	 *     "filter": "AppUsers" | "AppNonUsers"
	 * }
	 * Any other value passes no filter.
	 * </pre>
	 */
	public static void showFacebookFriendsForInvitation(final String unityObjectName,
														final String unityCallbackName,
														final String callbackId,
														final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					String filter = sdkParams.getString("filter");

					String nativeFilter = null;
					// Matching is exact and case-sensitive. TextUtils.equals also accepts a null
					// filter, which leaves nativeFilter null.
					if (TextUtils.equals(filter, "AppUsers")) {
						nativeFilter = "app_users";
					} else if (TextUtils.equals(filter, "AppNonUsers")) {
						nativeFilter = "app_non_users";
					}

					// A null nativeFilter here means no filter is applied.
					NcFacebookFriend.showFacebookFriendsForInvitation(UnityPlayer.currentActivity, nativeFilter, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
							NcError.Domain.SHOW_FACEBOOK_FRIENDS_FOR_INVITATION, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
}
