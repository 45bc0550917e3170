package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play in-app billing sample's SkuDetails (com.android.vending.billing.util):
 * a product's details, read from the Play JSON (productId, type, price, price_amount_micros,
 * price_currency_code, title, description). getPriceAmount and getOriginalJson are the
 * customised members the SDK calls.
 */
public class SkuDetails {
    private final String mJson;
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mTitle;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    /** The price in millionths of the currency unit, as the SDK's orders keep it. */
    public long getPriceAmount() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The product's Play JSON as received. */
    public String getOriginalJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
