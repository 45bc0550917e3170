package com.google.android.gms.auth.api.signin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play services' GoogleSignInAccount: b() is getIdToken. It also keeps the
 * device's Google account (one test account; null when the device has none) and the id tokens and
 * server auth codes issued for it, so that the stand-in backend can check a token it is given.
 */
public class GoogleSignInAccount {

    /** The device's Google account, or null when there is none. */
    public static String deviceAccount = "player@gmail.test";

    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    private final String mIdToken;

    public GoogleSignInAccount(String idToken) {
        mIdToken = idToken;
    }

    public String b() {
        return mIdToken;
    }

    /** Issues a Play Games server auth code for the device account. */
    public static String issueServerAuthCode() {
        return issue("code");
    }

    /** Issues an id token or server auth code for the device account. */
    static String issue(String kind) {
        String token = kind + "." + UUID.randomUUID();
        ISSUED.put(token, deviceAccount);
        return token;
    }

    /** The account a token was issued for, or null for a token the stand-in did not issue. */
    public static String verify(String token) {
        return token == null ? null : ISSUED.get(token);
    }

    public static void revoke(String token) {
        ISSUED.remove(token);
    }

    public static void signOut() {
        ISSUED.clear();
    }
}
