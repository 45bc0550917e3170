package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (a_2): a(Context, account, scope) is getToken,
 * a(Context, token) invalidateToken and b(Context, token) clearToken; a cleared or invalidated token
 * is unknown to the stand-in from then on.
 */
public final class a_2 {

    public static String a(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || !accountName.equals(GoogleSignInAccount.deviceAccount)) {
            throw new GoogleAuthException("unknown account " + accountName);
        }
        return GoogleSignInAccount.issueServerAuthCode();
    }

    public static void a(Context context, String token) {
        GoogleSignInAccount.revoke(token);
    }

    public static void b(Context context, String token) throws IOException {
        GoogleSignInAccount.revoke(token);
    }
}
