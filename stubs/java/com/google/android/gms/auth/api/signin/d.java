package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' GoogleSignInResult (d): c() is isSuccess, a() getSignInAccount,
 * b() getStatus.
 */
public class d {

    private final GoogleSignInAccount mAccount;
    private final Status mStatus;

    public d(GoogleSignInAccount account, Status status) {
        mAccount = account;
        mStatus = status;
    }

    public boolean c() {
        return mStatus.d() && mAccount != null;
    }

    public GoogleSignInAccount a() {
        return mAccount;
    }

    public Status b() {
        return mStatus;
    }
}
