/*
 * Reacts to onTokenRefresh by starting NcMopGcmRegistrationIntentService with an "action" extra of
 * 0, leaving the registration work to that service.
 */
package com.sybenex.android.mop;

import android.content.Intent;

import com.google.android.gms.iid.b;
import com.sybenex.android.mop.utils.LogUtils;

public final class NcMopGcmInstanceIDListenerService extends b {
  private static final String TAG = NcMopGcmInstanceIDListenerService.class.getSimpleName();

  @Override
  public void onTokenRefresh() {
    LogUtils.n(TAG, "onTokenRefresh!!!!!");
    Intent intent = new Intent(this, NcMopGcmRegistrationIntentService.class);
    intent.putExtra("action", 0);
    startService(intent);
  }
}
