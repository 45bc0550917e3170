/*
 * Measures one HTTP round trip in milliseconds, from opening the connection to getting the status
 * and closing the response stream.
 */
package com.sybenex.android.mop.internal;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Summary - URL 에 대한 HTTP GET 의 응답 시간(ms). 실패하면 mDefaultLatency.
 */
class HttpPing extends BasePing {

    HttpPing(float defaultLatency, OnCompleteListener listener) {
        mDefaultLatency = defaultLatency;
        mListener = listener;
    }

    @Override
    protected float getLatency(String url) {
        HttpURLConnection connection = null;
        try {
            long start = System.nanoTime();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(getDefaultTimeout());
            connection.setReadTimeout(getDefaultTimeout());
            connection.setUseCaches(false);
            connection.getResponseCode();
            // Any status counts as a reply. When an error stream is present it is taken, so a 4xx
            // or 5xx response is timed rather than thrown.
            InputStream in = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream();
            in.close();
            // Nanoseconds divided by 1,000,000 give milliseconds; for example, 2,500,000 ns gives
            // 2.5.
            return (System.nanoTime() - start) / 1000000f;
        } catch (Exception e) {
            // Any exception, including a timeout, returns the configured default instead of a
            // measurement.
            return mDefaultLatency;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
