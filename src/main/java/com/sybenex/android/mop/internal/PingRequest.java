/*
 * Runs up to two latency probes for one URL, a simple ping to its host and an HTTP ping to the
 * full URL, and reports both results to one listener. A probe that is disabled or has an empty
 * target is marked complete at once with the default latency. Each finished probe sets its flag
 * and calls complete(), which notifies the listener only once both flags are set.
 */
package com.sybenex.android.mop.internal;

import android.text.TextUtils;

import com.sybenex.android.mop.Utils;

public class PingRequest {
    /**
     * Latency reported for a skipped probe, and passed to each ping object when one is started.
     */
    private final float PING_DEFAULT_LATENCY = -1;

    private String mUrl;
    private String mHost;
    private OnCompleteListener mListener;

    private boolean mPing;
    private boolean mHttpPing;

    private boolean mSimplePingComplete;
    private boolean mHttpPingComplete;

    private float mSimplePingLatency;
    private float mHttpPingLatency;

    public PingRequest(String url, boolean ping, boolean httpPing, OnCompleteListener listener) {
        mUrl = url;
        mHost = Utils.getHost(mUrl);
        mListener = listener;
        mPing = ping;
        mHttpPing = httpPing;

        mSimplePingComplete = false;
        mHttpPingComplete = false;
    }

    public void start() {
        if (!TextUtils.isEmpty(mHost) && mPing) {
            new SimplePing(PING_DEFAULT_LATENCY, new BasePing.OnCompleteListener() {
                @Override
                public void onComplete(float latency) {
                    mSimplePingComplete = true;
                    mSimplePingLatency = latency;
                    complete();
                }
            }).execute(mHost);
        } else {
            mSimplePingComplete = true;
            mSimplePingLatency = PING_DEFAULT_LATENCY;
            complete();
        }

        if (!TextUtils.isEmpty(mUrl) && mHttpPing) {
            new HttpPing(PING_DEFAULT_LATENCY, new BasePing.OnCompleteListener() {
                @Override
                public void onComplete(float latency) {
                    mHttpPingComplete = true;
                    mHttpPingLatency = latency;
                    complete();
                }
            }).execute(mUrl);
        } else {
            mHttpPingComplete = true;
            mHttpPingLatency = PING_DEFAULT_LATENCY;
            complete();
        }
    }

    /**
     * Synchronized on this request so completions from the two probes are checked one at a time; a
     * null listener is simply not called.
     */
    private synchronized void complete() {
        if (mSimplePingComplete && mHttpPingComplete) {
            if (mListener != null) {
                mListener.onComplete(mSimplePingLatency, mHttpPingLatency);
            }
        }
    }

    public interface OnCompleteListener {
        void onComplete(float simplePingLatency, float httpPingLatency);
    }
}
