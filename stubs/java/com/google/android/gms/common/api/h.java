package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Result (h): b() is getStatus.
 */
public interface h {
    Status b();
}
