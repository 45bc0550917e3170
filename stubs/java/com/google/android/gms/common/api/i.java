package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ResultCallback (i).
 */
public interface i<R extends h> {
    void onResult(R result);
}
