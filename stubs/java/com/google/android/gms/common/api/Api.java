package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names an API that a client is built with.
 */
public final class Api<O> {

    final String mName;

    public Api(String name) {
        mName = name;
    }
}
