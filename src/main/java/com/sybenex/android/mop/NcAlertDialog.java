/*
 * Builds an alert dialog whose layout and view ids are looked up by name at runtime, with a title,
 * message, close icon and two action buttons. setupUi inflates the layout, keeps the views in
 * fields and sends all three clicks to onClick. The setters change the views only after setupUi
 * has filled those fields. onClick passes the matching DialogInterface button constant to the
 * stored listener and then dismisses, while the close icon cancels instead.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sybenex.android.mop.utils.ResourceUtils;

public class NcAlertDialog extends BaseNcDialog implements View.OnClickListener {

    private static final String TAG = NcAlertDialog.class.getSimpleName();

    private TextView mTvTitle;
    private TextView mTvMessage;

    private ImageButton mBtnClose;

    private Button mNegativeButton;
    private Button mPositiveButton;

    private DialogInterface.OnClickListener mNegativeButtonClickListener;
    private DialogInterface.OnClickListener mPositiveButtonClickListener;

    public NcAlertDialog(Context context) {
        super(context);
    }
    public NcAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    public NcAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void setupUi() {
        // Ids come from ResourceUtils by name, so the layout must contain views named
        // dialog_title, dialog_message, btn_close, btn_cancel and btn_confirm, cast to these
        // widget types.
        View contentView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_alert_dialog"), null);
        mTvTitle = (TextView) contentView.findViewById(ResourceUtils.getIdResId(mContext, "dialog_title"));
        mTvMessage = (TextView) contentView.findViewById(ResourceUtils.getIdResId(mContext, "dialog_message"));
        mBtnClose = (ImageButton) contentView.findViewById(ResourceUtils.getIdResId(mContext, "btn_close"));
        mNegativeButton = (Button) contentView.findViewById(ResourceUtils.getIdResId(mContext, "btn_cancel"));
        mPositiveButton = (Button) contentView.findViewById(ResourceUtils.getIdResId(mContext, "btn_confirm"));

        // One listener serves all three buttons; onClick tells them apart by object identity.
        mBtnClose.setOnClickListener(this);
        mNegativeButton.setOnClickListener(this);
        mPositiveButton.setOnClickListener(this);

        setContentView(contentView);
        // A floating window wraps its content; the layout is made for the screen's width.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Makes the title view visible as well as setting its text; while mTvTitle is still null,
     * before setupUi, the call does nothing.
     */
    public void setTitle(String title) {
        if(mTvTitle != null) {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText(title);
        }
    }

    public void setMessage(String msg) {
        if(mTvMessage != null) {
            mTvMessage.setText(msg);
        }
    }

    public void setMessage(Spanned msg) {
        if(mTvMessage != null) {
            mTvMessage.setText(msg);
        }
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        mPositiveButton.setText(text);
        mPositiveButtonClickListener = onClickListener;
    }

    /**
     * The listener is stored even when mNegativeButton is null, so a later click still reaches it
     * once the view exists.
     */
    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        if(mNegativeButton != null) {
            mNegativeButton.setVisibility(View.VISIBLE);
            mNegativeButton.setText(text);
        }

        mNegativeButtonClickListener = onClickListener;
    }

    public Button getPositiveButton() {
        return mPositiveButton;
    }

    public Button getNegativeButton() {
        return mNegativeButton;
    }

    static NcAlertDialog build(Context context) {
        return new NcAlertDialog(context);
    }

    /**
     * For the action buttons the listener runs before dismiss(), so it sees the dialog still
     * showing. The close icon calls cancel(), which goes to the dialog's cancel listener and calls
     * neither button listener.
     */
    @Override
    public void onClick(View view) {
        if (view == mNegativeButton) {
            if(mNegativeButtonClickListener != null) {
                mNegativeButtonClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
            dismiss();
        } else if (view == mPositiveButton) {
            if(mPositiveButtonClickListener != null) {
                mPositiveButtonClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
            dismiss();
        } else if (view == mBtnClose) {
            cancel();
        }
    }
}
