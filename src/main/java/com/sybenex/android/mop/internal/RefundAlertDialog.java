/*
 * Shows a refund notice with yes and no buttons and records which one closed it, so a caller can
 * read getResult once the dialog is gone. setupUi resets the result to USER_NO, inflates the
 * layout, fills its texts from string resources and routes both button clicks to onClick, which
 * stores the choice and then dismisses. Any close that does not pass through the yes button leaves
 * USER_NO in place.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.utils.ResourceUtils;

/** 환불 알림을 보여주고 사용자의 예/아니오 선택 결과를 돌려주는 Dialog */
public class RefundAlertDialog extends BaseNcDialog implements View.OnClickListener {
    public static final int USER_YES = 0;
    public static final int USER_NO = 1;
    private Button mButtonYes;
    private Button mButtonNo;
    private int mResult;

    /**
     * Private, so instances are made only through build.
     */
    private RefundAlertDialog(Context context) {
        super(context);
    }

    public static RefundAlertDialog build(Context context) {
        return new RefundAlertDialog(context);
    }

    private void init() {
        // Default answer, reset on each setupUi call; it survives any dismissal that does not come
        // from the yes button, so such a close reads as a refusal.
        mResult = USER_NO;
    }

    @Override
    protected void setupUi() {
        init();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View rootView = inflater.inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_refund_alert"), null);

        TextView title = (TextView)rootView.findViewById(ResourceUtils.getIdResId(mContext, "txt_refund_alert_0"));
        TextView message = (TextView)rootView.findViewById(ResourceUtils.getIdResId(mContext, "txt_refund_alert_1"));
        mButtonNo = (Button)rootView.findViewById(ResourceUtils.getIdResId(mContext, "btn_refund_alert_no"));
        mButtonYes = (Button)rootView.findViewById(ResourceUtils.getIdResId(mContext, "btn_refund_alert_yes"));

        title.setText(ResourceUtils.getString(mContext, "ncmop_refund_alert_0"));
        message.setText(ResourceUtils.getString(mContext, "ncmop_refund_alert_1"));
        mButtonNo.setText(ResourceUtils.getString(mContext, "ncmop_common_no"));
        mButtonYes.setText(ResourceUtils.getString(mContext, "ncmop_common_yes"));

        mButtonNo.setOnClickListener(this);
        mButtonYes.setOnClickListener(this);

        setContentView(rootView);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the two buttons, and the choice is stored before
        // dismiss so getResult already holds it once the dialog is closed.
        if(mButtonYes == v) {
            mResult = USER_YES;
        } else if(mButtonNo == v) {
            mResult = USER_NO;
        }
        dismiss();
    }

    public int getResult() {
        return mResult;
    }
}
