package standin.backend;

import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in backend: accepts for auth_provider_code "google" the authn token that the SDK builds from
 * a Google id token (Base64 of "id_token=...") or a Play Games server auth code (Base64 of "code=..."),
 * when the Google stand-in issued that token.
 */
public class GoogleRoutes {

    static void register(Backend b) {
        CoreRoutes.PROVIDERS.put("google", authnToken -> {
            String pair = new String(Base64.decode(authnToken, Base64.NO_WRAP));
            int eq = pair.indexOf('=');
            return eq < 0 ? null : GoogleSignInAccount.verify(pair.substring(eq + 1));
        });
    }
}
