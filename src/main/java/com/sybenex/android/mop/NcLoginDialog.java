/*
 * Presents a full-screen login picker that shows one button per allowed provider and turns a tap
 * into a login through the matching path. A click maps to a provider string. onLoginEvent checks
 * the shared ShowLoginStatus flag so only one login runs at a time, sets it, and hands off to
 * doLoginProcess. Guest and PlayNc logins go through AuthManager behind a non-cancelable spinner
 * and clear the flag when their result arrives, while Facebook and Google are handed to internal
 * module callbacks. The app's Login callback gets the result only on success; failures show a fail
 * view instead.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.LoginView;
import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.DialogUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.List;

public class NcLoginDialog extends BaseNcDialog implements View.OnClickListener, LoginView.LoginEventListener {
    private static final String TAG = NcLoginDialog.class.getSimpleName();

    private Button                  mGoogleLoginBtn;
    private Button                  mFacebookLoginBtn;
    private Button                  mPlayncLoginBtn;
    private Button                  mGuestLoginBtn;
    private ImageButton             mCloseBtn;

    private boolean                 mCancelable = false;
    /**
     * Set by the close button or the back key and reset on each show; read through isCancelled.
     */
    private boolean                 mIsCancelled;

    /**
     * Login paths chosen in onLoginEvent, each reached from exactly one provider string.
     */
    private enum Type {
        Guest,          /** 게스트 로그인 */
        Facebook,       /** 페이스북 로그인 */
        Google,         /** 구글 로그인 */
        PlayNc          /** 플레이엔씨 로그인 */
    }

    /**
     * The buttons are used right after the superclass constructor returns, so they must already be
     * assigned by then; setupUi is where they are set. A null providers list throws
     * NullPointerException at size().
     */
    public NcLoginDialog(Context context, List<String> providers, boolean cancelable) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        mCancelable = cancelable;
        // When the dialog is not cancelable, the close button is hidden and gets no listener, so
        // onClick never sees it.
        if (mCancelable) {
            mCloseBtn.setOnClickListener(this);
            mCloseBtn.setVisibility(View.VISIBLE);
        } else {
            mCloseBtn.setVisibility(View.GONE);
        }

        // Only google, facebook, plaync and guest match, compared case-sensitively. Other entries
        // are skipped, and a repeated entry just sets the same button again. For example,
        // ["guest", "google"] wires up only the guest and Google buttons, and unlisted buttons get
        // no click listener.
        String provider = null;
        for (int i = 0; i < providers.size(); i++) {
            provider = providers.get(i);
            if(TextUtils.equals(provider, "google")) {
                mGoogleLoginBtn.setVisibility(View.VISIBLE);
                mGoogleLoginBtn.setOnClickListener(this);
            } else if (TextUtils.equals(provider, "facebook")) {
                mFacebookLoginBtn.setVisibility(View.VISIBLE);
                mFacebookLoginBtn.setOnClickListener(this);
            } else if (TextUtils.equals(provider, "plaync")) {
                mPlayncLoginBtn.setVisibility(View.VISIBLE);
                mPlayncLoginBtn.setOnClickListener(this);
            } else if (TextUtils.equals(provider, "guest")) {
                mGuestLoginBtn.setVisibility(View.VISIBLE);
                mGuestLoginBtn.setOnClickListener(this);
            }
        }
    }

    /**
     * Package-level factory, equivalent to calling the constructor.
     */
    static NcLoginDialog build(Context context, List<String> providers, boolean cancelable) {
        return new NcLoginDialog(context, providers, cancelable);
    }

    @Override
    protected void setupUi() {
        // Layout and view ids are fetched from ResourceUtils by string name, so these names must
        // match the layout's resources.
        View view = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext,  "ncmop_view_integrated_login_select"), null);
        mGoogleLoginBtn = (Button) view.findViewById(ResourceUtils.getIdResId(mContext,  "google_login"));
        mFacebookLoginBtn = (Button) view.findViewById(ResourceUtils.getIdResId(mContext,  "facebook_login"));
        mPlayncLoginBtn = (Button) view.findViewById(ResourceUtils.getIdResId(mContext,  "plaync_login"));
        mGuestLoginBtn = (Button) view.findViewById(ResourceUtils.getIdResId(mContext,  "guest_login"));
        mCloseBtn = (ImageButton) view.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_btn_close"));

        setContentView(view);
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by view id, so each needs a distinct id. A close click marks the
        // dialog cancelled before dismissing it.
        if(mGuestLoginBtn.getId() == view.getId()) {
            onLoginEvent("guest");
        } else if(mFacebookLoginBtn.getId() == view.getId()) {
            onLoginEvent("facebook");
        } else if (mGoogleLoginBtn.getId() == view.getId()) {
            onLoginEvent("google");
        } else if (mPlayncLoginBtn.getId() == view.getId()) {
            onLoginEvent("plaync");
        } else if (mCloseBtn.getId() == view.getId()) {
            mIsCancelled = true;
            this.dismiss();
        }
    }

    @Override
    public void onLoginEvent(String login) {
        // While any login holds the shared flag, whether started here or elsewhere, further taps
        // return early with only a debug log.
        if (ShowLoginStatus.getInstance().isRunning()) {
            LogUtils.d(TAG, "onLoginEvent : ShowLoginStatus is Running!!!!");
            return;
        }

        // The flag is set with the provider name before the login starts, so a second tap during
        // it is ignored. An unrecognised string neither sets the flag nor starts anything.
        if(TextUtils.equals(login, "google")) {
            ShowLoginStatus.getInstance().setRunning(true, "google");
            doLoginProcess(Type.Google);
        } else if (TextUtils.equals(login, "facebook")) {
            ShowLoginStatus.getInstance().setRunning(true, "facebook");
            doLoginProcess(Type.Facebook);
        } else if (TextUtils.equals(login, "plaync")) {
            ShowLoginStatus.getInstance().setRunning(true, "plaync");
            doLoginProcess(Type.PlayNc);
        } else if (TextUtils.equals(login, "guest")) {
            ShowLoginStatus.getInstance().setRunning(true, "guest");
            doLoginProcess(Type.Guest);
        }
    }

    @Override
    public void show() {
        super.show();
        // The reset comes after super.show, so a dialog shown again after a cancel starts out not
        // cancelled.
        mIsCancelled = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the dialog cancelled after the superclass has handled the back key, whatever that
        // handling did.
        mIsCancelled = true;
    }

    @Override
    public void dismiss() {
        // Dismissing also releases the shared running flag, so a new login can start even if one
        // begun here has not reported back. Exceptions are only logged, never rethrown.
        try {
            super.dismiss();
            if (ShowLoginStatus.getInstance().isRunning())
                ShowLoginStatus.getInstance().setRunning(false);

        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
    }

    /**
     * Every branch casts mContext to Activity, so a non-Activity context throws
     * ClassCastException.
     */
    private void doLoginProcess(Type type) {
        switch(type) {
            case Guest: {
                // The app's Login callback is fetched once, before the asynchronous call, and may
                // be null; it is called only on success.
                final NcCallback finalCallback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                final Activity fActivity = (Activity) mContext;
                final ProgressSpinnerDialog progressSpinner = new ProgressSpinnerDialog(fActivity);
                // Non-cancelable, so the user cannot dismiss the spinner while the guest login is
                // pending.
                progressSpinner.setCancelable(false);
                progressSpinner.show();

                AuthManager.get().loginViaGuest(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        // The spinner is dismissed only while the activity is alive and not
                        // finishing; otherwise it is left alone.
                        if (!(fActivity == null || fActivity.isFinishing())) {
                            if (progressSpinner != null) {
                                progressSpinner.dismiss();
                            }
                        }
                        // The flag is cleared before the app callback runs, so that callback can
                        // start another login right away.
                        if (!result.hasError()) {
                            if (ShowLoginStatus.getInstance().isRunning())
                                ShowLoginStatus.getInstance().setRunning(false);
                            if (finalCallback != null) {
                                finalCallback.onCompleted(result);
                            }
                        } else {
                            // On failure, the error code from the result's error object selects
                            // the fail view, and the app callback is not called.
                            int ret = result.getError().optInt("error");
                            DialogUtils.showLoginFailView(mContext, ret);
                            if (ShowLoginStatus.getInstance().isRunning())
                                ShowLoginStatus.getInstance().setRunning(false);
                        }
                    }
                });

                break;
            }
            case Facebook: {
                NcCallback finalCallback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                // Facebook and Google pass the app callback and the select-view login behavior to
                // their module callbacks. In this class only dismiss clears the running flag for
                // these two paths.
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH)
                        .callback(Constants.MODULE_FACEBOOK_AUTH_LOGIN, (Activity) mContext, finalCallback, Constants.LOGIN_BEHAVIOR_LOGIN_SELECT_VIEW);
                break;
            }
            case Google: {
                NcCallback finalCallback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH)
                        .callback(Constants.MODULE_GOOGLE_AUTH_LOGIN, (Activity) mContext, finalCallback, Constants.LOGIN_BEHAVIOR_LOGIN_SELECT_VIEW);
                break;
            }
            case PlayNc: {

                final NcCallback finalCallback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                final Activity fActivity = (Activity) mContext;
                // The spinner is kept in the static field on ShowLoginStatus rather than in a
                // local, which makes it reachable outside this method. Each PlayNc attempt
                // replaces the previous one.
                ShowLoginStatus.getInstance().progressSpinner = new ProgressSpinnerDialog(fActivity);
                ShowLoginStatus.getInstance().progressSpinner.setCancelable(false);
                ShowLoginStatus.getInstance().progressSpinner.show();
                AuthManager.get().loginViaPlaync((Activity) mContext, 1, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        // Same completion handling as the guest path, except the spinner is read
                        // back from the static field, so whatever spinner is stored there when the
                        // result arrives is the one dismissed.
                        if (!(fActivity == null || fActivity.isFinishing())) {
                            if (ShowLoginStatus.getInstance().progressSpinner != null) {
                                ShowLoginStatus.getInstance().progressSpinner.dismiss();
                            }
                        }
                        if (!result.hasError()) {
                            if (ShowLoginStatus.getInstance().isRunning())
                                ShowLoginStatus.getInstance().setRunning(false);
                            if (finalCallback != null) {
                                finalCallback.onCompleted(result);
                            }
                        } else {
                            int ret = result.getError().optInt("error");
                            DialogUtils.showLoginFailView(mContext, ret);
                            if (ShowLoginStatus.getInstance().isRunning())
                                ShowLoginStatus.getInstance().setRunning(false);
                        }
                    }
                }, 3);
                break;
            }
        }
    }

    /**
     * Process-wide record of whether a login is in progress and which provider started it, shared
     * by every NcLoginDialog.
     */
    public static class ShowLoginStatus {
        private static final String TAG = "NcLoginDialog$ShowLoginStatus";
        private boolean isRunning = false;
        private String runningMethod = null;
        /**
         * Marked volatile so the double-checked locking in getInstance publishes a fully built
         * instance.
         */
        private static volatile ShowLoginStatus mInstance = null;
        public static ProgressSpinnerDialog progressSpinner;

        private ShowLoginStatus() {
            isRunning = false;
            runningMethod = null;
        }

        /**
         * Created lazily on first use. The second null check inside the lock stops two threads
         * from each creating an instance.
         */
        public static ShowLoginStatus getInstance() {
            if (mInstance == null) {
                synchronized (ShowLoginStatus.class){
                    if(mInstance == null)
                        mInstance = new ShowLoginStatus();
                }
            }
            return mInstance;
        }

        public boolean isRunning() {
            LogUtils.d(TAG, "isRunning [isRunning=%b]", isRunning);
            return isRunning;
        }

        /**
         * With true, this records running with no method name. With false, it behaves the same as
         * the two-argument form given false.
         */
        public void setRunning(boolean isRunning) {
            LogUtils.d(TAG, "setRunning [isRunning=%b]", isRunning);
            this.setRunning(isRunning, null);
        }

        public void setRunning(boolean isRunning, String method) {
            LogUtils.d(TAG, "setRunning [isRunning=%b, runningMethod=%s]", isRunning, method);

            // Stopping always clears the method, whatever is passed; for example,
            // setRunning(false, "google") leaves runningMethod null.
            runningMethod = isRunning ? method : null;
            this.isRunning = isRunning;
        }
    }

    /**
     * True after the close button or back key since the last show, and false before the first
     * show.
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

}
