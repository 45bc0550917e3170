/*
 * Shows a fixed notice about refund restrictions with a single confirm button that closes it.
 * setupUi inflates the layout, fills the title, body and button label from string resources and
 * wires the button to dismiss; no result is kept for the caller to read afterwards.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.utils.ResourceUtils;

/** 환불 제한에 대해서 표시해주는 Dialog */
public class RefundRestrictionDialog extends BaseNcDialog{

    /**
     * Private, so instances come only from build.
     */
    private RefundRestrictionDialog(Context context) {
        super(context);
    }

    public static RefundRestrictionDialog build(Context context) {
        return new RefundRestrictionDialog(context);
    }

    private void init() {
    }

    @Override
    protected void setupUi() {
        init();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View rootView = inflater.inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_refund_restriction"), null);

        TextView title = (TextView)rootView.findViewById(ResourceUtils.getIdResId(mContext, "txt_refund_restriction_title"));
        TextView restriction = (TextView)rootView.findViewById(ResourceUtils.getIdResId(mContext, "txt_refund_restriction"));
        Button button = (Button)rootView.findViewById(ResourceUtils.getIdResId(mContext, "btn_refund_restriction"));

        title.setText(ResourceUtils.getString(mContext, "ncmop_refund_restriction_title"));
        restriction.setText(ResourceUtils.getString(mContext, "ncmop_refund_restriction"));
        button.setText(ResourceUtils.getString(mContext, "ncmop_common_confirm"));

        // The button only dismisses; nothing about the tap is reported back to the caller.
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(rootView);
    }
}
