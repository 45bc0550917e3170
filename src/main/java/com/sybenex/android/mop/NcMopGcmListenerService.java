/*
 * Handles an incoming push message. It first hands the SDK the application context, then drops
 * messages whose sender differs from ResourceUtils.getGcmSenderId, and passes the rest to
 * NcPush.showNotification.
 */
package com.sybenex.android.mop;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.a_2;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

public class NcMopGcmListenerService extends a_2 {

    private static final String TAG = NcMopGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        LogUtils.d(TAG, "onMessageReceived - from : " + from + " / " +bundle);

        NcMobileSdk.setApplicationContext(getApplicationContext());

        if (!validateNotification(from)) {
            return;
        }

        NcPush.showNotification(getApplicationContext(), 1, bundle);
    }

    /**
     * TextUtils.equals is null-safe, so a null sender matches only when the configured sender id
     * is also null.
     */
    private boolean validateNotification(String senderId) {
        if (!TextUtils.equals(senderId, ResourceUtils.getGcmSenderId(this))) {
            return false;
        }

        return true;
    }
}
