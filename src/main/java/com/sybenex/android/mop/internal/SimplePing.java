package com.sybenex.android.mop.internal;

import java.net.InetAddress;

/**
 * Summary - 호스트 도달 시간(ms). 닿지 않으면 mDefaultLatency.
 */
class SimplePing extends BasePing {

    SimplePing(float defaultLatency, OnCompleteListener listener) {
        mDefaultLatency = defaultLatency;
        mListener = listener;
    }

    @Override
    protected float getLatency(String host) {
        try {
            long start = System.nanoTime();
            if (InetAddress.getByName(host).isReachable(getDefaultTimeout())) {
                return (System.nanoTime() - start) / 1000000f;
            }
        } catch (Exception e) {
            // Unknown host or no network: the default latency is reported.
        }
        return mDefaultLatency;
    }
}
