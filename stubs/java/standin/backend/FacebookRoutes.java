package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.facebook.Facebook;

/**
 * Stand-in backend: Facebook. Turns a Facebook access token into the Facebook user id by asking
 * the Facebook SDK stand-in (standin.facebook.Facebook) for sessions;token, links a Facebook
 * account to the session's account, and lists the user's Facebook friends who have a game
 * account. Seed accounts of such friends come from stubs/data/facebook.json ("accounts").
 */
public class FacebookRoutes {

    static final int CREDENTIAL_DUPLICATED = 7604;
    static final int MALFORMED_ACCESS_TOKEN = 4071;

    static void register(final Backend b) {
        CoreRoutes.PROVIDERS.put("facebook", Facebook::userOf);

        JSONArray seedAccounts = Backend.data("facebook").optJSONArray("accounts");
        for (int n = 0; seedAccounts != null && n < seedAccounts.length(); n++) {
            JSONObject a = seedAccounts.optJSONObject(n);
            Backend.Account account = new Backend.Account(a.optString("user_id"), a.optString("game_account_id"),
                    a.optString("login_name"), a.optString("user_name"));
            account.providers.put("facebook", a.optJSONObject("providers").optString("facebook"));
            b.accounts.add(account);
        }

        b.on("POST", "/users/v1\\.0/me/external_account/link", call -> {
            Backend.Session session = b.session(call);
            String provider = call.params.optString("auth_provider_code");
            Function<String, String> check = CoreRoutes.PROVIDERS.get(provider);
            String name = check == null ? null : check.apply(call.params.optString("authn_token"));
            if (name == null) {
                throw new Backend.Fail(Backend.INVALID_TOKEN, "unknown authn token");
            }
            for (Backend.Account account : b.accounts) {
                if (account != session.account && name.equals(account.providers.get(provider))) {
                    throw new Backend.Fail(CREDENTIAL_DUPLICATED, provider + " account is linked to another account");
                }
            }
            session.account.providers.put(provider, name);
            return new JSONObject();
        });

        b.on("GET", "/friends/v1\\.0/([^/]+)/facebook/friends", call -> {
            Backend.Session session = b.session(call);
            if (!session.account.gameAccountId.equals(call.match.group(1))) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "not the session's game account");
            }
            String userId = Facebook.userOf(call.query.get("access_token"));
            if (userId == null) {
                throw new Backend.Fail(MALFORMED_ACCESS_TOKEN, "invalid facebook access token");
            }
            List<JSONObject> friends = new ArrayList<>();
            for (JSONObject friend : Facebook.friendsOf(userId, null)) {
                Backend.Account account = accountOf(b, friend.optString("id"));
                if (account != null) {
                    friends.add(new JSONObject()
                            .put("game_account_id", account.gameAccountId)
                            .put("external_friend_image_uri", Facebook.pictureOf(friend.optString("id")))
                            .put("external_friend_user_alias", friend.optString("name")));
                }
            }
            int pageIndex = Math.max(1, Integer.parseInt(call.query.getOrDefault("page_index", "1")));
            int pageSize = Math.max(1, Integer.parseInt(call.query.getOrDefault("page_size", "20")));
            JSONArray page = new JSONArray();
            for (int n = (pageIndex - 1) * pageSize; n < Math.min(friends.size(), pageIndex * pageSize); n++) {
                page.put(friends.get(n));
            }
            return new JSONObject().put("total_count", friends.size()).put("game_friends", page);
        });
    }

    /** The account linked to this Facebook user id, or null. */
    private static Backend.Account accountOf(Backend b, String facebookUserId) {
        for (Backend.Account account : b.accounts) {
            if (facebookUserId.equals(account.providers.get("facebook"))) {
                return account;
            }
        }
        return null;
    }
}
