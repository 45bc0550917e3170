package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.auth.api.signin.SignInActivity;

/**
 * Stand-in for Google Play services' ConnectionResult: a() is hasResolution, a(Activity, int)
 * startResolutionForResult, which opens the stand-in account picker to sign in to Play Games.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public boolean a() {
        return mErrorCode == SIGN_IN_REQUIRED;
    }

    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!a()) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        activity.startActivityForResult(new Intent(activity, SignInActivity.class)
                .putExtra(SignInActivity.EXTRA_GAMES, true), requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mErrorCode + "}";
    }
}
