/*
 * Shows a translucent, untitled review dialog that collects a rating, a feedback category and free
 * text. setupUi loads parallel code and name arrays from resources, inflates the layout and routes
 * the category label, done and close clicks to onClick. The category label opens a picker of
 * names, done forwards to the submit listener, and close goes through cancel. Callers read the
 * result through getFeedbackScore, getFeedbackType and getFeedbackContent, where the type is
 * mapped back from the displayed name to its code.
 */
package com.sybenex.android.mop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sybenex.android.mop.internal.RatingView;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

public class NcGoodReviewsDialog extends BaseNcDialog implements View.OnClickListener {
    private static final String TAG = NcGoodReviewsDialog.class.getSimpleName();

    private RatingView mRatingView;
    private TextView mReviewStatusText;
    private TextView mFeedbackTypeText;
    private EditText mfeedBackContentText;
    private ImageButton mDoneBtn;
    private ImageButton mCloseBtn;

    private DialogInterface.OnCancelListener mOnCancelListener;
    private View.OnClickListener mOnSubmitListener;

    private int[] mFeedbackTypeCodes;
    private String[] mFeedbackTypeNames;

    public NcGoodReviewsDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    protected void setupUi() {
        // Codes and names are parallel arrays: name i maps to code i, so both resource arrays must
        // keep the same order and length for feedTypeNameToFeedTypeCode to work.
        mFeedbackTypeCodes = mContext.getResources().getIntArray(ResourceUtils.getArrayResId(mContext, "ncmop_good_reviews_feedback_type_code"));
        mFeedbackTypeNames = mContext.getResources().getStringArray(ResourceUtils.getArrayResId(mContext, "ncmop_good_reviews_feedback_type_name"));

        View view = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_good_reviews"), null);

        mRatingView = (RatingView) view.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_rating_view"));
        mReviewStatusText = (TextView) view.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_review_status"));
        mFeedbackTypeText = (TextView) view.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_feedback_type"));
        mfeedBackContentText = (EditText) view.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_feedback_content"));

        mFeedbackTypeText.setOnClickListener(this);
        // The first name is shown by default, so getFeedbackType returns the first code until the
        // user picks another; an empty names array would throw here.
        mFeedbackTypeText.setText(mFeedbackTypeNames[0]);

        mDoneBtn = (ImageButton) view.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_done"));
        mDoneBtn.setOnClickListener(this);

        mCloseBtn = (ImageButton) view.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_close"));
        mCloseBtn.setOnClickListener(this);

        setContentView(view);
    }

    /**
     * Any exception from super.dismiss is logged and swallowed, so callers never see it.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
    }

    @Override
    public void cancel() {
        // With a listener set, the dialog does not cancel itself; the listener decides what
        // happens, including whether to close it.
        if (mOnCancelListener == null) {
            try {
                super.cancel();
            } catch (Exception e) {
                LogUtils.w(TAG, "Exception : ", e);
            }
        } else {
            mOnCancelListener.onCancel(this);
        }
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        // The listener is kept here rather than passed to super, so cancel() can intercept the
        // call instead of cancelling.
        mOnCancelListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == mFeedbackTypeText.getId()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // The picker title reuses the current review status text.
            builder.setTitle(mReviewStatusText.getText());
            builder.setItems(mFeedbackTypeNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mFeedbackTypeText.setText(mFeedbackTypeNames[which]);
                }
            });
            builder.show();

        } else if (view.getId() == mDoneBtn.getId()) {
            // Done never dismisses the dialog; the submit listener is expected to read the values
            // and close it.
            if (mOnSubmitListener != null)
                mOnSubmitListener.onClick(view);

        } else if (view.getId() == mCloseBtn.getId()) {
            cancel();
        }
    }

    public void setOnSubmitListener(View.OnClickListener onSubmitListener) {
        mOnSubmitListener = onSubmitListener;
    }

    public String getFeedbackContent() {
        return mfeedBackContentText.getText().toString();
    }

    public int getFeedbackScore() {
        return mRatingView.getRatingPoint();
    }

    public int getFeedbackType() {
        return feedTypeNameToFeedTypeCode(mFeedbackTypeText.getText().toString());
    }

    private int feedTypeNameToFeedTypeCode(String name) {
        int code = 0;
        // Linear search by text: with names ["A","B"] and codes [10,20], the text "B" matches at
        // i=1 and returns 20; with duplicate names the first wins, and no match returns 0.
        for (int i = 0; i < mFeedbackTypeNames.length; i++) {
            if (TextUtils.equals(name, mFeedbackTypeNames[i])) {
                code = mFeedbackTypeCodes[i];
                break;
            }
        }
        return code;
    }
}
