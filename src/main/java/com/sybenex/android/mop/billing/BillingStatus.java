/*
 * Keeps one process-wide flag saying whether a billing call is in progress and, if so, which
 * method name it started under. getInstance creates the single instance lazily with double-checked
 * locking on a volatile field. Callers pair setRunning(true, name) with setRunning(false) to mark
 * the start and the end.
 */
package com.sybenex.android.mop.billing;

public class BillingStatus
{
    private boolean isRunning = false;

    private String runningMethod = null;

    private BillingStatus()
    {
        isRunning = false;
        runningMethod = null;
    }

    private static volatile BillingStatus mInstance;

    public static BillingStatus getInstance()
    {
        if (mInstance == null)
        {
            synchronized (BillingStatus.class)
            {
                if (mInstance == null)
                {
                    mInstance = new BillingStatus();
                }
            }
        }

        return mInstance;
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    public void setRunning(boolean isRunning)
    {
        setRunning(isRunning, null);
    }

    public String getRunningMethod()
    {
        return runningMethod;
    }

    /**
     * A name passed with false is dropped, so getRunningMethod returns null whenever isRunning is
     * false; the one-argument setRunning(true) also leaves the name null.
     */
    public void setRunning(boolean isRunning, String runningMethod)
    {
        this.runningMethod = isRunning ? runningMethod : null;
        this.isRunning = isRunning;
    }
}
