package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiAvailability (f): a() is getInstance, a(Context)
 * isGooglePlayServicesAvailable, which answers the device's state (available unless set otherwise).
 */
public class f {

    /** The device's Play services state: ConnectionResult.SUCCESS, or an error code when missing. */
    public static int deviceState = ConnectionResult.SUCCESS;

    private static final f INSTANCE = new f();

    public static f a() {
        return INSTANCE;
    }

    public int a(Context context) {
        return deviceState;
    }
}
