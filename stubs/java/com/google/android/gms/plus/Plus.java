package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for the Google+ API (Plus): the signed-in account is the device's Google account.
 */
public final class Plus {

    public static final Api<Object> API = new Api<>("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Accounts AccountApi = new Accounts();
    public static final People PeopleApi = new People();

    public static final class Accounts {
        public String getAccountName(GoogleApiClient client) {
            // The client argument is ignored here, unlike the real Plus API, which needs a
            // connected client and reads the account from it.
            return GoogleSignInAccount.deviceAccount;
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            GoogleSignInAccount.signOut();
        }

        public Object revokeAccessAndDisconnect(GoogleApiClient client) {
            GoogleSignInAccount.signOut();
            return new e<>(new Status(Status.SUCCESS));
        }
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            final String account = GoogleSignInAccount.deviceAccount;
            return account == null ? null : new Person() {
                @Override
                public String getId() {
                    return account;
                }
            };
        }
    }
}
