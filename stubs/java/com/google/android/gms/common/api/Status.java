package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status: d() is isSuccess, e() getStatusCode.
 */
public final class Status implements h {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_CANCELLED = 12501;

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * Only code 0 counts as success, while the real isSuccess also accepts negative codes.
     */
    public boolean d() {
        return mStatusCode == SUCCESS;
    }

    public int e() {
        return mStatusCode;
    }

    @Override
    public Status b() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}
