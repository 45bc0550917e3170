package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play in-app billing sample's Inventory (com.android.vending.billing.util):
 * the product details and the owned purchases that a query found. getSkuDetailsList is the
 * customised member the SDK calls; it never returns null.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    /** The details of the given SKUs that the store knows, in the given order. */
    public List<SkuDetails> getSkuDetailsList(List<String> skus) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : skus == null ? new ArrayList<String>() : skus) {
            if (mSkuMap.containsKey(sku)) {
                list.add(mSkuMap.get(sku));
            }
        }
        return list;
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
