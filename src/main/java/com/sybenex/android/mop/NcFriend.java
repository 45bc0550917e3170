package com.sybenex.android.mop;

import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

public class NcFriend {
    private static final String TAG = NcFriend.class.getSimpleName();

    /**
     * Not instantiable; the class exposes static methods only.
     */
    private NcFriend() {
        // do nothing
    }

    /**
     * Gets plaync friends.
     *
     * @param pageIndex The index of page to retrieve.
     * @param pageSize  The count of plaync friend items in a page.
     * @param callback  A callback to retrieve a result.
     */
    public static void getPlayncFriends(int pageIndex, int pageSize, NcCallback callback) {
        Validate validate = new Validate(TAG, "getPlayncFriends");
        // Pages are 1-based. Zero or negative pageIndex and pageSize values are rejected.
        validate.addValidator(new RangeValidator("pageIndex", pageIndex).setMin(1));
        validate.addValidator(new RangeValidator("pageSize", pageSize).setMin(1));

        if (!validate.isValid(callback, Domain.GET_PLAYNC_FRIENDS))
            return;

        FriendManager.get().getPlayncFriends(pageIndex, pageSize, callback);
    }
}
