/*
 * Collects the argument validators for one named API call and checks them together. `isValid`
 * first logs every argument and an optional extra message when logging is enabled. It then fails
 * if SDK initialization is required but missing, and otherwise runs the validators in insertion
 * order, stopping at the first failure. A failure is always logged, and it is reported to the
 * callback only when both a callback and an error domain are given.
 */
package com.sybenex.android.mop.internal.validate;

import android.text.TextUtils;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;

public class Validate {
  private String mTag;
  private String mName;
  private List<AbstractValidator> mValidatorList = new ArrayList<>();
  /**
   * The two-argument constructor sets this to true, so such checks also require `NcMobileSdk` to
   * be initialized.
   */
  private boolean mSdkInitializationRequired;

  public Validate(String tag, String name, boolean is_sdk_initialization_required) {
    mTag = tag;
    mName = name;
    mSdkInitializationRequired = is_sdk_initialization_required;
  }

  public Validate(String tag, String name) {
    this(tag, name, true);
  }

  @SuppressWarnings("rawtypes")
  public void addValidator(AbstractValidator validator) {
    mValidatorList.add(validator);
  }

  public boolean isValid() {
    // With no callback or domain, failures are only logged and returned as false.
    return isValid(null, null, null);
  }

  public boolean isValid(NcCallback callback, NcError.Domain domain) {
    return isValid(callback, domain, null);
  }

  public boolean isValid(NcCallback callback, NcError.Domain domain, String messageFormat,
      Object... args) {
    // Logging runs before the initialization check, so the arguments are logged even when the call
    // is rejected.
    log(messageFormat, args);

    if (mSdkInitializationRequired && !NcMobileSdk.isInitialized()) {
      LogUtils.w(mTag, String
          .format("%s Error : %s", mName,
              "The SDK has not been initialized, make sure to call NcMobileSdk.initialize() first."));

      // The error reaches the caller only when both `callback` and `domain` are non-null.
      if (callback != null && domain != null) {
        callback.onCompleted(NcResultBuilder
            .buildError(domain, NcError.Error.NOT_INITIALIZED,
                "The SDK has not been initialized, make sure to call NcMobileSdk.initialize() first."));
      }

      return false;
    }

    boolean bRet = true;
    String errorMessage = null;
    // Only the first failing validator's message is reported, so the order of `addValidator` calls
    // decides which error the caller sees.
    for (AbstractValidator validator : mValidatorList) {
      if (!validator.isValid()) {
        errorMessage = validator.getDisplayErrorMessage();
        bRet = false;
        break;
      }
    }

    if (!bRet) {
      LogUtils.w(mTag, String.format("%s Error : %s", mName, errorMessage));

      if (callback != null && domain != null) {
        callback.onCompleted(NcResultBuilder
            .buildError(domain, NcError.Error.INVALID_PARAMETER,
                errorMessage));
      }
    }

    return bRet;
  }

  /**
   * Builds one debug line; for example, name "setUser", validators id=5 and tags=null, and format
   * "mode=%s" with "x" give "setUser[id=5, tags=null, mode=x]".
   */
  private void log(String messageFormat, Object... args) {
    if (!NcEnvironment.get().getCurrentEnableLog()) {
      return;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(mName);
    sb.append("[");
    int iSize = mValidatorList.size();
    for (int i = 0; i < iSize; ++i) {
      AbstractValidator<?> validator = mValidatorList.get(i);
      sb.append(validator.getName());
      sb.append("=");
      sb.append(validator.getDisplayValue());

      if (i < iSize - 1) {
        sb.append(", ");
      }
    }

    if (!TextUtils.isEmpty(messageFormat)) {
      // Adds a separator only when validators were printed, so a call with no validators gives
      // "name[extra]".
      if (iSize > 0) {
        sb.append(", ");
      }

      // A format string that does not match its arguments is caught, so the message part is
      // dropped but the closing bracket is still written.
      try {
        sb.append(String.format(messageFormat, args));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    sb.append("]");

    LogUtils.d(mTag, sb.toString());
  }
}
