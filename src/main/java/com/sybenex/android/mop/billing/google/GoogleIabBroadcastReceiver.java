package com.sybenex.android.mop.billing.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sybenex.android.mop.utils.LogUtils;

public class GoogleIabBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = GoogleIabBroadcastReceiver.class.getSimpleName();

    /**
     * The no-argument constructor leaves mListener null, so a receiver built this way only logs
     * what it receives.
     */
    public GoogleIabBroadcastReceiver(){}
    /**
     * Broadcast 수신 이벤트를 전달할 Listener(Interface).
     */
    public interface IabBroadcastListener {
        /**
         * 수신된 broadcast intent로 receive를 전달한다.
         *
         * @param context
         * @param intent
         */
        void receivedBroadcast(Context context, Intent intent);
    }

    /**
     * 생성자에서 broadcast를 전달받을 listener를 설정한다.
     *
     * @param listener IabBroadcastListener
     */
    public GoogleIabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    /**
     * broadcast를 전달하기 위한 listener.
     */
    private IabBroadcastListener mListener;

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.n(TAG, "GoogleIabBroadcastReceiver onReceive : "+intent.toString());
        // The listener runs synchronously inside onReceive, with the same context and intent.
        if (mListener != null) {
            mListener.receivedBroadcast(context, intent);
        }
    }
}
