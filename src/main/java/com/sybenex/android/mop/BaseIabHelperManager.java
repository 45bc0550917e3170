/*
 * Gives payment helper managers one way to deliver a result to their stored callback, either at
 * once or only after the subclass's asynchronous destroy step reports completion through the
 * listener. Every send path ends in one private dispatcher. It runs the pre-action hook, passes
 * the callback the result (a success result when none is given), and then runs the post-action
 * hook.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

abstract class BaseIabHelperManager {
    private static final String TAG = "BaseIabHelperManager";

    protected NcCallback mCallback;

    /**
     * The event waits on the listener, so the callback runs only after the subclass's destroy
     * calls onDestroy. If destroy never calls it, no event is sent.
     */
    protected void sendEventAndDestroyManager(final NcResult data) {
        destroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                sendEvent(data);
            }
        });
    }

    protected void sendEvent(NcResult result) {
        executeCallbackInternal(result);
    }

    protected void sendEvent(NcJSONObject data, NcJSONObject error) {
        executeCallbackInternal(NcResultBuilder.build(data, error));
    }

    protected void sendErrorEventAndDestroyManager(final NcJSONObject error) {
        destroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                sendErrorEvent(error);
            }
        });
    }

    protected void sendErrorEvent(NcJSONObject error) {
        executeCallbackInternal(NcResultBuilder.buildError(error));
    }

    private void executeCallbackInternal(NcResult result) {
        executeCallbackPreAction();

        if (mCallback != null) {
            mCallback.onCompleted(result == null ? NcResultBuilder.buildSuccess() : result);
        }

        executeCallbackPostAction();
    }

    protected void executeCallbackPreAction() {

    }

    protected void executeCallbackPostAction() {

    }

    abstract void destroy(OnDestroyListener listener);


    interface OnDestroyListener {
        void onDestroy();
    }
}
