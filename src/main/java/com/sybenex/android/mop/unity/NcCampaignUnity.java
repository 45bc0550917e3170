/*
 * Bridges campaign requests from Unity to NcCampaign and sends each outcome back to a named Unity
 * object and method. Every entry point queues its work on the Android UI thread with runOnUiThread
 * and returns at once. It parses the JSON parameter string inside that task, calls the SDK, and
 * delivers the NcResult later through an NcCallback. Each reply echoes the caller's callbackId so
 * Unity can match it to its request. A JSON parse failure is answered through the same Unity
 * callback as an INVALID_JSON_DATA error rather than thrown to the caller.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcCampaign;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.OnWebViewEventListener;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

import java.util.List;

public class NcCampaignUnity {
	private static final String TAG = NcCampaignUnity.class.getSimpleName();
	
	public static void showWebTypeCampaignOrGetNativeTypeCampaignData(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Parsing runs inside the UI-thread task, so a malformed string surfaces
				// asynchronously through the Unity callback, never as an exception at the call
				// site.
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					String placement = params.getString("placement");
					
					// The current activity goes along with the placement, and the result is
					// forwarded unchanged with the caller's callbackId.
					NcCampaign.showWebTypeCampaignOrGetNativeTypeCampaignData(UnityPlayer.currentActivity, placement, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SHOW_WEB_TYPE_CAMPAIGN_OR_GET_NATIVE_TYPE_CAMPAIGN_DATA, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	public static void setOnWebViewEventListener(final String unityObjectName, final String unityCallbackName) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// No callbackId is involved here. Each custom value from the web view is wrapped
				// as a "custom_value" event string and pushed to the same Unity object and method,
				// possibly many times.
				NcCampaign.setOnWebViewEventListener(new OnWebViewEventListener() {
					@Override
					public void onCustomValueEvent(String customValue) {
						String jsonStringToSendUnity = UnityUtils.toWebViewEventJsonString("custom_value", customValue);
						UnityUtils.sendMessage(unityObjectName, unityCallbackName, jsonStringToSendUnity);
					}
				});
			}
		});
	}
	
	public static void prefetchCampaigns(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					// "placements" is read as a list of strings, so a single prefetch call can
					// cover several placements.
					List<String> placementList = params.getStringList("placements");
					
					NcCampaign.prefetchCampaigns(placementList, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.PREFETCH_CAMPAIGNS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
}
