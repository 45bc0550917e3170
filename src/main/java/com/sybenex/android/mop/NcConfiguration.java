/*
 * Static configuration entry points that validate inputs, then forward to NcEnvironment for the
 * configuration server URL or to ConfigManager for configuration and maintenance data.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.List;

public class NcConfiguration {

  private static final String TAG = "NcConfiguration";

  public static void setConfigurationServerUrl(String configurationServerUrl) {
    Validate validate = new Validate(TAG, "setConfigurationServerUrl",false);
    validate.addValidator(new NotEmptyValidator("configurationServerUrl", configurationServerUrl));
    // No callback is passed, so a failed check only stops the call; this method does not store a
    // null or empty URL.
    if (!validate.isValid(null, Domain.SET_CONFIGURATION_URL)) {
      return;
    }

    NcEnvironment.get().setConfigurationServerUrl(configurationServerUrl);
  }

  public static String getConfigurationServerUrl() {
    Validate validate = new Validate(TAG, "getConfigurationServerUrl",false);
    if (!validate.isValid(null, Domain.GET_CONFIGURATION_URL)) {
      // A failed validation returns null in place of the stored URL.
      return null;
    }
    String configurationServerUrl = NcEnvironment.get().getConfigurationServerUrl();
    LogUtils.d(TAG, "getConfigurationServerUrl{configurationServerUrl=%s}", configurationServerUrl);
    return configurationServerUrl;
  }

  public static void getConfiguration(String appVersion, List<String> customFieldKeys, final NcCallback callback) {
    Validate validate = new Validate(TAG, "getConfiguration");
    // appVersion and customFieldKeys are not checked. They reach isValid only as format arguments,
    // along with the callback.
    if (!validate.isValid(callback, Domain.GET_CONFIGURATION,
        "appVersion=%s, customFieldKeys=%s", appVersion, customFieldKeys)) {
      return;
    }

    ConfigManager.get().getConfiguration(appVersion, customFieldKeys, callback);
  }

  public static void getMaintenanceInfo(String appVersion, String languageCode, NcCallback callback) {
    Validate validate = new Validate(TAG, "getMaintenanceInfo");
    // Neither argument is validated, so null appVersion or languageCode values pass through to
    // ConfigManager.
    if (!validate.isValid(callback, Domain.GET_MAINTENANCE_INFO,
        "appVersion=%s, languageCode=%s", appVersion, languageCode)) {
      return;
    }

    ConfigManager.get().getMaintenanceInfo(appVersion, languageCode, callback);
  }

  public static void showMaintenanceInfo(Activity activity, String appVersion, String languageCode, NcCallback callback) {
    Validate validate = new Validate(TAG, "showMaintenanceInfo");
    // Only activity is required. The manager receives it after appVersion and languageCode.
    validate.addValidator(new NotNullValidator("activity", activity));
    if (!validate.isValid(callback, Domain.SHOW_MAINTENANCE_INFO,
        "appVersion=%s, languageCode=%s", appVersion, languageCode)) {
      return;
    }

    ConfigManager.get().showMaintenanceInfo(appVersion, languageCode, activity, callback);
  }
}
