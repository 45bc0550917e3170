/*
 * Answers billing calls locally: each async call marks one operation in progress, then posts its
 * result to the main looper, where the flag is cleared before the listener runs.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play in-app billing sample's IabHelper (com.android.vending.billing.util),
 * customised as the SDK calls it (a one-argument constructor, a launchPurchaseFlow with extras).
 * It answers unpaid: setup succeeds; product details come from the catalogue stubs/billing.json
 * (the system property "billing.catalogue" names another file); nothing is owned; a purchase flow
 * ends with IABHELPER_USER_CANCELLED. Results come on the main looper, as the real helper posts
 * them. Only test code in this package can set the package-private hooks below.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** The store's owned purchases: empty, unless test code adds some. */
    static final List<Purchase> owned = new ArrayList<>();

    /** Answers a purchase flow in place of the user, who cancels when it is null (tests only). */
    interface Seller {
        Purchase sell(String sku, String itemType, String payload) throws JSONException;
    }

    static Seller seller;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAsyncInProgress;

    /**
     * The context is ignored and no billing service is bound; the sample's helper also takes the
     * app's public key and verifies purchase signatures with it.
     */
    public IabHelper(Context context) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Always reports success, where the sample's helper binds to the Play billing service and
        // can report BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
        mHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void dispose() {
    }

    public void disposeWhenFinished() {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, while the sample's helper returns true for its own purchase request code
        // and finishes the flow there; here the flow ends in the posted task.
        return false;
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, itemType, oldSkus, requestCode, listener, extraData, null);
    }

    public void launchPurchaseFlow(Activity act, final String sku, final String itemType, List<String> oldSkus, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData, Bundle extras)
            throws IabAsyncInProgressException {
        // There is no setup check, while the sample's helper throws IllegalStateException before
        // setup; the activity, old SKUs, request code and extras are ignored.
        start();
        mHandler.post(() -> {
            mAsyncInProgress = false;
            Purchase purchase = null;
            try {
                purchase = seller == null ? null : seller.sell(sku, itemType, extraData);
            } catch (JSONException ignored) {
                // a test's seller made no purchase
            }
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            } else {
                owned.add(purchase);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        queryInventoryAsync(querySkuDetails, null, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        start();
        mHandler.post(() -> {
            mAsyncInProgress = false;
            Inventory inventory = new Inventory();
            List<String> skus = new ArrayList<>();
            for (Purchase p : owned) {
                inventory.addPurchase(p);
                skus.add(p.getSku());
            }
            if (moreItemSkus != null) {
                skus.addAll(moreItemSkus);
            }
            if (moreSubsSkus != null) {
                skus.addAll(moreSubsSkus);
            }
            try {
                JSONArray products = catalogue().optJSONArray("products");
                for (int i = 0; querySkuDetails && products != null && i < products.length(); i++) {
                    if (skus.contains(products.getJSONObject(i).optString("productId"))) {
                        inventory.addSkuDetails(new SkuDetails(products.getJSONObject(i).toString()));
                    }
                }
            } catch (IOException | JSONException e) {
                listener.onQueryInventoryFinished(new IabResult(6, "Error refreshing inventory: " + e), null);
                return;
            }
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        start();
        mHandler.post(() -> {
            mAsyncInProgress = false;
            if (purchase != null && owned.remove(purchase)) {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            } else {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku"));
            }
        });
    }

    private void start() throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation because another async operation is in progress.");
        }
        mAsyncInProgress = true;
    }

    private static JSONObject catalogue() throws IOException, JSONException {
        String file = System.getProperty("billing.catalogue");
        try (InputStream in = file != null && !file.isEmpty() ? new FileInputStream(file)
                : IabHelper.class.getClassLoader().getResourceAsStream("stubs/billing.json")) {
            if (in == null) {
                throw new IOException("missing catalogue stubs/billing.json");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
