/*
 * Measures latency to a URL on a background task. doInBackground takes the first argument as the
 * URL and asks the subclass's getLatency for a value unless the URL is empty. onPostExecute then
 * passes that value to mListener if one is set.
 */
package com.sybenex.android.mop.internal;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

abstract class BasePing extends AsyncTask<String, Void, Float> {
    private final String TAG = this.getClass().getName();

    private final int PING_DEFAULT_TIMEOUT = 25000;
    /**
     * Returned without measuring when the URL is null or empty; subclasses may replace it.
     */
    protected float mDefaultLatency = -1;
    protected OnCompleteListener mListener;

    @Override
    protected Float doInBackground(String... params) {
        // The task must be executed with at least one argument, or this read throws.
        String url = params[0];
        float latency = mDefaultLatency;
        if (!TextUtils.isEmpty(url)) {
            latency = getLatency(url);
            LogUtils.d(TAG, "BasePing url : %s, latency : %s", url, latency);
        }
        return latency;
    }

    @Override
    protected void onPostExecute(Float aFloat) {
        if (mListener != null) {
            mListener.onComplete(aFloat);
        }
    }

    protected int getDefaultTimeout() {
        return PING_DEFAULT_TIMEOUT;
    }

    protected abstract float getLatency(String url);

    interface OnCompleteListener {
        void onComplete(float latency);
    }
}
