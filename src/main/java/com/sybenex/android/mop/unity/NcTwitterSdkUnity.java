/*
 * Forwards a Unity initialization call straight to NcTwitterSdk.initialize on the calling thread,
 * with no callback.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcTwitterSdk;

public class NcTwitterSdkUnity {
    private static final String TAG = NcTwitterSdkUnity.class.getSimpleName();

    public static void initialize() {
        NcTwitterSdk.initialize();
    }
}
