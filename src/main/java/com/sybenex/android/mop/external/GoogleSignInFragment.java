/*
 * Reads the action, web client id and permission list from the fragment arguments, builds a client
 * with sign-in options and calls its e() in onCreate; both onConnected and onConnectionFailed then
 * route to doRequest, which dispatches on mAction. Login and ID-token actions launch a sign-in
 * intent whose result comes back through onActivityResult to handleSignInResult and then response,
 * while logout reports through the GOOGLE_LOGOUT callback and finishes. If the fragment is
 * destroyed while isFinished is false, onDestroy reports a user cancel under the callback id for
 * the current action.
 */
package com.sybenex.android.mop.external;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.api.i;
import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.List;

public class GoogleSignInFragment extends BaseNcFragment implements d.b, d.c {
    private static final String TAG = GoogleSignInFragment.class.getSimpleName();

    private d mGoogleApiClient;
    private static final int REQUEST_SIGN_IN = 4001;
    public static final int ACTION_LOGIN = 1;
    public static final int ACTION_LOGOUT = 2;
    public static final int ACTION_CHECK_LOGIN = 3;
    public static final int ACTION_GET_ID_TOKEN = 4;
    /**
     * Read once in onCreate; it picks the request in doRequest and the callback ids in response
     * and onDestroy.
     */
    private int mAction;
    private String mWebClientId;
    private List<String> mPermissions;

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required: a null bundle throws at the next line.
        Bundle bundle = getArguments();
        mAction = bundle.getInt("extra_key_action");
        mWebClientId = bundle.getString("extra_key_web_client_id");
        // May be null when the key is absent, which the check below allows for.
        mPermissions = bundle.getStringArrayList("extra_key_permissions");

        GoogleSignInOptions.a_2 builder = new GoogleSignInOptions.a_2(GoogleSignInOptions.f);

        // The extra builder step runs only when the list holds the exact string "email".
        if (mPermissions != null && mPermissions.contains("email")) {
            builder.b();
        }

        // Both null and empty ids skip this step.
        if (!TextUtils.isEmpty(mWebClientId)) {
            builder.a(mWebClientId);
        }

        GoogleSignInOptions gso = builder.d();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new d.a_2(getActivity())
                .a((d.b) this)
                .a((d.c) this)
                .a(com.google.android.gms.auth.api.a_2.e, gso)
                .b();
        mGoogleApiClient.e();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Called before the isFinished check, so the client gets g() on every destroy, finished or
        // not.
        mGoogleApiClient.g();

        if (isFinished) {
            return;
        }

        switch (mAction) {
            case ACTION_LOGIN :
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN);
                break;

            case ACTION_LOGOUT :
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT);
                break;

            // Check-login reports its cancel under the login callback id.
            case ACTION_CHECK_LOGIN :
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN);
                break;

            case ACTION_GET_ID_TOKEN :
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_GET_TOKEN);
                break;
        }
    }

    private void login() {
        LogUtils.d(TAG, "login()");
        Intent intent = com.google.android.gms.auth.api.a_2.h.a(mGoogleApiClient);
        startActivityForResult(intent, REQUEST_SIGN_IN);
    }

    private void logout() {
        LogUtils.d(TAG, "logout()");
        // A null client or a false j() is reported as a successful logout at once.
        if (mGoogleApiClient == null || !mGoogleApiClient.j()) {
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, true);
            finish();
        } else {
            // Success is reported whatever Status arrives.
            com.google.android.gms.auth.api.a_2.h.b(mGoogleApiClient).a(new i<Status>() {
                @Override
                public void onResult(Status status) {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.
                            GOOGLE_LOGOUT, true);
                    finish();
                }
            });
        }
    }

    private void getToken() {
        LogUtils.d(TAG, "getToken()");
        // Same intent and request code as login; the two actions differ only in the callback ids
        // response picks.
        Intent intent = com.google.android.gms.auth.api.a_2.h.a(mGoogleApiClient);
        startActivityForResult(intent, REQUEST_SIGN_IN);
    }

    private void handleSignInResult(com.google.android.gms.auth.api.signin.d result) {
        LogUtils.d(TAG, "handleSignInResult()");

        // On success the ID token is taken from the result and progress is hidden before the
        // callback runs.
        if (result != null && result.c()) {
            String idToken = result.a().b();

            showProgress(false, false);
            response(true, idToken);
            return;
        }

        if (result != null && result.b() != null) {
            String errorMessage = "GoogleSignInResult=" + result.b().toString();
            LogUtils.d(TAG, errorMessage);

            // Only this status code maps to USER_CANCELED; any other status becomes
            // GOOGLE_SIGN_IN_FAIL.
            if (result.b().e() == 12501) {
                response(false, NcError.Error.USER_CANCELED.getErrorCode(), errorMessage);
            } else {
                response(false, NcError.Error.GOOGLE_SIGN_IN_FAIL.getErrorCode(), errorMessage);
            }

            return;
        }

        // Reached when result is null or has no status; a null result logs as
        // "GoogleSignInResult=null".
        String errorMessage = "GoogleSignInResult=" + result;
        LogUtils.d(TAG, errorMessage);
        response(false, NcError.Error.GOOGLE_SIGN_IN_FAIL.getErrorCode(), errorMessage);
    }

    private void response(Object... objects) {
        // These defaults are kept for logout and check-login, so those actions would report under
        // the login ids.
        InternalCallbackHelper.CallbackId callbackId = InternalCallbackHelper.CallbackId.GOOGLE_LOGIN;
        InternalCallbackHelper.CallbackId callbackFinishId = InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH;

        switch (mAction) {
            case ACTION_LOGIN :
                callbackId = InternalCallbackHelper.CallbackId.GOOGLE_LOGIN;
                callbackFinishId = InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH;
                break;

            case ACTION_GET_ID_TOKEN :
                callbackId = InternalCallbackHelper.CallbackId.GOOGLE_GET_TOKEN;
                callbackFinishId = InternalCallbackHelper.CallbackId.GOOGLE_GET_TOKEN_FINISH;
                break;
        }

        // Registered before the main callback runs, so its receiver can trigger the finish
        // callback, which dismisses progress and finishes the fragment.
        InternalCallbackHelper.get().registerCallback(callbackFinishId, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                dismissProgress();
                finish();
                return null;
            }
        });

        // Arguments are (true, idToken) on success or (false, error code, message) on failure.
        InternalCallbackHelper.get().executeCallback(callbackId, objects);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes get only the superclass handling.
        if (requestCode == REQUEST_SIGN_IN) {
            com.google.android.gms.auth.api.signin.d result = com.google.android.gms.auth.api.a_2.h.a(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtils.d(TAG, "onConnectionFailed : " + connectionResult);

        // A failed connection still runs the requested action, just as onConnected does.
        doRequest();
    }

    @Override
    public void onConnected(Bundle bundle) {
        LogUtils.d(TAG, "onConnected()");

        doRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
        LogUtils.d(TAG, "onConnectionSuspended()");
    }

    private void doRequest() {
        switch (mAction) {
            case ACTION_LOGIN:
                login();
                break;

            case ACTION_LOGOUT :
                logout();
                break;

            case ACTION_CHECK_LOGIN :
                // Nothing is requested; the fragment waits until it is destroyed, and onDestroy
                // then reports a cancel if isFinished is false.
                break;

            case ACTION_GET_ID_TOKEN :
                getToken();
                break;
        }
    }
}
