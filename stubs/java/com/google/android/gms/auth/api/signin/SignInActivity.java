package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.b_2;

/**
 * Stand-in for Google Play services' account picker: the device's one Google account is chosen at
 * once (an id token for Google Sign-In, or the Play Games sign-in); with no account on the device
 * the picker is cancelled.
 */
public class SignInActivity extends Activity {

    public static final String PLAY_SERVICES = "com.google.android.gms";
    public static final String EXTRA_GAMES = "games";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_STATUS = "status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GoogleSignInAccount.deviceAccount == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, Status.SIGN_IN_CANCELLED));
        } else if (getIntent().getBooleanExtra(EXTRA_GAMES, false)) {
            b_2.signIn();
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_ID_TOKEN, GoogleSignInAccount.issue("id_token"))
                    .putExtra(EXTRA_STATUS, Status.SUCCESS));
        }
        finish();
    }
}
