/*
 * Relays assorted SDK calls from Unity to NcExtra: a review prompt, abuse reporting and its state
 * lookup, and a geolocation query. Each method schedules its work on the UI thread and returns at
 * once. The NcResult later goes back to the named Unity object and method with the callbackId
 * attached. report and getReportingState read identical parameters, three int codes and three
 * nested maps, so any change to the payload shape must be made in both. JSON parse errors are sent
 * back as INVALID_JSON_DATA under each method's own error domain.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcExtra;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

import java.util.Map;

public class NcExtraUnity {
	private static final String TAG = NcExtraUnity.class.getSimpleName();
	/**
	 * Only static members are used, so construction is blocked.
	 */
	private NcExtraUnity() {
	}

	public static void showGoodReviews(final String unityObjectName, final String unityCallbackName, final String callbackId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Needs nothing beyond the current activity, so this wrapper has no parsing step
				// and no error path.
				NcExtra.showGoodReviews(UnityPlayer.currentActivity, new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
					}
				});
			}
		});
	}
	
	public static void report(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					// The three codes are read as ints and forwarded as-is; their meaning belongs
					// to NcExtra and is not checked here.
					int categoryType = params.getInt("categoryType");
					int actorType = params.getInt("actorType");
					int channelId = params.getInt("channelId");
					
					// Each of the three info objects is converted by SdkParams into a string-keyed
					// map before being forwarded.
					Map<String, Object> reporter = params.getObjectMap("reporterInfo");
					Map<String, Object> abuser = params.getObjectMap("abuserInfo");
					Map<String, Object> extraData = params.getObjectMap("extraData");
					
					NcExtra.report(categoryType, actorType, channelId, reporter, abuser, extraData, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.REPORT, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	public static void getReportingState(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					int categoryType = params.getInt("categoryType");
					int actorType = params.getInt("actorType");
					int channelId = params.getInt("channelId");
					
					Map<String, Object> reporter = params.getObjectMap("reporterInfo");
					Map<String, Object> abuser = params.getObjectMap("abuserInfo");
					Map<String, Object> extraData = params.getObjectMap("extraData");
					
					// Same argument list as report; only the NcExtra method called and the error
					// domain differ.
					NcExtra.getReportingState(categoryType, actorType, channelId, reporter, abuser, extraData, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_REPORTING_STATE, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	public static void getGeoLocation(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unlike report and getReportingState, nothing is parsed before the call, so this
				// wrapper has no JSON error path.
				NcExtra.getGeoLocation(new NcCallback() {
					@Override
					public void onCompleted(NcResult result) {
						UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
					}
				});
			}
		});
	}
}
