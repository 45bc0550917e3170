package com.facebook;

import android.os.Handler;
import android.os.Looper;

import standin.facebook.Facebook;

/**
 * Stand-in for the Facebook SDK's GraphRequest, under the name the code imports (j).
 * a(token, path, callback) is newDeleteObjectRequest and j() executeAsync. The stand-in answers
 * a DELETE of /me/permissions by revoking the token; the answer is posted to the main looper.
 */
public class j {

    /** Stand-in for GraphRequest.Callback. */
    public interface b {
        void onCompleted(m response);
    }

    private final a_2 accessToken;
    private final String graphPath;
    private final b callback;

    private j(a_2 accessToken, String graphPath, b callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static j a(a_2 accessToken, String graphPath, b callback) {
        return new j(accessToken, graphPath, callback);
    }

    public j j() {
        final m response;
        if (accessToken == null || Facebook.userOf(accessToken.b()) == null) {
            response = new m("(#190) Invalid OAuth access token.");
        } else if (!"/me/permissions".equals(graphPath)) {
            response = new m("(#803) Unknown path " + graphPath);
        } else {
            Facebook.revoke(accessToken.b());
            response = new m(null);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
        return this;
    }
}
