/*
 * Checks an integer against optional inclusive lower and upper bounds, set through chainable
 * setters. A null value is always invalid, and an unset bound is not checked.
 */
package com.sybenex.android.mop.internal.validate;

public class RangeValidator extends AbstractValidator<Integer> {

  private Integer mMin;
  private Integer mMax;

  public RangeValidator(String name, Integer integer) {
    super(name, integer);
  }

  public RangeValidator setMin(Integer min) {
    mMin = min;
    return this;
  }

  public RangeValidator setMax(Integer max) {
    mMax = max;
    return this;
  }

  @Override
  public boolean isValid() {
    if (mValue == null) {
      return false;
    }

    int value = mValue.intValue();
    // Bounds are inclusive: with min 1 and max 10, both 1 and 10 pass while 0 and 11 fail.
    if (mMin != null && mMin.intValue() > value) {
      return false;
    }

    if (mMax != null && mMax.intValue() < value) {
      return false;
    }

    return true;
  }

  @Override
  public String getDisplayValue() {
    // `String.valueOf` prints a null value as "null".
    return String.valueOf(mValue);
  }

  @Override
  public String getDisplayErrorMessage() {
    if (mValue == null) {
      return String.format("Argument %s cannot be null.", mName);
    }

    int value = mValue.intValue();
    // When both bounds are set, either violation gives the combined message; for example, value 12
    // with bounds 1 and 10 gives "Argument x is 12. Must be between 1 and 10."
    if (mMin != null && mMax != null && (mMin.intValue() > value || mMax.intValue() < value)) {
      return String.format("Argument %s is %s. Must be between %s and %s.", mName, mValue, mMin, mMax);
    } else if (mMin != null && mMin.intValue() > value) {
      return String.format("Argument %s is %s. Must be greater than or equal to %s.", mName, mValue, mMin);
    } else if (mMax != null && mMax.intValue() < value) {
      return String.format("Argument %s is %s. Must be less than or equal to %s.", mName, mValue, mMax);
    }

    // Reached when the value is within range, so it states only the value.
    return String.format("Argument %s is %s.", mName, mValue);
  }
}
