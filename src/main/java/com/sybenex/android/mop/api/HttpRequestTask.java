/*
 * Abstract unit of work for HttpRequestTaskQueueExecutor: it holds its params, and process starts
 * the work and reports through the listener, where each callback advances the executor.
 */
package com.sybenex.android.mop.api;

public abstract class HttpRequestTask {

    private static final String TAG = "HttpRequestTask";

    private NcJSONObject mParams;

    public HttpRequestTask(NcJSONObject params) {
        mParams = params;
    }

    public NcJSONObject getParams() {
        return mParams;
    }

    protected abstract void process(BaseHttpRequest.Listener listener);
}
