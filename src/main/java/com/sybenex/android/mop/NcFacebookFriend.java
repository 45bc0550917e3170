package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

public class NcFacebookFriend {
    private static final String TAG = NcFacebookFriend.class.getSimpleName();

    /**
     * Gets facebook friends.
     *
     * @param activity  The activity to invoke Facebook sdk.
     * @param pageIndex The index of page to retrieve.
     * @param pageSize  The count of facebook friend items in a page.
     * @param callback  A callback to retrieve a result.
     */
    public static void getFacebookFriends(Activity activity, int pageIndex, int pageSize, NcCallback callback) {
        Validate validate = new Validate(TAG, "getFacebookFriends");
        validate.addValidator(new NotNullValidator("activity", activity));
        // Pages are 1-based, so the first page is 1. pageSize must be at least 1.
        validate.addValidator(new RangeValidator("pageIndex", pageIndex).setMin(1));
        validate.addValidator(new RangeValidator("pageSize", pageSize).setMin(1));

        if (!validate.isValid(callback, Domain.GET_FACEBOOK_FRIENDS))
            return;

        FacebookFriendManager.get().getFacebookFriends(activity, pageIndex, pageSize, callback);
    }

    /**
     * Opens a dialog to invite others to play this app.
     *
     * @param activity  The activity to display.
     * @param callback  A callback to retrieve a result.
     */
    public static void showFacebookFriendsForInvitation(Activity activity, NcCallback callback) {
        // Delegates with a null exclude_ids, which the overload accepts as "no filter".
        NcFacebookFriend.showFacebookFriendsForInvitation(activity, null, callback);
    }

    /**
     * Opens a dialog to invite others to play this app.
     *
     * @param activity          The activity to display.
     * @param exclude_ids       An optional filter for the invitation; may be null.
     * @param callback          A callback to retrieve a result.
     */
    public static void showFacebookFriendsForInvitation(Activity activity, String exclude_ids, NcCallback callback) {
        Validate validate = new Validate(TAG, "showFacebookFriendsForInvitation");
        validate.addValidator(new NotNullValidator("activity", activity));

        // exclude_ids is not validated. It is only logged, under the label "filter".
        if (!validate.isValid(callback, Domain.SHOW_FACEBOOK_FRIENDS_FOR_INVITATION, "filter=%s", exclude_ids))
            return;

        FacebookFriendManager.get().showFacebookFriendsForInvitation(activity, exclude_ids, callback);
    }
}
