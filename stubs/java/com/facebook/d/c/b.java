package com.facebook.d.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.f;

import standin.facebook.Facebook;

/**
 * Stand-in for the Facebook SDK's ShareDialog, under the name the code imports (d.c.b).
 * a(CallbackManager, callback) is registerCallback, a(Class) canShow, a(content, mode) show, and
 * nested b_2 is ShareDialog.Mode. The stand-in posts an http(s) link for the current user and
 * answers on the main looper with the post id "userId_n".
 */
public class b {

    public enum b_2 {
        AUTOMATIC, NATIVE, WEB, FEED
    }

    private f<com.facebook.d.a_2.a_3> callback;

    public b(Activity activity) {
    }

    public void a(com.facebook.e callbackManager, f<com.facebook.d.a_2.a_3> callback) {
        this.callback = callback;
    }

    public static boolean a(Class<?> contentType) {
        return contentType == com.facebook.d.b.c.class;
    }

    public void a(final com.facebook.d.b.c content, b_2 mode) {
        final f<com.facebook.d.a_2.a_3> answer = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                com.facebook.a_2 token = com.facebook.a_2.a();
                String userId = token == null ? null : Facebook.userOf(token.b());
                String scheme = content.contentUrl() == null ? null : content.contentUrl().getScheme();
                if (userId == null) {
                    answer.onError(new FacebookException("{HttpStatus: 400, errorCode: 190, subErrorCode: -1, errorType: OAuthException, "
                            + "facebookErrorCode: 190, errorMessage: Error validating access token}"));
                } else if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    answer.onError(new FacebookException("Content Url must be an http:// or https:// url"));
                } else {
                    answer.onSuccess(new com.facebook.d.a_2.a_3(userId + "_" + Facebook.newId()));
                }
            }
        });
    }
}
