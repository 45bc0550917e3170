package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' GoogleSignInOptions: f is DEFAULT_SIGN_IN; a_2 its Builder with
 * b() requestEmail, a(String) requestIdToken and d() build.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions f = new GoogleSignInOptions(false, null);

    final boolean mRequestEmail;
    final String mServerClientId;

    GoogleSignInOptions(boolean requestEmail, String serverClientId) {
        mRequestEmail = requestEmail;
        mServerClientId = serverClientId;
    }

    public static final class a_2 {
        private boolean mRequestEmail;
        private String mServerClientId;

        public a_2(GoogleSignInOptions options) {
            mRequestEmail = options.mRequestEmail;
            mServerClientId = options.mServerClientId;
        }

        public a_2 b() {
            mRequestEmail = true;
            return this;
        }

        /**
         * Any id is stored here, null included; only this id and the email flag are kept, not the
         * scopes or other options the real builder carries.
         */
        public a_2 a(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions d() {
            return new GoogleSignInOptions(mRequestEmail, mServerClientId);
        }
    }
}
