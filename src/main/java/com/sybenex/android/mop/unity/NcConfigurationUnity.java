/*
 * Exposes NcConfiguration to Unity through a synchronous getter and setter for the configuration
 * server URL and three asynchronous requests for configuration and maintenance data. The
 * asynchronous methods run on the UI thread and read their arguments from a "Params" object nested
 * in the JSON string, using org.json directly. They relay the NcResult to the given Unity object
 * and method, tagged with the callbackId. Any JSONException, including a missing "Params" object,
 * becomes an INVALID_JSON_DATA error sent through the same Unity callback.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcConfiguration;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class NcConfigurationUnity {
	private static final String TAG = NcMobileSdkUnity.class.getSimpleName();
	
	/**
	 * Only static members are used, so construction is blocked.
	 */
	private NcConfigurationUnity() {
	}
	
	/**
	 * Runs on the calling thread and returns the value directly, passed through
	 * returnStringToUnity for the Unity side.
	 */
	public static String getConfigurationServerUrl() {
		return UnityUtils.returnStringToUnity(NcConfiguration.getConfigurationServerUrl());
	}
	
	/**
	 * Also synchronous: the new URL goes straight to NcConfiguration, with no checks in this
	 * wrapper.
	 */
	public static void setConfigurationServerUrl(String newConfigurationServerUrl) {
		NcConfiguration.setConfigurationServerUrl(newConfigurationServerUrl);
	}
	
	public static void getConfiguration(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// getJSONObject throws when "Params" is absent or not an object, which lands
					// in the catch below.
					JSONObject params = new JSONObject(jsonParamsString).getJSONObject("Params");
					// isNull is true both for a missing key and for an explicit JSON null, so
					// either case yields a null appVersion instead of an exception.
					String appVersion = (params.isNull("appVersion") ? null : params.getString("appVersion"));
					// optJSONArray yields null when "customFieldKeys" is missing or not an array,
					// and that null is what reaches toJsonStringList.
					List<String> customFieldKeys = UnityUtils.toJsonStringList(params.optJSONArray("customFieldKeys"));
					
					NcConfiguration.getConfiguration(appVersion, customFieldKeys, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_CONFIGURATION, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	public static void getMaintenanceInfo(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject params = new JSONObject(jsonParamsString).getJSONObject("Params");
					String appVersion = (params.isNull("appVersion") ? null : params.getString("appVersion"));
					// Same handling as appVersion: an absent or null languageCode becomes a Java
					// null.
					String languageCode = (!params.isNull("languageCode") ? params.getString("languageCode") : null);
					
					NcConfiguration.getMaintenanceInfo(appVersion, languageCode, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_MAINTENANCE_INFO, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	public static void showMaintenanceInfo(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject params = new JSONObject(jsonParamsString).getJSONObject("Params");
					String appVersion = (params.isNull("appVersion") ? null : params.getString("appVersion"));
					String languageCode = (!params.isNull("languageCode") ? params.getString("languageCode") : null);
					
					// Takes the same arguments as getMaintenanceInfo, plus the current activity.
					NcConfiguration.showMaintenanceInfo(UnityPlayer.currentActivity, appVersion, languageCode, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SHOW_MAINTENANCE_INFO, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
}
