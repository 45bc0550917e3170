package com.sybenex.android.mop.unity;

import com.facebook.d.c.b;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcFacebookShare;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

import java.util.Locale;

/**
 * Bridges Unity calls to the Facebook link share dialog. Replies go only through the named Unity
 * callback, with callbackId echoed back.
 */
public class NcFacebookShareUnity {
	private static final String TAG = NcFacebookShareUnity.class.getSimpleName();

	/**
	 * Show dialog for sharing a link on Facebook.
	 *
	 * @param unityObjectName Unity game object name to receive callback.
	 * @param unityCallbackName Unity callback method to receive result.
	 * @param callbackId ID of the instance to receive callback.
	 * @param jsonParamsString API parameters
	 * <pre>
	 * {
     *     "contentUrl": "contentUrl",
	 *     "dialogMode": "dialog mode"
	 * }
	 * "dialogMode" is matched case-insensitively against the share dialog mode names.
	 * An unknown mode is reported as an invalid parameter.
	 * </pre>
	 */
	public static void showFacebookShareLink(final String unityObjectName,
											 final String unityCallbackName,
											 final String callbackId,
											 final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams sdkParams = new SdkParams(jsonParamsString);
					String contentUrl = sdkParams.getString("contentUrl");
					// Locale.US makes the upper-casing independent of the device locale. Under a
					// locale such as Turkish, an "i" would otherwise become a dotted capital and
					// fail to match any name.
					String dialogMode = sdkParams.getString("dialogMode");
					if (dialogMode == null) {
						throw new IllegalArgumentException("dialogMode is missing");
					}
					b.b_2 mode = b.b_2.valueOf(dialogMode.toUpperCase(Locale.US));

					NcFacebookShare.showFacebookShareLink(UnityPlayer.currentActivity, contentUrl, mode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                       }
                    });
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
							NcError.Domain.SHOW_FACEBOOK_SHARE_LINK, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				} catch (IllegalArgumentException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
							NcError.Domain.SHOW_FACEBOOK_SHARE_LINK, NcError.Error.INVALID_PARAMETER, jsonParamsString, callbackId);
				}
			}
		});
	}
}
