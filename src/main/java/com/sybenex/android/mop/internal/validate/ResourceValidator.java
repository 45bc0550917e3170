/*
 * Checks that a string names an app resource of at least one of the listed resource types. A
 * context must be set first, or the check fails. Types are tried in the order they were added, and
 * the first non-zero resource id found makes the value valid. The lookups go through
 * `ResourceUtils`, except `INTEGER`, which calls `getIdentifier` directly.
 */
package com.sybenex.android.mop.internal.validate;

import android.content.Context;

import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class ResourceValidator extends AbstractValidator<String> {
  public enum RESOURCE_TYPE {
    STRING,
    INTEGER,
    DRAWABLE,
    MIPMAP,
    LAYOUT,
    ID,
    DIMEN,
    ARRAY
  }
  private Context mContext;
  private List<RESOURCE_TYPE> mTypes;

  public ResourceValidator(String name, String value) {
    super(name, value);

    // The type list starts empty; with no types added the loop never runs, `resId` stays 0 and
    // `isValid` returns false.
    mTypes = new ArrayList<>();
  }

  public ResourceValidator setContext(Context context) {
    mContext = context;
    return this;
  }

  public ResourceValidator addRescourceType(RESOURCE_TYPE type) {
    mTypes.add(type);
    return this;
  }

  public ResourceValidator addRescourceTypes(List<RESOURCE_TYPE> types) {
    mTypes.addAll(types);
    return this;
  }

  @Override
  public boolean isValid() {
    if (mContext == null) {
      return false;
    }

    // A resource id of 0 is treated as "not found", matching what `Resources.getIdentifier`
    // returns for an unknown name.
    int resId = 0;
    for (RESOURCE_TYPE type : mTypes) {
      switch (type) {
        case STRING:
          resId = ResourceUtils.getStringResId(mContext, mValue);
          break;
        case INTEGER:
          // Looks the name up under the `integer` resource type in the context's own package.
          resId = mContext.getResources().getIdentifier(mValue, "integer", mContext.getPackageName());
          break;
        case DRAWABLE:
          resId = ResourceUtils.getDrawableResId(mContext, mValue);
          break;
        case MIPMAP:
          resId = ResourceUtils.getMipmapResId(mContext, mValue);
          break;
        case LAYOUT:
          resId = ResourceUtils.getLayoutResId(mContext, mValue);
          break;
        case ID:
          resId = ResourceUtils.getIdResId(mContext, mValue);
          break;
        case DIMEN:
          resId = ResourceUtils.getDimenResId(mContext, mValue);
          break;
        case ARRAY:
          resId = ResourceUtils.getArrayResId(mContext, mValue);
          break;
      }

      // Stops at the first type that resolves, so later types are not looked up.
      if (resId != 0) {
        return true;
      }
    }

    // Only reached when no type matched (any match has already returned), so this is false.
    return resId!= 0;
  }

  @Override
  public String getDisplayValue() {
    return mValue == null ? "null" : mValue.toString();
  }

  @Override
  public String getDisplayErrorMessage() {
    if (mContext == null) {
      // A missing context gets its own message, because `isValid` fails before any lookup.
      return "Context is null. Please call 'setContext()' before validate.";
    }

    return String.format("Can not find resource for %s(%s). ",
        mName, mValue);
  }
}
