package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil (i): a(Context) is
 * isGooglePlayServicesAvailable, the same device state as f.
 */
public class i {

    public static int a(Context context) {
        return f.a().a(context);
    }
}
