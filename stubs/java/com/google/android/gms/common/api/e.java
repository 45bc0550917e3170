package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' PendingResult (e), holding a result that is already known:
 * a(callback) is setResultCallback, a() await.
 */
public class e<R extends h> {

    private final R mResult;

    public e(R result) {
        mResult = result;
    }

    public void a(i<? super R> callback) {
        callback.onResult(mResult);
    }

    public R a() {
        return mResult;
    }
}
