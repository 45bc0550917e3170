package com.sybenex.android.mop;

import android.app.Activity;

import com.facebook.d.c.b;
import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

public class NcFacebookShare {
    private static final String TAG = NcFacebookShare.class.getSimpleName();
    /**
     * Shows facebook share dialog for link.
     *
     * @param activity      The activity to invoke Facebook sdk.
     * @param contentUrl    Link content url.
     * @param mode          Sets a mode of the sharing process.
     * @param callback      A callback to retrieve a result.
     */
    public static void showFacebookShareLink(Activity activity, String contentUrl, b.b_2 mode, NcCallback callback) {
        // contentUrl must be non-empty, but its format is not checked here.
        Validate validate = new Validate(TAG, "showFacebookShareLink");
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("contentUrl", contentUrl));
        // mode is required; a null value fails validation before the manager is reached.
        validate.addValidator(new NotNullValidator("mode", mode));

        if (!validate.isValid(callback, Domain.SHOW_FACEBOOK_SHARE_LINK))
            return;

        FacebookShareManager.get().showFacebookShareLink(activity, contentUrl, mode, callback);
    }
}
