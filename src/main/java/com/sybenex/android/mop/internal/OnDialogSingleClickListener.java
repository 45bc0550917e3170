/*
 * Drops dialog button clicks that arrive within one second of the last accepted click and passes
 * the rest to onSingleClick.
 */
package com.sybenex.android.mop.internal;

import android.content.DialogInterface;
import android.os.SystemClock;

/**
 * Summary - MIN_CLICK_INTERVAL 안의 연속 클릭을 무시하는 다이얼로그 버튼 리스너
 */
public abstract class OnDialogSingleClickListener implements DialogInterface.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1 * 1000;

    /**
     * Starting one interval in the past lets the first click through. For example, a first click
     * at uptime 500 gives 500 - (-1000) = 1500, which is above 1000.
     */
    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onSingleClick(DialogInterface dialog, int which);

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        long currentClickTime = SystemClock.uptimeMillis();
        // The check is inclusive, so a click exactly 1000 ms after the last accepted one is
        // dropped. Dropped clicks do not reset the timer.
        if (currentClickTime - mLastClickTime <= MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = currentClickTime;
        onSingleClick(dialog, which);
    }
}
