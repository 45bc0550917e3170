/*
 * Shows the Facebook share-link dialog and reports its outcome to an NcCallback. The call is
 * refused with NOT_LOGGED_IN when the Facebook bridge holds no access token. Otherwise a result
 * handler is registered under FACEBOOK_SHOW_SHARE_LINK before the bridge opens the dialog, and
 * that handler turns the bridge's positional results into either an error or a post_id success.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.d.c.b;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;

class FacebookShareManager extends BaseManager {
    private static final String TAG = "FacebookShareManager";

    private static final String NOT_FOUND_FACEBOOK_SDK = "Can not find facebook sdk";

    /**
     * Lazily created by get(); volatile so the double-checked lock there cannot publish a partly
     * built instance.
     */
    private static volatile FacebookShareManager mInstance;

    private FacebookShareManager() {
    }

    public static FacebookShareManager get() {
        if (mInstance == null) {
            synchronized (FacebookShareManager.class) {
                if (mInstance == null) {
                    mInstance = new FacebookShareManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Only the Facebook bridge token is checked, not the game session; quote and content are
     * passed to the bridge unchanged. A null callback is allowed and only suppresses reporting.
     */
    void showFacebookShareLink(Activity activity, String quote, b.b_2 content, final NcCallback callback) {
        String accessToken = FacebookBridge.get().getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_FACEBOOK_SHARE_LINK, NcError.Error.NOT_LOGGED_IN));
            }
            return;
        }

        // Registered before showShareLink so the dialog's result finds this handler.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK, new InternalCallback() {
            @Override
            public Object callback(Object... results) {
                // release after callback
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK_FINISH);

                // results[0] is the success flag. On failure, results[1] is an integer error code
                // with an optional message at results[2]; on success, results[1] is the post id.
                boolean isSuccess = (Boolean) results[0];
                if (!isSuccess) {
                    if (callback != null) {
                        int errorCode = (Integer) results[1];
                        // With only two results or an empty message, the error is built from the
                        // mapped code alone.
                        String errorMessage = results.length >= 3 ? (String) results[2] : null;
                        if (TextUtils.isEmpty(errorMessage)) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_FACEBOOK_SHARE_LINK, NcError.Error.getError(errorCode)));
                        } else {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_FACEBOOK_SHARE_LINK, NcError.Error.getError(errorCode), errorMessage));
                        }
                    }
                    return null;
                }

                if (callback != null) {
                    String postId = (String) results[1];
                    NcJSONObject object = new NcJSONObject();
                    // Success data is the single key post_id.
                    object.put("post_id", postId);
                    callback.onCompleted(NcResultBuilder.buildSuccess(object));
                }

                return null;
            }
        });
        FacebookBridge.get().showShareLink(activity, quote, content);
    }
}
