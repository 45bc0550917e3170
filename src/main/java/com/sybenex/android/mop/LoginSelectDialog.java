/*
 * Shows the login method choices and starts the login the user picks. setupUi inflates the layout
 * by resource name, routes all five buttons through one single-click listener, and hides the
 * PlayNc button. Each login route looks up the registered Login callback from CallbackHelper in
 * doLoginProcess and hands it to the auth code, or, for guest login, calls it on success.
 * mIsCancelled records whether the dialog was closed with the close button or back key. It is
 * reset on each show and read through isCancelled.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.OnDialogSingleClickListener;
import com.sybenex.android.mop.internal.OnSingleClickListener;
import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.DialogUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONObject;

public class LoginSelectDialog extends BaseNcDialog {
    private static final String TAG = LoginSelectDialog.class.getSimpleName();
    
    private enum Type {
        Guest, Facebook, Google, PlayNc
    }

    private ImageButton mGuestLoginBtn;
    private ImageButton mFacebookLoginBtn;
    private ImageButton mGoogleLoginBtn;
    private ImageButton mPlayncLoginBtn;
    private ImageButton mCloseBtn;

    /**
     * Holds the guest notice only while it is showing. The dismiss listener clears it, so a later
     * click can build a new one.
     */
    private NcAlertDialog mGuestNoticePopup = null;

    private boolean mIsCancelled;

    public LoginSelectDialog(Context context) {
        super(context);
    }

    public LoginSelectDialog(Context context, int theme) {
        super(context, theme);
    }

    protected LoginSelectDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void setupUi() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // The layout and view ids are resolved by name through ResourceUtils, not through
        // generated R constants.
        View viewLoginSelect = layoutInflater.inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_login_select"), null);
        mGuestLoginBtn = (ImageButton) viewLoginSelect.findViewById(ResourceUtils.getIdResId(mContext, "guest_login"));
        mFacebookLoginBtn = (ImageButton) viewLoginSelect.findViewById(ResourceUtils.getIdResId(mContext, "facebook_login"));
        mGoogleLoginBtn = (ImageButton) viewLoginSelect.findViewById(ResourceUtils.getIdResId(mContext, "google_login"));
        mPlayncLoginBtn = (ImageButton) viewLoginSelect.findViewById(ResourceUtils.getIdResId(mContext, "plaync_login"));
        mCloseBtn = (ImageButton) viewLoginSelect.findViewById(ResourceUtils.getIdResId(mContext, "btn_close"));

        OnSingleClickListener onClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // One listener serves every button and picks the action by comparing the clicked
                // view's id.
                if (mGuestLoginBtn.getId() == v.getId()) {
                    // 게스트 로그인 버튼은 동작하지 않음
                } else if (mFacebookLoginBtn.getId() == v.getId()) {
                    // The Facebook button opens the guest notice and starts Facebook login in the
                    // same click. Guest login runs only if the notice's negative button is
                    // pressed.
                    showGuestNoticePopup( new OnDialogSingleClickListener() {
                        @Override
                        public void onSingleClick(DialogInterface dialog, int which) {
                            LoginSelectDialog.this.doLoginProcess(Type.Guest);
                        }
                    });
                    LoginSelectDialog.this.doLoginProcess(Type.Facebook);
                } else if (mGoogleLoginBtn.getId() == v.getId()) {
                    LoginSelectDialog.this.doLoginProcess(Type.Google);
                } else if (mPlayncLoginBtn.getId() == v.getId()) {
                    LoginSelectDialog.this.doLoginProcess(Type.PlayNc);
                } else if (mCloseBtn.getId() == v.getId()) {
                    // Only the close button and the back key mark the dialog as cancelled. Login
                    // choices leave the flag false.
                    mIsCancelled = true;
                    LoginSelectDialog.this.dismiss();
                }
            }
        };

        mGuestLoginBtn.setOnClickListener(onClickListener);
        mFacebookLoginBtn.setOnClickListener(onClickListener);
        mGoogleLoginBtn.setOnClickListener(onClickListener);
        mPlayncLoginBtn.setOnClickListener(onClickListener);
        mCloseBtn.setOnClickListener(onClickListener);

        // 플레이엔씨 로그인 버튼 감춤
        mPlayncLoginBtn.setVisibility(View.GONE);
        setContentView(viewLoginSelect);
    }

    static LoginSelectDialog build(Context context) {
        LoginSelectDialog loginSelectDialog = new LoginSelectDialog(context);
        return loginSelectDialog;
    }

    @Override
    public void show() {
        super.show();
        // The flag is reset after showing, so a cancel from an earlier showing does not carry
        // over.
        mIsCancelled = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mIsCancelled = true;
    }

    @Override
    public void dismiss() {
        // An exception from the platform dismiss is logged and not thrown to the caller.
        try {
            super.dismiss();
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
    }

    private void showGuestNoticePopup(final DialogInterface.OnClickListener onClickListener) {
        // A notice that is already showing is not stacked with a second one.
        if (null != this.mGuestNoticePopup && this.mGuestNoticePopup.isShowing()) {
            return;
        }

        this.mGuestNoticePopup = new NcAlertDialog(this.mContext);
        this.mGuestNoticePopup.setMessage(
                Html.fromHtml(this.mContext.getString(ResourceUtils.getStringResId(mContext, "ncmop_guest_game_service_info_content"))));
        // The positive button has no listener and only closes the notice.
        this.mGuestNoticePopup.setPositiveButton(this.mContext.getString(ResourceUtils.getStringResId(mContext, "ncmop_guest_game_service_info_confirm")), null);
        this.mGuestNoticePopup.setNegativeButton(this.mContext.getString(ResourceUtils.getStringResId(mContext, "ncmop_guest_game_service_info_cancel")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button forwards to the supplied listener, if there is one.
                if (null != onClickListener) {
                    onClickListener.onClick(dialog, which);
                }
            }
        });

        this.mGuestNoticePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LoginSelectDialog.this.mGuestNoticePopup = null;
            }
        });

        this.mGuestNoticePopup.show();
    }

    private void doLoginProcess(Type type) {
        switch (type) {
            case Guest: {
                NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                // The dialog's context must be an Activity, because it is cast for the spinner and
                // every auth route below.
                final Activity activity = (Activity) mContext;
                final ProgressSpinnerDialog progressSpinner = new ProgressSpinnerDialog(activity);
                progressSpinner.show();
                AuthManager.get().loginViaGuest(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult ncResult) {
                        // dismiss progressSpinner
                        if (null != activity && !activity.isFinishing() && progressSpinner != null) {
                            progressSpinner.dismiss();
                        }

                        // On error, the "error" code is shown in the login failure view and the
                        // registered Login callback is not called. On success, the result goes to
                        // that callback if one exists.
                        if (ncResult.hasError()) {
                            JSONObject error = ncResult.getError();
                            int errorCode = error.optInt("error");
                            DialogUtils.showLoginFailView(mContext, errorCode);
                            return;
                        }

                        if (null != callback) {
                            callback.onCompleted(ncResult);
                        }
                    }
                });
                break;
            }

            case Facebook: {
                NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                // Facebook and Google login are delegated to module callbacks stored in
                // InternalCallbackHelper. Each receives the activity, the Login callback and the
                // select-view login behavior.
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH)
                        .callback(Constants.MODULE_FACEBOOK_AUTH_LOGIN, (Activity) mContext, callback, Constants.LOGIN_BEHAVIOR_LOGIN_SELECT_VIEW);
                break;
            }

            case Google: {
                NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH)
                        .callback(Constants.MODULE_GOOGLE_AUTH_LOGIN, (Activity) mContext, callback, Constants.LOGIN_BEHAVIOR_LOGIN_SELECT_VIEW);
                break;
            }

            case PlayNc: {
                NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                AuthManager.get().loginViaPlaync((Activity) mContext,
                        1,
                        callback,
                        3);
                break;
            }
        }
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }
}
