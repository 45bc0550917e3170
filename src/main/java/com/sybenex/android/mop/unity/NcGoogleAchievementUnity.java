package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcGoogleAchievement;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

/**
 * Bridges Unity calls to the Google achievement APIs. Each call runs later on the UI thread and
 * answers only through the named Unity callback, with callbackId echoed back.
 */
public class NcGoogleAchievementUnity {
	private static final String TAG = NcGoogleAchievementUnity.class.getSimpleName();
	
	/**
	 * Launch achievement screen.
	 * 
	 * @param unityObjectName Unity game object name to receive callback.
	 * @param unityCallbackName  Unity callback method to receive result.
	 * @param callbackId ID of the instance to receive callback.
	 * @param jsonParamsString API parameters
	 * <pre>
	 * None
	 * </pre>
	 */
	public static void showAchievements(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The parsed object is discarded because no parameter is read. Constructing it
					// still means a malformed string is answered with INVALID_JSON_DATA rather
					// than being ignored.
					new SdkParams(jsonParamsString);
					NcGoogleAchievement.showAchievements(UnityPlayer.currentActivity, new NcCallback() {

						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GOOGLE_SHOW_ACHIEVEMENTS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	/**
	 * Unlock own achievements.
	 * 
	 * @param unityObjectName Unity game object name to receive callback.
	 * @param unityCallbackName  Unity callback method to receive result.
	 * @param callbackId ID of the instance to receive callback.
	 * @param jsonParamsString API parameters
	 * <pre>
     *   {
	 * 	    "achievementId": "AchievementId"
     *   }
	 * </pre>
	 */
	public static void unlockAchievement(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					// If achievementId cannot be read, no unlock is attempted and the JSON error
					// reply is sent instead.
					String id = sdkParams.getString("achievementId");
					NcGoogleAchievement.unlockAchievement(UnityPlayer.currentActivity, id, new NcCallback() {

						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GOOGLE_UNLOCK_ACHIEVEMENT, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	/**
	 * Increase step of own achievements.
	 * 
	 * @param unityObjectName Unity game object name to receive callback.
	 * @param unityCallbackName  Unity callback method to receive result.
	 * @param callbackId ID of the instance to receive callback.
	 * @param jsonParamsString API parameters
	 * <pre>
	 * {
	 * 	   "achievementId": "AchievementId",
	 *     "steps": num
	 * }
	 * </pre>
	 */
	public static void increaseStep(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					String id = sdkParams.getString("achievementId");
					// The step count is read as an int and passed on unchecked; zero or negative
					// values are left to NcGoogleAchievement.
					int step = sdkParams.getInt("steps");
					NcGoogleAchievement.increaseStep(UnityPlayer.currentActivity, id, step, new NcCallback() {

						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					// Both a bad id and a bad step count end here, under the same
					// INVALID_JSON_DATA reply.
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GOOGLE_INCREASE_STEP, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
}
