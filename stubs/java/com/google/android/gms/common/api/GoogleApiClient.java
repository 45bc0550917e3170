package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' GoogleApiClient under its real name, which the Google+ code
 * casts the client (d) to.
 */
public abstract class GoogleApiClient {
}
