package com.sybenex.android.mop;

import com.sybenex.android.mop.utils.LogUtils;

public class NcFacebookUser {

    private static final String TAG = NcFacebookUser.class.getSimpleName();

    /**
     * Gets current logged-in user id of facebook account.
     *
     * @param callback  A callback to retrieve a result.
     */
    public static void getFacebookUserId(NcCallback callback) {
        // No validation is done. The callback, null included, is passed to the manager.
        LogUtils.d(TAG, "getFacebookUserId");

        FacebookUserManager.get().getFacebookUserId(callback);
    }
}
