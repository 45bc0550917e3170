package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in backend: the SDK's auth, user and friends endpoints (game account moves and transfer
 * codes, account info, profile images, accounts of a game code, PlayNC
 * friends) and the PlayNC login page of login_web_url. Seed data: stubs/data/auth.json
 * ("game_accounts" of other games, "friends" by game account id).
 */
public class AuthRoutes {

    /** A move token from move;start: its id and the account whose game account moves. */
    private static class Transfer {
        final String id;
        final Backend.Account account;

        Transfer(String id, Backend.Account account) {
            this.id = id;
            this.account = account;
        }
    }

    static void register(final Backend b) {
        final JSONObject seed = Backend.data("auth");
        final Map<String, Transfer> transfers = new HashMap<>();
        final Map<String, JSONObject> images = new HashMap<>();

        b.on("GET", "/users/v1\\.0/me/game_accounts/move;check", call -> {
            Backend.Account account = b.session(call).account;
            boolean guestOnly = account.providers.size() == 1 && account.providers.containsKey("guest");
            return new JSONObject().put("is_user_changeable", guestOnly ? 1 : 0);
        });

        b.on("POST", "/users/v1\\.0/me/game_accounts/move;start", call -> {
            Backend.Session session = b.session(call);
            String secret = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            Transfer transfer = new Transfer(b.newId("TI"), session.account);
            transfers.put(secret, transfer);
            return new JSONObject().put("token_id", transfer.id).put("token_secret", secret);
        });

        // The game account of the token's account moves to the caller's user.
        b.on("POST", "/users/v1\\.0/me/game_accounts/move;end", call -> {
            Backend.Session session = b.session(call);
            Transfer transfer = transfers.get(call.params.optString("token_secret"));
            String tokenId = call.params.optString("token_id");
            if (transfer == null || !tokenId.isEmpty() && !tokenId.equals(transfer.id)) {
                throw new Backend.Fail(Backend.NOT_FOUND, "unknown transfer code");
            }
            transfers.values().removeIf(t -> t == transfer);
            Backend.Account source = transfer.account;
            Backend.Account target = session.account;
            Backend.Account moved = new Backend.Account(target.userId, source.gameAccountId, target.loginName, target.userName);
            moved.providers.putAll(target.providers);
            b.accounts.remove(source);
            b.accounts.remove(target);
            b.accounts.add(moved);
            for (Backend.Session s : b.sessions.values().toArray(new Backend.Session[0])) {
                if (s.account == target) {
                    b.sessions.put(s.id, new Backend.Session(s.id, s.secret, moved, s.providerCode));
                } else if (s.account == source) {
                    b.sessions.remove(s.id);
                }
            }
            b.authnTokens.values().removeIf(issued -> issued[0] == source);
            return new JSONObject().put("game_account_id", moved.gameAccountId);
        });

        b.on("GET", "/users/v1\\.0/me/game_accounts/([^/;]+)", call -> {
            b.session(call);
            Transfer transfer = transfers.get(URLDecoder.decode(call.match.group(1), StandardCharsets.UTF_8));
            if (transfer == null) {
                throw new Backend.Fail(Backend.NOT_FOUND, "unknown transfer code");
            }
            return new JSONObject().put("game_account_id", transfer.account.gameAccountId)
                    .put("user_name", transfer.account.userName).put("login_name", transfer.account.loginName);
        });

        b.on("GET", "/users/v1\\.0/me", call -> {
            Backend.Account account = b.session(call).account;
            String filter = call.query.getOrDefault("auth_provider_code", "");
            JSONArray external = new JSONArray();
            for (Map.Entry<String, String> provider : account.providers.entrySet()) {
                if (!"plaync".equals(provider.getKey()) && (filter.isEmpty() || filter.equals(provider.getKey()))) {
                    external.put(new JSONObject().put("auth_provider_code", provider.getKey())
                            .put("external_account_name", provider.getValue())
                            .put("external_account_apps", new JSONArray().put(call.query.getOrDefault("app_id", ""))));
                }
            }
            return new JSONObject().put("user_name", account.userName).put("login_name", account.loginName)
                    .put("is_login_name_validated", account.providers.containsKey("plaync") ? "1" : "0")
                    .put("external_accounts", external);
        });

        b.on("POST", "/profileimage/v1\\.0/my/game_profile_images/([^/;]+)", call -> {
            Backend.Account account = b.session(call).account;
            if (!account.gameAccountId.equals(call.match.group(1))) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "not your game account");
            }
            JSONObject image = new JSONObject(call.params.toString()).put("game_account_id", account.gameAccountId);
            images.put(account.gameAccountId, image);
            return image;
        });

        b.on("GET", "/profileimage/v1\\.0/game_profile_images/([^/;]+)", call -> {
            b.session(call);
            JSONObject image = images.get(call.match.group(1));
            if (image == null) {
                throw new Backend.Fail(Backend.NOT_FOUND, "no profile image");
            }
            StringBuilder url = new StringBuilder(b.url()).append("/images/").append(image.optString("image_key"));
            String separator = "?";
            for (Map.Entry<String, String> option : call.query.entrySet()) {
                url.append(separator).append(option.getKey()).append('=').append(URLEncoder.encode(option.getValue(), StandardCharsets.UTF_8));
                separator = "&";
            }
            return new JSONObject(image.toString()).put("image_url", url.toString());
        });

        b.on("GET", "/users/v1\\.0/me/games/([^/;]+)/accounts", call -> {
            Backend.Account account = b.session(call).account;
            JSONArray all = seed.optJSONArray("game_accounts");
            JSONArray mine = new JSONArray();
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject entry = all.getJSONObject(i);
                if (account.userId.equals(entry.optString("user_id")) && call.match.group(1).equals(entry.optString("game_code"))) {
                    mine.put(entry);
                }
            }
            return new Backend.Raw(200, "application/json;charset=UTF-8", mine.toString());
        });

        b.on("GET", "/friends/v1\\.0/([^/;]+)/friends", call -> {
            Backend.Account account = b.session(call).account;
            if (!account.gameAccountId.equals(call.match.group(1))) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "not your game account");
            }
            JSONObject seedFriends = seed.optJSONObject("friends");
            JSONArray friends = seedFriends == null ? null : seedFriends.optJSONArray(account.gameAccountId);
            int total = friends == null ? 0 : friends.length();
            int size = Integer.parseInt(call.param("page_size"));
            int first = (Integer.parseInt(call.param("page_index")) - 1) * size;
            JSONArray page = new JSONArray();
            for (int i = Math.max(first, 0); i < Math.min(first + size, total); i++) {
                page.put(friends.get(i));
            }
            return new JSONObject().put("total_count", total).put("game_friends", page);
        });

        // The PlayNC login page: a plain form; a good sign-in sends the browser to return_url.
        b.on("GET", "/login/signin", call -> loginPage(call.query.get("return_url"), ""));

        b.on("POST", "/login/signin", call -> {
            Map<String, String> form = Backend.query(new String(call.body, StandardCharsets.UTF_8));
            JSONArray seedAccounts = b.seed.optJSONArray("accounts");
            for (int i = 0; seedAccounts != null && i < seedAccounts.length(); i++) {
                JSONObject a = seedAccounts.getJSONObject(i);
                if (a.optString("login_name").equals(form.get("login_name"))
                        && a.optString("password").equals(form.get("password"))) {
                    Backend.Account account = b.accountOf("plaync", a.optJSONObject("providers").optString("plaync"));
                    String token = b.issueAuthnToken(account, "plaync");
                    return new Backend.Raw(302, "text/plain", "")
                            .header("Location", form.get("return_url") + "?authn_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
                }
            }
            return loginPage(form.get("return_url"), "<p>Wrong login name or password.</p>");
        });
    }

    private static Backend.Raw loginPage(String returnUrl, String message) {
        String value = returnUrl == null ? "" : returnUrl.replace("&", "&amp;").replace("\"", "&quot;");
        return new Backend.Raw(200, "text/html;charset=UTF-8", "<html><body><h1>PlayNC sign in</h1>" + message
                + "<form method=\"post\" action=\"/login/signin\">"
                + "<input type=\"hidden\" name=\"return_url\" value=\"" + value + "\">"
                + "<input name=\"login_name\"><input type=\"password\" name=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>");
    }
}
