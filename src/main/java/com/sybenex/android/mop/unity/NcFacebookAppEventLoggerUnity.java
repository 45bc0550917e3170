/*
 * Wraps NcFacebookAppEventLogger for Unity. App activation and deactivation are fire-and-forget
 * calls, while purchase and custom-event logging send back a reply. All work is posted to the UI
 * thread and receives the current activity. The logging methods parse the JSON through SdkParams,
 * turning the "parameters" object into an Android Bundle. They then send the NcResult to the named
 * Unity object and method with the callbackId.
 */
package com.sybenex.android.mop.unity;

import android.os.Bundle;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcFacebookAppEventLogger;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

public class NcFacebookAppEventLoggerUnity {
	private static final String TAG = NcFacebookAppEventLoggerUnity.class.getSimpleName();
	
	/**
	 * Takes no Unity callback parameters, so Unity gets no confirmation that activation ran. The
	 * same holds for deactivateApp.
	 */
	public static void activateApp() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcFacebookAppEventLogger.activateApp(UnityPlayer.currentActivity);
			}
		});
	}
	
	public static void deactivateApp() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NcFacebookAppEventLogger.deactivateApp(UnityPlayer.currentActivity);
			}
		});
	}
	
	public static void logPurchase(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					// Read as a boxed Double through optDouble, while the currency code uses
					// getString.
					Double purchaseAmount = params.optDouble("purchaseAmount");
					String currencyCode = params.getString("currencyCode");
					// The nested "parameters" object is converted to a Bundle, the form the logger
					// accepts.
					Bundle parameters = params.getBundle("parameters");
					
					NcFacebookAppEventLogger.logPurchase(UnityPlayer.currentActivity, purchaseAmount, currencyCode, parameters, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (Exception e) {
					UnityUtils.sendUnknownErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.FACEBOOK_LOG_PURCHASE, e, callbackId);
				}
			}
		});
	}
	
	public static void logEvent(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					String eventName = params.getString("eventName");
					Double valueToSum = params.optDouble("valueToSum");
					Bundle parameters = params.getBundle("parameters");
					
					NcFacebookAppEventLogger.logEvent(UnityPlayer.currentActivity, eventName, valueToSum, parameters, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (Exception e) {
					UnityUtils.sendUnknownErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.FACEBOOK_LOG_EVENT, e, callbackId);
				}
			}
		});
	}
}
