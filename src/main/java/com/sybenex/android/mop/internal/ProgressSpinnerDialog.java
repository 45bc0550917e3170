/*
 * A dialog with no title and a transparent window background that shows a progress spinner with an
 * optional line of text in a centred LinearLayout. initialize builds the views once from the
 * constructor. The public setters forward to the spinner, text view or layout, and show decides
 * whether the text view is visible.
 */
package com.sybenex.android.mop.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybenex.android.mop.utils.LogUtils;

public class ProgressSpinnerDialog extends Dialog {
    private final String TAG = ProgressSpinnerDialog.class.getSimpleName();

    /**
     * Gap in pixels between spinner and text, applied as top padding when stacked vertically and
     * as left padding when horizontal.
     */
    private final int DEFAULT_PADDING = 10;

    private Context mContext;
    private TextView mTextView;
    private ProgressBar mProgress;
    private LinearLayout mLayout;

    /**
     * Theme attribute ids that the constructor passes to ProgressBar as its default style
     * attribute.
     */
    public static class Style {
        public static final int NORMAL = android.R.attr.progressBarStyle;
        public static final int SMALL = android.R.attr.progressBarStyleSmall;
        public static final int LARGE = android.R.attr.progressBarStyleLarge;
        public static final int INVERSE = android.R.attr.progressBarStyleInverse;
        public static final int SMALL_INVERSE = android.R.attr.progressBarStyleSmallInverse;
        public static final int LARGE_INVERSE = android.R.attr.progressBarStyleLargeInverse;
    }

    public ProgressSpinnerDialog(Context context, int progressStyle) {
        super(context);
        mContext = context;
        initialize(progressStyle);
    }

    public ProgressSpinnerDialog(Context context) {
        this(context, Style.NORMAL);
    }

    private void initialize(int progressStyle) {
        // Must run before addContentView below, since a window feature cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent background leaves only the spinner and text visible over the dimmed
        // screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setDimBehind(true);

        // One WRAP_CONTENT params object serves the spinner, the text view and the layout.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        /*
         * ProgressBar
         */
        mProgress = new ProgressBar(mContext, null, progressStyle);
        mProgress.setLayoutParams(params);

        /*
         * TextView
         */
        mTextView = new TextView(mContext);
        // Starts hidden; show makes it visible only if text has been set.
        mTextView.setVisibility(View.GONE);
        mTextView.setLayoutParams(params);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);

        mLayout = new LinearLayout(mContext);
        mLayout.setGravity(Gravity.CENTER);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.addView(mProgress);
        mLayout.addView(mTextView);

        addContentView(mLayout, params);
    }

    /**
     * Toggles the window's dim flag; an IllegalArgumentException from the window is logged and the
     * dialog carries on.
     */
    public void setDimBehind(boolean dimBehind) {
        try {
            if (dimBehind) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        } catch (IllegalArgumentException e) {
            LogUtils.w(TAG, "IllegalArgumentException : ", e);
        }
    }

    /**
     * Takes LinearLayout orientation constants; any value other than HORIZONTAL gets the vertical
     * top padding but is still handed to setOrientation as given.
     */
    public void setOrientation(int orientation) {
        if (orientation == LinearLayout.HORIZONTAL) {
            mTextView.setPadding(DEFAULT_PADDING, 0, 0, 0);
        } else {
            mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);
        }
        mLayout.setOrientation(orientation);
    }

    @Override
    public void show() {
        // Visibility is settled here, so text set after show does not appear until the next show.
        if (!TextUtils.isEmpty(mTextView.getText()))
            mTextView.setVisibility(View.VISIBLE);
        else
            mTextView.setVisibility(View.GONE);

        // Any exception from the platform show is logged and swallowed, so callers get no sign
        // that the dialog did not appear.
        try {
            super.show();
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
    }

    public void setText(int resId) {
        mTextView.setText(resId);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setTextColor(ColorStateList colors) {
        mTextView.setTextColor(colors);
    }

    public void setTextSize(float size) {
        mTextView.setTextSize(size);
    }

    public void setTextSize(int unit, float size) {
        mTextView.setTextSize(unit, size);
    }

    public void setProgressDrawable(Drawable d) {
        mProgress.setProgressDrawable(d);
    }

    public void setProgressDrawable(int resId) {
        mProgress.setProgressDrawable(mContext.getResources().getDrawable(resId));
    }
}
