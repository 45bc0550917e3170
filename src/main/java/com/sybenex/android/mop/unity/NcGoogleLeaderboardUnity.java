package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcGoogleLeaderboard;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

/**
 * Bridges Unity calls to the Google leaderboard APIs. Each call runs later on the UI thread and
 * answers only through the named Unity callback, with callbackId echoed back.
 */
public class NcGoogleLeaderboardUnity {
	private static final String TAG = NcGoogleLeaderboardUnity.class.getSimpleName();
	
	/**
	 * Launch leaderboard list screen.
	 * 
	 * @param unityObjectName Unity game object name to receive callback.
	 * @param unityCallbackName  Unity callback method to receive result.
	 * @param callbackId ID of the instance to receive callback.
	 * @param jsonParamsString API parameters
	 * <pre>
	 * None
	 * </pre>
	 */
	public static void showLeaderboards(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The parsed object is discarded because no parameter is read. Constructing it
					// still means a malformed string is answered with INVALID_JSON_DATA.
					new SdkParams(jsonParamsString);
					NcGoogleLeaderboard.showLeaderboards(UnityPlayer.currentActivity, new NcCallback() {

						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GOOGLE_SHOW_LEADERBOARDS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	/**
	 * Launch leaderboard screen.
	 * 
	 * @param unityObjectName Unity game object name to receive callback.
	 * @param unityCallbackName  Unity callback method to receive result.
	 * @param callbackId ID of the instance to receive callback.
	 * @param jsonParamsString API parameters
	 * <pre>
	 * {
	 *     "leaderboardId": "LeaderboardId"
	 * }
	 * </pre>
	 */
	public static void showLeaderboard(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					// If leaderboardId cannot be read, the screen is not opened and the JSON error
					// reply is sent instead.
					String id = sdkParams.getString("leaderboardId");
					NcGoogleLeaderboard.showLeaderboard(UnityPlayer.currentActivity, id, new NcCallback() {

						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GOOGLE_SHOW_LEADERBOARD, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	/**
	 * Upload your score to specified leaderboard.
	 * 
	 * @param unityObjectName Unity game object name to receive callback.
	 * @param unityCallbackName  Unity callback method to receive result.
	 * @param callbackId ID of the instance to receive callback.
	 * @param jsonParamsString API parameters
	 * <pre>
	 * {
     *     "leaderboardId": "LeaderboardId",
     *     "score": value
	 * }
	 * </pre>
	 */
	public static void submitScore(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					String id = sdkParams.getString("leaderboardId");
					// The score is read as a long, so values above the int range, such as
					// 3000000000, are kept intact.
					long score = sdkParams.getLong("score");
					NcGoogleLeaderboard.submitScore(UnityPlayer.currentActivity, id, score, new NcCallback() {

						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					// A bad id and a bad score both end here, under the same INVALID_JSON_DATA
					// reply.
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GOOGLE_SUBMIT_SCORE, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
}
