/*
 * Base for the SDK's dialogs. Every constructor stores the context and runs the same setup: it
 * drops the title bar, makes the window background transparent, and stops outside touches from
 * cancelling. It then creates a progress spinner and calls the subclass's setupUi.
 */
package com.sybenex.android.mop;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.LogUtils;

public abstract class BaseNcDialog extends Dialog {
    private static final String TAG = "BaseNcDialog";

    protected Context mContext;
    protected ProgressSpinnerDialog mProgressSpinner;

    public BaseNcDialog(Context context) {
        super(context);
        mContext = context;
        initialize();
    }

    public BaseNcDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        initialize();
    }

    protected BaseNcDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
        initialize();
    }

    private void initialize() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);

        // Built before setupUi runs, so subclass UI code already finds the spinner set.
        mProgressSpinner = new ProgressSpinnerDialog(mContext);

        setupUi();
    }

    protected abstract void setupUi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void dismiss() {
        // Any exception from dismissing is logged as a warning and not rethrown, so a failed
        // dismiss never reaches the caller.
        try {
            super.dismiss();
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
    }
}
