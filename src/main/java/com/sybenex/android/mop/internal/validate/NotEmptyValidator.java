/*
 * Checks that a value of one of four kinds (string, JSON array, string list or map) is non-null
 * and non-empty. The overloaded constructors limit what can be stored, and `isValid` branches on
 * the runtime type.
 */
package com.sybenex.android.mop.internal.validate;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class NotEmptyValidator extends AbstractValidator<Object> {
  public NotEmptyValidator(String name, String value) {
    super(name, value);
  }
  public NotEmptyValidator(String name, JSONArray value) {
    super(name, value);
  }
  public NotEmptyValidator(String name, List<String> value) {
    super(name, value);
  }
  public NotEmptyValidator(String name, Map<String, Object> value) {
    super(name, value);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public boolean isValid() {
    // A null value matches none of the `instanceof` tests and falls through to false.
    if (mValue instanceof String) {
      // Only the empty string fails; a whitespace-only string such as " " passes.
      return !TextUtils.isEmpty((String)mValue);
    }

    if (mValue instanceof JSONArray) {
      return ((JSONArray) mValue) != null && ((JSONArray)mValue).length() != 0;
    }

    if (mValue instanceof List) {
      return ((List)mValue) != null && ((List)mValue).size() != 0;
    }

    if (mValue instanceof Map) {
      return ((Map)mValue) != null && ((Map)mValue).size() != 0;
    }

    // Reached for a null value; the constructors allow no other type.
    return false;
  }

  @Override
  public String getDisplayValue() {
    return mValue == null ? "null" : mValue.toString();
  }

  @Override
  public String getDisplayErrorMessage() {
    return String.format("Argument %s cannot be null or empty.", mName);
  }
}
