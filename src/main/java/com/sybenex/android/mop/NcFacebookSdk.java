/*
 * Sets up Facebook support: the no-argument initialize delegates with the single read permission
 * "email", and the array form logs the SDK version and permissions, rejects a null array, touches
 * each Facebook manager, then passes the permissions to FacebookBridge.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Arrays;

public class NcFacebookSdk {
    private static final String TAG = NcFacebookSdk.class.getSimpleName();

    /**
     * Initialize Facebook sdk.
     */
    public static void initialize() {
        NcFacebookSdk.initialize(new String[]{"email"});
    }

    /**
     * Initialize Facebook sdk for custom permissions.
     *
     * @param readPermissions   Custom read permissions.
     */
    public static void initialize(String[] readPermissions) {
        LogUtils.force(TAG, "initialize[sdkVersion=%s, readPermissions=%s]", FacebookBridge.get().getSdkVersion(), Arrays.toString(readPermissions));

        // The log line runs first, so a null array is still logged as "null" by Arrays.toString
        // before this check rejects it.
        NcMobileSdk.notNull(readPermissions, "readPermissions");

        // Each get() is called only for its side effect; the returned instances are discarded.
        FacebookAuthManager.get();
        FacebookFriendManager.get();
        FacebookUserManager.get();
        FacebookAppEventLoggerManager.get();

        FacebookBridge.get().setReadPermissions(readPermissions);
    }
}
