package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.api.e;

/**
 * Stand-in for Google Play services' Auth (a_2): e is GOOGLE_SIGN_IN_API and h the GoogleSignInApi,
 * whose a(client) is getSignInIntent (the stand-in account picker), b(client) signOut and
 * a(Intent) getSignInResultFromIntent.
 */
public final class a_2 {

    public static final Api<GoogleSignInOptions> e = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final SignInApi h = new SignInApi();

    public static final class SignInApi {

        public Intent a(d client) {
            return new Intent().setClassName(SignInActivity.PLAY_SERVICES, SignInActivity.class.getName());
        }

        /**
         * Signs out without using the client: every issued token is dropped and the result comes
         * back already completed.
         */
        public e<Status> b(d client) {
            GoogleSignInAccount.signOut();
            return new e<>(new Status(Status.SUCCESS));
        }

        public com.google.android.gms.auth.api.signin.d a(Intent data) {
            if (data == null) {
                return new com.google.android.gms.auth.api.signin.d(null, new Status(Status.SIGN_IN_CANCELLED));
            }
            String idToken = data.getStringExtra(SignInActivity.EXTRA_ID_TOKEN);
            Status status = new Status(data.getIntExtra(SignInActivity.EXTRA_STATUS, Status.SIGN_IN_CANCELLED));
            return new com.google.android.gms.auth.api.signin.d(idToken == null ? null : new GoogleSignInAccount(idToken), status);
        }
    }
}
