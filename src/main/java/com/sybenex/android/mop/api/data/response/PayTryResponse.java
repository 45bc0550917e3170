/*
 * Parses the payment-try reply and keeps only payment_id.
 */
package com.sybenex.android.mop.api.data.response;

import android.text.TextUtils;

import com.sybenex.android.mop.api.NcJSONObject;

public class PayTryResponse extends BaseResponse {

    private String payment_id;

    public PayTryResponse(NcJSONObject json) {
        payment_id = json.optString("payment_id");
    }

    public String getPaymentId() {
        return payment_id;
    }

    @Override
    public String toString() {
        return "ResponsePayTryInfo [paymentId=" + payment_id;
    }

    /**
     * Success means a non-empty payment_id; optString yields an empty string when the key is
     * absent, which counts as failure here.
     */
    @Override
    public boolean isSuccess() {
        if (TextUtils.isEmpty(payment_id)) {
            return false;
        }
        return true;
    }
}
