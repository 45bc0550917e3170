/*
 * Base for argument checks: holds an argument name and value, and leaves the validity test and
 * error text to subclasses, while `Validate` reads the name and display value for logging.
 */
package com.sybenex.android.mop.internal.validate;

public abstract class AbstractValidator<T> {

  protected String mName;
  protected T mValue;

  public AbstractValidator(String name, T value) {
    mName = name;
    mValue = value;
  }

  public String getName() {
    return mName;
  }

  public String getDisplayValue() {
    // A null value is shown as the text "null".
    return mValue == null ? "null" : mValue.toString();
  }

  public abstract boolean isValid();
  public abstract String getDisplayErrorMessage();
}
