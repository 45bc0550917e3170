package com.android.vending.billing.util;

import org.json.JSONObject;

/**
 * Test-only switch of the billing stand-in: open() makes a purchase flow buy the product (a
 * purchase the store then owns), close() returns it to unpaid with nothing owned.
 */
public class PaidStore {
    private static int count;

    public static void open() {
        IabHelper.seller = (sku, itemType, payload) -> {
            count++;
            return new Purchase(new JSONObject().put("orderId", "GPA.TEST-" + count).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", "token-" + count).toString(),
                    "signature-" + count);
        };
    }

    public static void close() {
        IabHelper.seller = null;
        IabHelper.owned.clear();
    }

    public static int owned() {
        return IabHelper.owned.size();
    }
}
