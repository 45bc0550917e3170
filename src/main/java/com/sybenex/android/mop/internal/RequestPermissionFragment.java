/*
 * Asks Android for runtime permissions and reports the answer to whoever registered the
 * `REQUEST_PERMISSIONS` callback in `InternalCallbackHelper`. `onStart` reads the permission names
 * from the fragment arguments and passes them to `ActivityCompat.requestPermissions`. If the
 * arguments or the array are missing or empty, it reports an invalid-parameter error straight away
 * and makes no request. When the answer comes back, `buildSuccess` turns the parallel name and
 * grant arrays into a result with `is_granted_all` and a `details` entry per permission. Every
 * report goes through `executeCallback`, which then finishes the fragment. `onDestroy` reports a
 * user-cancel error while `isFinished` is still false.
 */
package com.sybenex.android.mop.internal;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;

public class RequestPermissionFragment extends BaseNcFragment {
  private static final String TAG = RequestPermissionFragment.class.getSimpleName();
  /**
   * Request code that lets `onRequestPermissionsResult` pick out this fragment's own request; any
   * other code is passed on to `super`.
   */
  private static final int REQUEST_PERMISSIONS = 0;
  public static final String EXTRA_KEY_PERMISSIONS = "extra_key_permissions";

  @Override
  public void onStart() {
    super.onStart();

    Bundle bundle = getArguments();
    // With no arguments there is nothing to ask for, so the caller gets `INVALID_PARAMETER` under
    // `INIT_ACTIVITY` and no request is made.
    if (bundle == null) {
      executeCallback(
          NcResultBuilder.buildError(NcError.Domain.INIT_ACTIVITY,
              NcError.Error.INVALID_PARAMETER));
      return;
    }

    String[] permissions = bundle.getStringArray(EXTRA_KEY_PERMISSIONS);
    // A null or zero-length array is rejected the same way, before any system dialog can appear.
    if (permissions == null || permissions.length == 0) {
      executeCallback(
          NcResultBuilder.buildError(NcError.Domain.INIT_ACTIVITY,
              NcError.Error.INVALID_PARAMETER));
      return;
    }

    ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_PERMISSIONS);
  }

  @Override
  protected int getLayoutResId() {
    return -1;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == REQUEST_PERMISSIONS) {
      // `buildSuccess` can still return an error result, for example when the two arrays differ in
      // length; that error goes to the same callback.
      executeCallback(buildSuccess(permissions, grantResults));
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private void executeCallback(NcResult ncResult) {
    // The callback is looked up on each call rather than stored, and a missing callback is
    // skipped; `finish()` runs either way, so every path closes the fragment.
    InternalCallback callback = InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS);
    if (callback != null) {
      callback.callback(ncResult);
    }
    finish();
  }

  /**
   * Reports every permission as granted with no `details` array, without asking the system.
   */
  public static NcResult buildSuccessLowerApi23() {
    NcJSONObject data = new NcJSONObject();
    data.put("is_granted_all", true);

    return NcResultBuilder.buildSuccess(data);
  }

  /**
   * Marks each given name as granted without checking; an empty array yields an empty `details`
   * list with `is_granted_all` true.
   */
  public static NcResult buildSuccessAllGrantedPermission(String[] permissions) {
    JSONArray details = new JSONArray();
    for (String permission : permissions) {
      NcJSONObject detail = new NcJSONObject();
      detail.put("permission", permission);
      detail.put("is_granted", true);

      details.put(detail);
    }
    NcJSONObject data = new NcJSONObject();
    data.put("is_granted_all", true);
    data.put("details", details);

    return NcResultBuilder.buildSuccess(data);
  }

  public static NcResult buildSuccess(String[] permissions, int[] grantResults) {
    // Empty, null or mismatched arrays yield `INVALID_RESPONSE_DATA` under
    // `CHECK_RUNTIME_PERMISSIONS`, because the arrays are read pairwise by index.
    if (permissions == null || permissions.length == 0 ||
        grantResults == null || grantResults.length == 0 ||
        permissions.length != grantResults.length) {
      return NcResultBuilder.buildError(NcError.Domain.CHECK_RUNTIME_PERMISSIONS,
          NcError.Error.INVALID_RESPONSE_DATA);
    }

    JSONArray details = new JSONArray();
    boolean isGrantAll = true;
    // Example: `[A, B]` with `[GRANTED, DENIED]` gives `details` `[{A, true}, {B, false}]` and
    // `is_granted_all` false; one denial is enough to clear the flag.
    for (int i = 0, isize = permissions.length; i < isize; i++) {
      boolean isGranted = false;
      // Any value other than `PERMISSION_GRANTED`, such as `PERMISSION_DENIED`, counts as not
      // granted.
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        isGranted = true;
      }

      NcJSONObject detail = new NcJSONObject();
      detail.put("permission", permissions[i]);
      detail.put("is_granted", isGranted);

      details.put(detail);

      if (!isGranted) {
        isGrantAll = false;
      }
    }

    NcJSONObject data = new NcJSONObject();
    data.put("is_granted_all", isGrantAll);
    data.put("details", details);

    return NcResultBuilder.buildSuccess(data);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Only a request that got no answer is cancelled: an answered one may have handed the
    // callback slot to the next request already.
    if (!isFinished) {
      executeCallback(NcResultBuilder.buildError(NcError.Domain.CHECK_RUNTIME_PERMISSIONS,
          NcError.Error.USER_CANCELED));
    }
  }
}
