/*
 * Registers handlers on a Backend for campaigns, coupons, storage, good reviews and reports,
 * keeping one ServicesRoutes per Backend in a weak map that of reads. of gives null until register
 * has run for that Backend. Campaign and storage reads come from the seed. Storage object values
 * that are JSON objects have "${server}" replaced with the Backend's URL. Coupon, review and
 * report handlers take the account from the call's session and write to the redeemed, reviews and
 * reports collections. Coupon pages start at page_index 1, while bucket and object pages use a
 * 0-based offset and a count.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in backend: campaigns and placements, coupons, storage buckets and objects (also the old
 * configuration path's), good reviews and abuse reports. Seeded from stubs/data/services.json;
 * redeemed coupons, reviews and reports are kept in memory.
 */
public class ServicesRoutes {

    /** Server code for a coupon that this account has already redeemed ("already exists"). */
    public static final int ALREADY_REDEEMED = 3005;

    private static final Map<Backend, ServicesRoutes> STATES = new WeakHashMap<>();

    private final JSONObject seed = Backend.data("services");
    private String server;
    /** Redeemed coupons, in order: {coupon_key, game_account_id, game_server_id?, char_key?, char_name?, items}. */
    public final List<JSONObject> redeemed = new ArrayList<>();
    /** game_account_id → the last review posted. */
    public final Map<String, JSONObject> reviews = new HashMap<>();
    /** Reports filed, each with the reporter's game_account_id. */
    public final List<JSONObject> reports = new ArrayList<>();

    /** The services state of a running stand-in. */
    public static synchronized ServicesRoutes of(Backend b) {
        return STATES.get(b);
    }

