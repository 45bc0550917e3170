package com.facebook.d.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.f;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.facebook.Facebook;

/**
 * Stand-in for the Facebook SDK's GameRequestDialog, under the name the code imports (d.c.a_2).
 * a(CallbackManager, callback) is registerCallback and a(content) show. Nested a_3 is the Result:
 * a() getRequestId, b() getRequestRecipients. The stand-in sends the request to every friend of the
 * current user that the content's filter lets through, and answers on the main looper; a token
 * that Facebook no longer knows ends in an error with facebookErrorCode 190.
 */
public class a_2 {

    public static class a_3 {
        private final String requestId;
        private final List<String> recipients;

        a_3(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String a() {
            return requestId;
        }

        public List<String> b() {
            return recipients;
        }
    }

    private f<a_3> callback;

    public a_2(Activity activity) {
    }

    public void a(com.facebook.e callbackManager, f<a_3> callback) {
        this.callback = callback;
    }

    public void a(final com.facebook.d.b.a_2 content) {
        final f<a_3> answer = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                com.facebook.a_2 token = com.facebook.a_2.a();
                String userId = token == null ? null : Facebook.userOf(token.b());
                if (userId == null) {
                    answer.onError(new FacebookException("{HttpStatus: 400, errorCode: 190, subErrorCode: -1, errorType: OAuthException, "
                            + "facebookErrorCode: 190, errorMessage: Error validating access token}"));
                    return;
                }
                if (TextUtils.isEmpty(content.message())) {
                    answer.onError(new FacebookException("Must specify a message for the game request"));
                    return;
                }
                Boolean appUsers = content.filters() == null ? null : content.filters() == com.facebook.d.b.a_2.c.APP_USERS;
                List<String> recipients = new ArrayList<>();
                for (JSONObject friend : Facebook.friendsOf(userId, appUsers)) {
                    recipients.add(friend.optString("id"));
                }
                answer.onSuccess(new a_3(Facebook.newId(), recipients));
            }
        });
    }
}
