/*
 * Lets through at most one View click per second to onSingleClick. Each listener instance keeps
 * its own timer, so views with separate listeners do not block each other.
 */
package com.sybenex.android.mop.internal;

import android.os.SystemClock;
import android.view.View;

/**
 * Summary - MIN_CLICK_INTERVAL 안의 연속 클릭을 무시하는 클릭 리스너
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1 * 1000;

    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        // A rejected click leaves mLastClickTime unchanged, so steady tapping gets one click
        // through each time more than 1000 ms have passed since the last accepted click.
        if (currentClickTime - mLastClickTime <= MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = currentClickTime;
        onSingleClick(v);
    }
}
