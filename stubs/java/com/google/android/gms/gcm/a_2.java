package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' GcmListenerService, under the name the code imports (a_2).
 * A service whose onMessageReceived(from, data) a subclass overrides; with no real GCM, a test or
 * the example calls it directly.
 */
public abstract class a_2 extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
