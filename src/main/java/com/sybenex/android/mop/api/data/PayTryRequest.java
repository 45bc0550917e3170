/*
 * Holds the fields of a payment-try request. Some are filled from a parameter map at construction
 * and the rest through setters, and each subclass supplies its item type.
 */
package com.sybenex.android.mop.api.data;

import java.util.HashMap;

public abstract class PayTryRequest {

    protected String payment_request_data;
    protected String pg_goods_key;
    protected String pg_goods_name;
    protected long pg_goods_price;
    protected int pg_goods_type;
    protected long payment_amount;
    protected String currency_code;

    /**
     * Reads only payment_request_data, pg_goods_key and pg_goods_type from the map; name, price,
     * amount and currency stay null or 0 until their setters run.
     */
    public PayTryRequest(HashMap<String, Object> apiRequestParams) {
        setDataFromHashMap(apiRequestParams);
    }

    private void setDataFromHashMap(HashMap<String, Object> data) {
        payment_request_data = (String) data.get("payment_request_data");
        pg_goods_key = (String) data.get("pg_goods_key");
        // The value is unboxed, so a missing key throws NullPointerException and a non-Integer
        // value throws ClassCastException, while the two String casts accept a missing key as
        // null.
        pg_goods_type = (Integer) data.get("pg_goods_type");
    }

    public String getPaymentRequestData() {
        return payment_request_data;
    }

    public void setPaymentRequestData(String paymentRequestData) {
        this.payment_request_data = paymentRequestData;
    }

    public String getPgGoodsKey() {
        return pg_goods_key;
    }

    public void setPgGoodsKey(String pgGoodsKey) {
        this.pg_goods_key = pgGoodsKey;
    }

    public String getPgGoodsName() {
        return pg_goods_name;
    }

    public void setPgGoodsName(String pgGoodsName) {
        this.pg_goods_name = pgGoodsName;
    }

    public int getPgGoodsType() {
        return pg_goods_type;
    }

    public void setPgGoodsType(int pgGoodsType) {
        this.pg_goods_type = pgGoodsType;
    }

    public long getPaymentAmount() {
        return payment_amount;
    }

    public void setPaymentAmount(long price) {
        this.payment_amount = price;
    }

    public long getPgGoodsPrice() {
        return pg_goods_price;
    }

    public void setPgGoodsPrice(long pgGoodsPrice) {
        this.pg_goods_price = pgGoodsPrice;
    }

    public String getCurrencyCode() {
        return currency_code;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currency_code = currencyCode;
    }

    /**
     * Each subclass reports its own item type.
     */
    public abstract String getItemType();

}
