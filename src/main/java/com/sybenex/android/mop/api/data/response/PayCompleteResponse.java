/*
 * Models a completed payment, built either from a server JSON reply or from the try request, try
 * response and payment key together. It can write itself back out as JSON with the same keys, and
 * isSuccess checks that the required fields are present.
 */
package com.sybenex.android.mop.api.data.response;

import android.text.TextUtils;

import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.data.PayTryRequest;

import org.json.JSONObject;

public class PayCompleteResponse extends BaseResponse {

    private static final String TAG = PayCompleteResponse.class.getSimpleName();

    private String payment_id;
    private String payment_request_data;
    private String pg_goods_key;
    private String pg_goods_name;
    private int pg_goods_type;
    private String pg_payment_key;

    /**
     * optString gives an empty string for an absent key, and pg_goods_type defaults to -1, which
     * isSuccess treats as missing.
     */
    public PayCompleteResponse(NcJSONObject jsonObject) {
        payment_id = jsonObject.optString("payment_id");
        payment_request_data = jsonObject.optString("payment_request_data");
        pg_goods_key = jsonObject.optString("pg_goods_key");
        pg_goods_name = jsonObject.optString("pg_goods_name");
        pg_goods_type = jsonObject.optInt("pg_goods_type", -1);
        pg_payment_key = jsonObject.optString("pg_payment_key");
    }

    /**
     * payment_id comes from the try response, the goods fields from the try request, and the
     * payment key from the caller.
     */
    public PayCompleteResponse(PayTryRequest payTryRequest, PayTryResponse payTryResponse,
                               String paymentKey) {
        this.payment_id = payTryResponse.getPaymentId();
        this.payment_request_data = payTryRequest.getPaymentRequestData();
        this.pg_goods_key = payTryRequest.getPgGoodsKey();
        this.pg_goods_name = payTryRequest.getPgGoodsName();
        this.pg_goods_type = payTryRequest.getPgGoodsType();
        this.pg_payment_key = paymentKey;
    }

    public String getPaymentId() {
        return payment_id;
    }

    public String getPaymentRequestData() {
        return payment_request_data;
    }

    public String getPgGoodsKey() {
        return pg_goods_key;
    }

    public String getPgGoodsName() {
        return pg_goods_name;
    }

    public int getPgGoodsType() {
        return pg_goods_type;
    }

    public String getPgPaymentSucceededKey() {
        return pg_payment_key;
    }

    /**
     * Uses the key names the JSON constructor reads, so the output parses back into the same field
     * values.
     */
    public JSONObject getJSONObject() {
        NcJSONObject ncJSONObject = new NcJSONObject();
        ncJSONObject.put("payment_id", payment_id);
        ncJSONObject.put("payment_request_data", payment_request_data);
        ncJSONObject.put("pg_goods_key", pg_goods_key);
        ncJSONObject.put("pg_goods_name", pg_goods_name);
        ncJSONObject.put("pg_goods_type", pg_goods_type);
        ncJSONObject.put("pg_payment_key", pg_payment_key);
        return ncJSONObject;
    }

    @Override
    public boolean isSuccess() {
        // Fails if payment_id, the goods key, the goods name or the payment key is null or empty,
        // or if the type is -1; payment_request_data is not checked.
        if (TextUtils.isEmpty(payment_id)
                || TextUtils.isEmpty(pg_goods_key)
                || TextUtils.isEmpty(pg_goods_name)
                || pg_goods_type == -1
                || TextUtils.isEmpty(pg_payment_key)) {
            return false;
        }
        return true;
    }
}
