package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcFriend;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

/**
 * Static-only bridge for the PlayNC friend list. The private constructor keeps it from being
 * instantiated.
 */
public class NcFriendUnity {

	private static final String TAG = NcFriendUnity.class.getSimpleName();

	private NcFriendUnity() {}

	/**
	 * Get the PlayNC friends list.
	 * 
	 * @param unityObjectName Unity game object name to receive callback.
	 * @param unityCallbackName Unity callback method to receive result.
	 * @param callbackId ID of the instance to receive callback.
	 * @param jsonParamsString API parameters
	 * <pre>
	 * {
	 * 	   "pageIndex": n,
	 *     "pageSize": n
	 * }
	 * </pre>
	 */
	public static void getPlayncFriends(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					int pageIndex = sdkParams.getInt("pageIndex");
					int pageSize = sdkParams.getInt("pageSize");
					// Unlike the Facebook friend call, no activity is passed. Page values go
					// through unchecked, so any range rule belongs to NcFriend.
					NcFriend.getPlayncFriends(pageIndex, pageSize, new NcCallback() {

                        @Override
                        public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
				} catch (JSONException e) {
					// A malformed parameter string yields an INVALID_JSON_DATA reply through the
					// same callback instead of an exception to Unity.
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.AUTHN_TOKEN, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
}
