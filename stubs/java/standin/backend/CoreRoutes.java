package standin.backend;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in backend: app tokens, guest tokens and the session endpoints (login with an authn token, verify,
 * refresh, logout).
 */
public class CoreRoutes {

    /**
     * auth_provider_code → a check that turns the provider's token into the provider's account
     * name, or null when the provider does not know the token. Registered by the provider areas.
     */
    public static final Map<String, Function<String, String>> PROVIDERS = new ConcurrentHashMap<>();

    static void register(final Backend b) {
        b.on("POST", "/oauth2/v1\\.0/token", call -> {
            if (call.params.optInt("grant_type") != 2 || call.params.optString("app_id").isEmpty()) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "grant_type 2 and app_id are required");
            }
            String token = b.newId("APP-" + call.params.optString("app_id") + "-");
            b.appTokens.add(token);
            return new JSONObject().put("access_token", token).put("token_type", "bearer");
        });

        b.on("POST", "/sessions/v1\\.0/guest_token", call -> {
            if (call.params.optString("app_id").isEmpty()) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "app_id is required");
            }
            return new JSONObject().put("authn_token", b.issueAuthnToken(null, "guest"));
        });

        b.on("POST", "/sessions/v1\\.0/sessions;token", call -> {
            String authnToken = call.params.optString("authn_token", call.token);
            String provider = call.params.optString("auth_provider_code", "");
            Backend.Account account;
            Object[] issued = authnToken == null ? null : b.authnTokens.get(authnToken);
            if (issued != null) {
                String issuedProvider = (String) issued[1];
                // With no provider code the token alone names the account (PlayNC or SSO tokens).
                if (!provider.isEmpty() && !provider.equals(issuedProvider)) {
                    throw new Backend.Fail(Backend.INVALID_TOKEN, "token was not issued for " + provider);
                }
                provider = issuedProvider;
                account = (Backend.Account) issued[0];
                if (account == null) {
                    account = b.newAccount(provider, authnToken);
                    issued[0] = account;
                }
                if (!"guest".equals(provider)) {
                    b.authnTokens.remove(authnToken);
                }
            } else {
                Function<String, String> check = PROVIDERS.get(provider);
                String name = check == null || authnToken == null ? null : check.apply(authnToken);
                if (name == null) {
                    throw new Backend.Fail(Backend.INVALID_TOKEN, "unknown authn token");
                }
                account = b.accountOf(provider, name);
            }
            return Backend.sessionJson(b.newSession(account, provider.isEmpty() ? "plaync" : provider));
        });

        b.on("GET", "/sessions/v1\\.0/([^/;]+)", call -> {
            Backend.Session session = b.sessions.get(call.match.group(1));
            if (session == null) {
                throw new Backend.Fail(Backend.INVALID_SESSION, "invalid session");
            }
            return Backend.sessionJson(session);
        });

        b.on("POST", "/sessions/v1\\.0/([^/;]+)", call -> {
            Backend.Session old = b.sessions.get(call.match.group(1));
            if (old == null || !old.secret.equals(call.params.optString("session_secret"))) {
                throw new Backend.Fail(Backend.INVALID_SESSION, "invalid session");
            }
            b.sessions.remove(old.id);
            return Backend.sessionJson(b.newSession(old.account, old.providerCode));
        });

        b.on("DELETE", "/sessions/v1\\.0/([^/;]+)", call -> {
            if (b.sessions.remove(call.match.group(1)) == null) {
                throw new Backend.Fail(Backend.INVALID_SESSION, "invalid session");
            }
            return new JSONObject();
        });
    }
}
