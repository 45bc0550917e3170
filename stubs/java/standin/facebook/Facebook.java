package standin.facebook;

import com.facebook.a_2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import standin.backend.Backend;

/**
 * The Facebook side behind the Facebook SDK stand-in (com.facebook.*): one test app and one test
 * user with friends, seeded from stubs/data/facebook.json (or -Dbackend.facebook=FILE). It issues
 * access tokens to the test user, tells whose a token is (the stand-in backend asks it for
 * auth_provider_code facebook), revokes tokens, and keeps the app events it is told.
 * The system property facebook.login=cancel makes the next logins end as cancelled by the user.
 */
public final class Facebook {

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static final JSONObject seed = Backend.data("facebook");
    private static final Map<String, String> tokens = new HashMap<>();
    private static final AtomicLong ids = new AtomicLong(1000);

    /** Every app event logged, as "name value {parameters}" or "purchase amount currency {parameters}". */
    public static final List<String> events = new ArrayList<>();

    private Facebook() {
    }

    public static String appId() {
        return seed.optString("app_id");
    }

    /** True when the user cancels the login screen (facebook.login=cancel). */
    public static boolean loginCancelled() {
        return "cancel".equals(System.getProperty("facebook.login"));
    }

    /** Signs the test user in to the test app and returns a new access token. */
    public static synchronized a_2 signIn() {
        String userId = seed.optJSONObject("user").optString("id");
        String token = "EAAB" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return new a_2(token, userId, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
    }

    /** The user id an access token was issued to, or null for a token not issued or revoked. */
    public static synchronized String userOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Revokes the app's permissions: the token is no longer valid. False for an unknown token. */
    public static synchronized boolean revoke(String token) {
        return token != null && tokens.remove(token) != null;
    }

    /** The user's friends, each {id, name, app_user}; appUsers null for all, else only those who use (or not) the app. */
    public static List<JSONObject> friendsOf(String userId, Boolean appUsers) {
        List<JSONObject> friends = new ArrayList<>();
        JSONArray all = seed.optJSONArray("friends");
        if (all == null || !userId.equals(seed.optJSONObject("user").optString("id"))) {
            return friends;
        }
        for (int n = 0; n < all.length(); n++) {
            JSONObject friend = all.optJSONObject(n);
            if (appUsers == null || appUsers == friend.optBoolean("app_user")) {
                friends.add(friend);
            }
        }
        return friends;
    }

    /** The picture URL of a user. */
    public static String pictureOf(String userId) {
        return "https://graph.facebook.com/" + userId + "/picture";
    }

    public static String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    public static void log(String event) {
        synchronized (events) {
            events.add(event);
        }
    }
}
