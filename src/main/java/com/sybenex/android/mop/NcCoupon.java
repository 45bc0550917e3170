/*
 * Static coupon entry points that check their arguments with Validate and forward to the
 * CouponManager singleton only when the checks pass.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

public class NcCoupon {

  private static final String TAG = "NcCoupon";

  public static void consumeCoupon(String couponKey, Short gameServerId, String characterKey,
      String characterName, final NcCallback callback) {
    Validate validate = new Validate(TAG, "consumeCoupon");
    // Only couponKey must be non-empty. gameServerId is a boxed Short that may be null, and the
    // character fields pass through unchecked.
    validate.addValidator(new NotEmptyValidator("couponKey", couponKey));
    if (!validate.isValid(callback, Domain.CONSUME_COUPON,
        "gameServerId=%s, characterKey=%s, characterName=%s", gameServerId, characterKey, characterName)) {
      return;
    }

    CouponManager.get().consumeCoupon(couponKey, gameServerId, characterKey, characterName, callback);
  }

  public static void getConsumedCoupons(int pageIndex, int pageSize, final NcCallback callback) {
    Validate validate = new Validate(TAG, "getConsumedCoupons");
    // Both values must be at least 1, so a pageIndex or pageSize of 0 stops the call before it
    // reaches CouponManager. No upper bound is set.
    validate.addValidator(new RangeValidator("pageIndex", pageIndex).setMin(1));
    validate.addValidator(new RangeValidator("pageSize", pageSize).setMin(1));
    if (!validate.isValid(callback, Domain.GET_CONSUMED_COUPONS)) {
      return;
    }

    CouponManager.get().getConsumedCoupons(pageIndex, pageSize, callback);
  }
}
