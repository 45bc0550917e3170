/*
 * Base fragment for SDK screens. It inflates a layout chosen by the subclass, owns a progress
 * spinner, and ends the host activity when the fragment is recreated from saved state.
 * onSaveInstanceState stores a marker. When onCreate sees that marker, it runs the subclass's
 * restore hook and finishes the activity instead of creating the spinner. onDestroy dismisses and
 * drops the spinner.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.LogUtils;

public abstract class BaseNcFragment extends Fragment {
    private static final String TAG = "BaseNcFragment";

    private static final String KEY_IS_SAVED_INSTANCE_STATE = "is_saved_instance_state";

    protected ProgressSpinnerDialog mProgressSpinner;


    protected View mRootView;

    protected boolean isFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i(TAG, "onCreate!");

        // A restored fragment never gets a spinner, so the show and dismiss progress helpers do
        // nothing for it.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_IS_SAVED_INSTANCE_STATE)) {
            preventRestoreActivity();
            return;
        }

        mProgressSpinner = new ProgressSpinnerDialog(getActivity());
    }

    private void preventRestoreActivity() {

        onFinishActivityWhenRestoreState();

        finish();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout id of zero or less skips inflation and returns mRootView, which is null unless
        // a subclass set it. The onCreateView hook runs only after a real inflation.
        if (getLayoutResId() > 0) {
            // Inflated with a null parent, so no layout parameters from the container are applied
            // to the root view.
            mRootView = inflater.inflate(getLayoutResId(), null);

            onCreateView();

            return mRootView;
        } else {
            return mRootView;
        }
    }

    protected void onCreateView() {

    }

    protected abstract int getLayoutResId();

    protected boolean onBackPressed() {
        return false;
    }

    protected void onFinishActivityWhenRestoreState() {

    }

    @Override
    public void onStart() {
        super.onStart();

        LogUtils.i(TAG, "onStart : " + this.getClass());

    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.i(TAG, "onResume");

    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtils.i(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        LogUtils.i(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtils.i(TAG, "onDestroy");

        if (mProgressSpinner != null) {
            mProgressSpinner.dismiss();
        }
        mProgressSpinner = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every saved state carries this flag, which is what makes onCreate treat the next
        // creation as a restore.
        outState.putBoolean(KEY_IS_SAVED_INSTANCE_STATE, true);
    }

    protected void showProgress() {
        showProgress(true);
    }

    protected void showProgress(boolean isDimBehind) {
        showProgress(isDimBehind, true);
    }

    protected void showProgress(boolean isDimBehind, boolean cancelable) {
        if (mProgressSpinner != null) {
            mProgressSpinner.setDimBehind(isDimBehind);
            mProgressSpinner.setCancelable(cancelable);
            mProgressSpinner.show();
        }
    }

    protected void dismissProgress() {
        if (mProgressSpinner != null) {
            Activity activity = getActivity();
            // With no activity, or one already finishing, the spinner is left as it is.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            mProgressSpinner.dismiss();
        }
    }

    protected void finish() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Set only when an activity exists to finish, so subclasses can tell whether finishing
        // really started.
        isFinished = true;

        activity.finish();
    }
}
