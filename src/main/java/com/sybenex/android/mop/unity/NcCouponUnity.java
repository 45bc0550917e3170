/*
 * Forwards coupon redemption and consumed-coupon paging from Unity to NcCoupon. Both methods run
 * on the UI thread and read typed values from the JSON parameter string through SdkParams. They
 * report the NcResult back to the named Unity object and method with the callbackId attached.
 * Parse failures come back through the same callback as INVALID_JSON_DATA errors.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcCoupon;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcCouponUnity {
	private static final String TAG = NcCouponUnity.class.getSimpleName();
	
	private NcCouponUnity() {
	}
	
	public static void consumeCoupon(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					String couponKey = params.getString("couponKey");
					String gameServerId = params.getString("gameServerId");
					String characterKey = params.getString("characterKey");
					String characterName = params.getString("characterName");
					
					// The server id arrives as a string and is narrowed to a Short here. A null id
					// stays null. Text that is not a whole number within -32768..32767, such as
					// "40000" or "abc", throws NumberFormatException.
					NcCoupon.consumeCoupon(couponKey, (gameServerId != null ? Short.parseShort(gameServerId) : null), characterKey, characterName, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException | NumberFormatException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.CONSUME_COUPON, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
	
	public static void getConsumedCoupons(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SdkParams params = new SdkParams(jsonParamsString);
					// Both paging values are read as ints and passed on unchanged; this wrapper
					// makes no range check.
					int pageIndex = params.getInt("pageIndex");
					int pageSize = params.getInt("pageSize");
					
					NcCoupon.getConsumedCoupons(pageIndex, pageSize, new NcCallback() {
						@Override
						public void onCompleted(NcResult result) {
							UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
						}
					});
				} catch (JSONException e) {
					UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_CONSUMED_COUPONS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
				}
			}
		});
	}
}
