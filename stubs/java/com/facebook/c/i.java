package com.facebook.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.f;

import java.util.Collection;

import standin.facebook.Facebook;

/**
 * Stand-in for the Facebook SDK's LoginManager, under the name the code imports (c.i).
 * a() is getInstance, a(CallbackManager, callback) registerCallback, a(a_2) setDefaultAudience,
 * a(e) setLoginBehavior, a(Activity, perms) logInWithReadPermissions and b(Activity, perms)
 * logInWithPublishPermissions. A login signs the stand-in's test user in (or ends cancelled when
 * facebook.login=cancel), makes the token current and answers the registered callback on the
 * main looper.
 */
public class i {

    private static i instance;

    private f<k> callback;

    private i() {
    }

    public static synchronized i a() {
        if (instance == null) {
            instance = new i();
        }
        return instance;
    }

    public void a(com.facebook.e callbackManager, f<k> callback) {
        this.callback = callback;
    }

    public void a(a_2 defaultAudience) {
    }

    public void a(e loginBehavior) {
    }

    public void a(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void b(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    private void logIn(final Collection<String> permissions) {
        final f<k> answer = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Facebook.loginCancelled()) {
                    answer.onCancel();
                    return;
                }
                com.facebook.a_2 token = Facebook.signIn();
                com.facebook.a_2.a(token);
                answer.onSuccess(new k(token));
            }
        });
    }
}
