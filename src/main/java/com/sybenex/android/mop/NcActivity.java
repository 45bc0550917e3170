package com.sybenex.android.mop;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sybenex.android.mop.utils.LogUtils;

/**
 * Summary - SDK 화면을 담는 액티비티. extra_fragment_name 의 프래그먼트를 extra_fragment_data 를
 * 인자로 하여 화면 전체에 띄우고, 뒤로 가기와 액티비티 결과, 권한 결과를 그 프래그먼트에 넘긴다.
 */
public class NcActivity extends FragmentActivity {
    private static final String TAG = "NcActivity";

    static final String EXTRA_FRAGMENT_NAME = "extra_fragment_name";
    static final String EXTRA_FRAGMENT_DATA = "extra_fragment_data";

    /** Request codes from this range up are the ones the fragment library gives out itself. */
    private static final int FRAGMENT_REQUEST_CODE_START = 0x10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            return;
        }

        String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);
        try {
            Fragment fragment = (Fragment) Class.forName(fragmentName).newInstance();
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_FRAGMENT_DATA));
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, fragmentName)
                    .commit();
        } catch (Exception e) {
            LogUtils.e(TAG, "Cannot create fragment : " + fragmentName, e);
            finish();
        }
    }

    private Fragment getNcFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getNcFragment();
        if (fragment instanceof BaseNcFragment && ((BaseNcFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests that the fragment made itself are delivered by super; those made on this
        // activity (billing, games screens) are handed on here.
        Fragment fragment = getNcFragment();
        if (fragment != null && requestCode < FRAGMENT_REQUEST_CODE_START) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getNcFragment();
        if (fragment != null && requestCode < FRAGMENT_REQUEST_CODE_START) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
