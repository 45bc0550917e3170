package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in backend: the payment endpoints (mpay pay try, Google completion, payment info, item
 * quotas, re-billing list and count) and the mobile warehouse. It keeps the orders it created and
 * their status (1 tried, 2 completed). Seed data (stubs/data/payment.json): quota limits per goods
 * key, the warehouse items every account holds, and the store-refunded payments every account
 * must pay again (re-billing); a completed order whose parent_payment_id names one settles it.
 */
public class PaymentRoutes {
    static final int INVALID_PARAM = 6800;
    static final int DATA_MISMATCH = 6801;
    static final int PAYMENT_ID_NOT_EXIST = 6805;

    static class Order {
        String paymentId;
        String gameAccountId;
        JSONObject tried;
        int status = 1;
        String purchaseToken;
    }

    static void register(final Backend b) {
        final JSONObject seed = Backend.data("payment");
        final Map<String, Order> orders = new LinkedHashMap<>();

        b.on("POST", "/mpay/v1\\.0/payment", call -> {
            String account = account(b, call);
            if (call.params.optString("pg_goods_key").isEmpty() || call.params.optLong("payment_amount") <= 0) {
                throw new Backend.Fail(INVALID_PARAM, "pg_goods_key and payment_amount are required");
            }
            String parent = call.params.optString("parent_payment_id");
            if (!parent.isEmpty() && rebilling(seed, orders, account, parent) == null) {
                throw new Backend.Fail(INVALID_PARAM, "no payment to settle: " + parent);
            }
            Order order = new Order();
            order.paymentId = b.newId("P");
            order.gameAccountId = account;
            order.tried = call.params;
            orders.put(order.paymentId, order);
            return new JSONObject().put("payment_id", order.paymentId);
        });

        b.on("POST", "/mpay/v1\\.0/payment/complete/google", call -> {
            Order order = order(b, call, orders, call.params.optString("payment_id"));
            JSONObject purchase;
            try {
                purchase = new JSONObject(call.params.optString("purchase_data"));
            } catch (JSONException e) {
                throw new Backend.Fail(INVALID_PARAM, "purchase_data is not a store purchase");
            }
            if (call.params.optString("data_signature").isEmpty()) {
                throw new Backend.Fail(INVALID_PARAM, "data_signature is required");
            }
            String pid = new JSONObject(purchase.optString("developerPayload", "{}")).optString("pid");
            String token = purchase.optString("purchaseToken");
            if (!purchase.optString("productId").equals(order.tried.optString("pg_goods_key"))
                    || !pid.equals(order.paymentId)
                    || order.status == 2 && !token.equals(order.purchaseToken)) {
                throw new Backend.Fail(DATA_MISMATCH, "the purchase does not match payment " + order.paymentId);
            }
            order.status = 2;
            order.purchaseToken = token;
            return new JSONObject().put("payment_id", order.paymentId);
        });

        b.on("GET", "/mpay/v1\\.0/payment/try", call -> {
            Order order = order(b, call, orders, call.param("payment_id"));
            return new JSONObject()
                    .put("payment_id", order.paymentId)
                    .put("pg_goods_key", order.tried.optString("pg_goods_key"))
                    .put("pg_goods_type", order.tried.optInt("pg_goods_type"))
                    .put("pg_goods_name", order.tried.optString("pg_goods_name"))
                    .put("payment_amount", order.tried.optLong("payment_amount"))
                    .put("currency_code", order.tried.optString("currency_code"))
                    .put("delivery_status", order.status);
        });

        b.on("POST", "/mpay/v1\\.0/payments/quota", call -> {
            String account = account(b, call);
            JSONArray keys = call.params.optJSONArray("pg_goods_keys");
            JSONArray quotas = new JSONArray();
            for (int i = 0; keys != null && i < keys.length(); i++) {
                String key = keys.optString(i);
                int limit = seed.optJSONObject("quotas") == null ? -1 : seed.optJSONObject("quotas").optInt(key, -1);
                int bought = 0;
                for (Order order : orders.values()) {
                    if (order.status == 2 && order.gameAccountId.equals(account)
                            && key.equals(order.tried.optString("pg_goods_key"))) {
                        bought++;
                    }
                }
                quotas.put(new JSONObject().put("pg_goods_key", key).put("quota_limit", limit)
                        .put("purchased_count", bought).put("remaining_count", limit < 0 ? -1 : Math.max(0, limit - bought)));
            }
            return new JSONObject().put("quotas", quotas);
        });

        b.on("POST", "/mobile_warehouse/v1\\.0/my/items", call -> {
            b.session(call);
            int index = call.params.optInt("page_index");
            int size = call.params.optInt("page_size");
            if (index < 1 || size < 1) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "page_index and page_size start at 1");
            }
            JSONArray all = seed.optJSONArray("warehouse");
            JSONArray matched = new JSONArray();
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                boolean match = true;
                for (String key : Backend.keys(call.params)) {
                    if (!key.startsWith("page_") && !String.valueOf(call.params.get(key)).equals(String.valueOf(item.opt(key)))) {
                        match = false;
                    }
                }
                if (match) {
                    matched.put(item);
                }
            }
            JSONArray page = new JSONArray();
            for (int i = (index - 1) * size; i < matched.length() && i < index * size; i++) {
                page.put(matched.get(i));
            }
            return new JSONObject().put("items", page).put("total_count", matched.length())
                    .put("page_index", index).put("page_size", size);
        });

        b.on("GET", "/mpay/v1\\.0/payments/rebilling", call -> {
            String account = b.session(call).account.gameAccountId;
            return new JSONObject().put("rebilling_payments", rebillings(seed, orders, account));
        });

        b.on("GET", "/mpay/v1\\.0/payments/rebilling/count", call -> {
            int count = rebillings(seed, orders, b.session(call).account.gameAccountId).length();
            return new JSONObject().put("rebilling_count", count).put("restricted", count > 0);
        });
    }

    /** The caller's game account; game_account_id, when sent, must be the session's. */
    private static String account(Backend b, Backend.Call call) {
        String account = b.session(call).account.gameAccountId;
        String asked = call.param("game_account_id");
        if (asked != null && !asked.equals(account)) {
            throw new Backend.Fail(INVALID_PARAM, "game_account_id is not the session's");
        }
        return account;
    }

    private static Order order(Backend b, Backend.Call call, Map<String, Order> orders, String paymentId) {
        String account = account(b, call);
        Order order = paymentId == null ? null : orders.get(paymentId);
        if (order == null || !order.gameAccountId.equals(account)) {
            throw new Backend.Fail(PAYMENT_ID_NOT_EXIST, "payment_id does not exist: " + paymentId);
        }
        return order;
    }

    /** The seed's refunded payments that no completed order of this account has settled. */
    private static JSONArray rebillings(JSONObject seed, Map<String, Order> orders, String account) {
        JSONArray all = seed.optJSONArray("rebilling");
        JSONArray open = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            if (rebilling(seed, orders, account, all.optJSONObject(i).optString("payment_id")) != null) {
                open.put(all.optJSONObject(i));
            }
        }
        return open;
    }

    private static JSONObject rebilling(JSONObject seed, Map<String, Order> orders, String account, String paymentId) {
        for (Order order : orders.values()) {
            if (order.status == 2 && order.gameAccountId.equals(account)
                    && paymentId.equals(order.tried.optString("parent_payment_id"))) {
                return null;
            }
        }
        JSONArray all = seed.optJSONArray("rebilling");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (paymentId.equals(all.optJSONObject(i).optString("payment_id"))) {
                return all.optJSONObject(i);
            }
        }
        return null;
    }
}
