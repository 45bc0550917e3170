package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' InstanceIDListenerService, under the name the code imports
 * (b). A service whose onTokenRefresh() a subclass overrides; with no real GCM, a test calls it
 * directly.
 */
public class b extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