    static void register(final Backend b) {
        final ServicesRoutes s = new ServicesRoutes();
        s.server = b.url();
        synchronized (ServicesRoutes.class) {
            STATES.put(b, s);
        }

        // Campaigns: one placement (?place=) or the placements listed (/placements?place=a,b).
        b.on("GET", "/campaigns/v1\\.0/([^/?]+)", call -> {
            s.caller(b, call);
            JSONArray found = s.placements(call.query.get("place"), call.query.get("except"));
            return found.length() == 0 ? new JSONObject() : found.getJSONObject(0);
        });
        b.on("GET", "/campaigns/v1\\.0/([^/?]+)/placements", call -> {
            s.caller(b, call);
            return new Backend.Raw(200, "application/json;charset=UTF-8",
                    s.placements(call.query.get("place"), call.query.get("except")).toString());
        });

        b.on("POST", "/mobile_coupon/v1\\.0/coupon/([^/]+)/redeem", call -> {
            Backend.Account account = b.session(call).account;
            String key = Backend.query("k=" + call.match.group(1)).get("k");
            JSONObject coupon = s.seed.optJSONObject("coupons") == null ? null : s.seed.optJSONObject("coupons").optJSONObject(key);
            if (coupon == null) {
                throw new Backend.Fail(Backend.NOT_FOUND, "no coupon " + key);
            }
            for (JSONObject r : s.redeemed) {
                if (r.optString("coupon_key").equals(key) && r.optString("game_account_id").equals(account.gameAccountId)) {
                    throw new Backend.Fail(ALREADY_REDEEMED, "coupon " + key + " was already redeemed");
                }
            }
            JSONObject r = new JSONObject(call.params.toString())
                    .put("coupon_key", key)
                    .put("game_account_id", account.gameAccountId)
                    .put("items", coupon.optJSONArray("items"));
            s.redeemed.add(r);
            return r;
        });

        b.on("GET", "/mobile_coupon/v1\\.0/user_coupons", call -> {
            Backend.Account account = b.session(call).account;
            int index = Integer.parseInt(call.query.get("page_index"));
            int size = Integer.parseInt(call.query.get("page_size"));
            if (index < 1 || size < 1) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "page_index and page_size start at 1");
            }
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject r : s.redeemed) {
                if (r.optString("game_account_id").equals(account.gameAccountId)) {
                    mine.add(r);
                }
            }
            JSONArray page = new JSONArray();
            for (int i = (index - 1) * size; i < Math.min(mine.size(), index * size); i++) {
                page.put(mine.get(i));
            }
            return new JSONObject().put("total_count", mine.size()).put("page_index", index)
                    .put("page_size", size).put("coupons", page);
        });

        // Storage: app token, no session.
        b.on("GET", "/storage/v1\\.0/buckets", call -> {
            List<String> names = Backend.keys(s.buckets());
            int offset = Integer.parseInt(call.query.get("offset"));
            int count = Integer.parseInt(call.query.get("count"));
            JSONArray page = new JSONArray();
            for (int i = Math.max(offset, 0); i < Math.min(names.size(), offset + count); i++) {
                page.put(new JSONObject().put("bucket_name", names.get(i))
                        .put("metadata", s.bucket(names.get(i)).optJSONObject("metadata")));
            }
            return new JSONObject().put("total_count", names.size()).put("buckets", page);
        });
        b.on("GET", "/storage/v1\\.0/buckets/objects;multi", call -> {
            List<String> buckets = new ArrayList<>();
            List<String> objects = new ArrayList<>();
            for (String pair : call.rawQuery == null ? new String[0] : call.rawQuery.split("&")) {
                Map<String, String> one = Backend.query(pair);
                if (one.containsKey("bucket_name")) {
                    buckets.add(one.get("bucket_name"));
                } else if (one.containsKey("object_name")) {
                    objects.add(one.get("object_name"));
                }
            }
            JSONArray values = new JSONArray();
            for (int i = 0; i < buckets.size(); i++) {
                values.put(s.object(buckets.get(i), i < objects.size() ? objects.get(i) : ""));
            }
            return new Backend.Raw(200, "application/json;charset=UTF-8", values.toString());
        });
        b.on("GET", "/storage/v1\\.0/buckets/([^/?;]+)", call -> {
            String name = decode(call.match.group(1));
            return new JSONObject().put("bucket_name", name).put("metadata", s.bucket(name).optJSONObject("metadata"));
        });
        b.on("GET", "/storage/v1\\.0/buckets/([^/?;]+)/objects", call -> {
            String name = decode(call.match.group(1));
            JSONObject objects = s.bucket(name).optJSONObject("objects");
            List<String> names = objects == null ? new ArrayList<>() : Backend.keys(objects);
            int offset = Integer.parseInt(call.query.get("offset"));
            int count = Integer.parseInt(call.query.get("count"));
            JSONArray page = new JSONArray();
            for (int i = Math.max(offset, 0); i < Math.min(names.size(), offset + count); i++) {
                page.put(new JSONObject().put("object_name", names.get(i)).put("value", objects.get(names.get(i))));
            }
            return new JSONObject().put("bucket_name", name).put("total_count", names.size()).put("objects", page);
        });
        b.on("GET", "/storage/v1\\.0/buckets/([^/?;]+)/objects/([^/?;]+)", call -> {
            String bucket = decode(call.match.group(1));
            String name = decode(call.match.group(2));
            return new JSONObject().put("bucket_name", bucket).put("object_name", name).put("value", s.object(bucket, name));
        });

        // Good reviews: one review per game account; review_status 4 while there is none.
        b.on("GET", "/goodreviews/v1\\.0/my/reviews", call -> {
            Backend.Account account = b.session(call).account;
            if (!account.gameAccountId.equals(call.query.get("game_account_id"))) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "not the session's game account");
            }
            int service = s.seed.optJSONObject("reviews") == null ? 0 : s.seed.optJSONObject("reviews").optInt("service");
            JSONObject review = s.reviews.get(account.gameAccountId);
            int status = review == null ? 4 : review.optInt("is_reviewed") == 0 ? 3 : review.optInt("review_type");
            return new JSONObject().put("possible_review", service == 1 && review == null ? 1 : 0)
                    .put("review_service", service).put("review_status", status);
        });
        b.on("POST", "/goodreviews/v1\\.0/my/reviews", call -> {
            Backend.Account account = b.session(call).account;
            if (!account.gameAccountId.equals(call.params.optString("game_account_id"))) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "not the session's game account");
            }
            s.reviews.put(account.gameAccountId, call.params);
            return new JSONObject();
        });

        // Reports: the state is restricted (1) once this account filed a report with the same fields.
        b.on("POST", "/reports/v1\\.0/session/reports", call -> {
            Backend.Account account = b.session(call).account;
            JSONObject report = new JSONObject(call.params.toString()).put("reporter_game_account_id", account.gameAccountId);
            s.reports.add(report);
            return new JSONObject().put("report_id", b.newId("R")).put("reported", s.reports.size());
        });
        b.on("GET", "/reports/v1\\.0/session/reports/restricted", call -> {
            Backend.Account account = b.session(call).account;
            int code = 0;
            for (JSONObject report : s.reports) {
                boolean same = account.gameAccountId.equals(report.optString("reporter_game_account_id"));
                for (Map.Entry<String, String> field : call.query.entrySet()) {
                    same &= field.getValue().equals(report.optString(field.getKey(), null));
                }
                code = same ? 1 : code;
            }
            return new JSONObject().put("restriction_code", code);
        });
    }

    /** A session or an app token this stand-in issued, else Fail(INVALID_TOKEN). */
    private void caller(Backend b, Backend.Call call) {
        if (call.token == null || !b.appTokens.contains(call.token) && !b.sessions.containsKey(call.token)) {
            throw new Backend.Fail(Backend.INVALID_TOKEN, "invalid access token");
        }
    }

    /** The placements named (all when null), each without the campaigns whose id is excepted. */
    private JSONArray placements(String place, String except) throws Exception {
        List<String> names = place == null ? null : Arrays.asList(place.toLowerCase().split(","));
        List<String> excepted = except == null ? new ArrayList<>() : Arrays.asList(except.split(","));
        JSONArray all = seed.optJSONArray("campaigns");
        JSONArray found = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject placement = new JSONObject(all.getJSONObject(i).toString());
            if (names != null && !names.contains(placement.optString("placement").toLowerCase())) {
                continue;
            }
            JSONArray kept = new JSONArray();
            JSONArray campaigns = placement.optJSONArray("campaigns");
            for (int j = 0; campaigns != null && j < campaigns.length(); j++) {
                if (!excepted.contains(campaigns.getJSONObject(j).optString("id"))) {
                    kept.put(campaigns.getJSONObject(j));
                }
            }
            found.put(placement.put("campaigns", kept));
        }
        return found;
    }

    private JSONObject buckets() {
        JSONObject buckets = seed.optJSONObject("buckets");
        return buckets == null ? new JSONObject() : buckets;
    }

    private JSONObject bucket(String name) {
        JSONObject bucket = buckets().optJSONObject(name);
        if (bucket == null) {
            throw new Backend.Fail(Backend.KEY_NOT_FOUND, "no bucket " + name);
        }
        return bucket;
    }

    private Object object(String bucket, String name) throws JSONException {
        JSONObject objects = bucket(bucket).optJSONObject("objects");
        Object value = objects == null ? null : objects.opt(name);
        if (value == null) {
            throw new Backend.Fail(Backend.KEY_NOT_FOUND, "no object " + name + " in " + bucket);
        }
        // "${server}" in the data stands for this server's URL.
        return value instanceof JSONObject ? new JSONObject(value.toString().replace("${server}", server)) : value;
    }

    private static String decode(String raw) {
        return Backend.query("k=" + raw).get("k");
    }
}
