/*
 * Runs queued HttpRequestTasks one at a time, starting each one only after the previous one
 * reports back, and hands every collected HttpResponse to a single OnCompleteListener. Tasks are
 * added first, then execute starts the chain. Responses are stored in task order, whether they
 * succeeded or failed.
 */
package com.sybenex.android.mop.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class HttpRequestTaskQueueExecutor {

    private static final String TAG = "HttpRequestTaskQueueExecutor";

    private OnCompleteListener mListener;

    private BlockingQueue<HttpRequestTask> mRequestQueue = new LinkedBlockingQueue<HttpRequestTask>();
    private List<HttpResponse> mResponseList = new ArrayList<HttpResponse>();

    public void add(HttpRequestTask task) {
        mRequestQueue.add(task);
    }

    public void execute(OnCompleteListener listener) {
        mListener = listener;

        // With no tasks, the listener is called at once with a new empty list.
        if (mRequestQueue == null || mRequestQueue.size() == 0) {
            if (mListener != null) {
                mListener.onComplete(new ArrayList<HttpResponse>());
            }
        } else {
            executeInternal();
        }
    }

    private void executeInternal() {
        // This is reached only while the queue is non-empty, so poll returns a task.
        HttpRequestTask task = mRequestQueue.poll();
        task.process(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                executeNextQueueIfNeeded(response);
            }

            @Override
            public void onError(HttpResponse response) {
                executeNextQueueIfNeeded(response);
            }
        });
    }

    /**
     * Each callback stores its response, then runs the next task or, once the queue is drained,
     * passes the accumulated list to the listener.
     */
    private void executeNextQueueIfNeeded(HttpResponse response) {
        mResponseList.add(response);
        if (mRequestQueue.isEmpty()) {
            if (mListener != null) {
                mListener.onComplete(mResponseList);
            }
        } else {
            executeInternal();
        }
    }

    public interface OnCompleteListener {
        void onComplete(List<HttpResponse> responseList);
    }
}
