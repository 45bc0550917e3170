/*
 * Builds requests to the app configuration service. getPolicyKey and getConfiguration are GETs
 * that put their parameters in the URL query, and getMaintenanceInfo is a POST that sends a JSON
 * body. All three use an APP-type access token with a null value, take the app id from
 * NcMobileSdk, and point the request at NcConfiguration.getConfigurationServerUrl() through
 * setHost.
 */
package com.sybenex.android.mop.api.requests;

import android.text.TextUtils;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcConfiguration;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.NcUtil;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRequest {
    private static final String TAG = ConfigRequest.class.getSimpleName();
    /**
     * Sent as platform_type in the maintenance request body.
     */
    private static final int PLATFORM_TYPE = 1;

    public static NcHttpRequest getPolicyKey(int configType, BaseHttpRequest.Listener listener){
        // configType is converted to a string here because the query map holds only strings.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("app_id", NcMobileSdk.getAppId());
        paramsMap.put("app_config_type", String.valueOf(configType));

        String url = Utils.addParameterToUrl(Apis.POLICY_KEY, paramsMap);

        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        // 0 : GET
        NcHttpRequest httpRequest = new NcHttpRequest(0, url, null, npAccessToken, listener);

        httpRequest.setHost(NcConfiguration.getConfigurationServerUrl());
        return httpRequest;
    }

    public static NcHttpRequest getConfiguration(int configType, String appVersion, BaseHttpRequest.Listener listener) {

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("app_id", NcMobileSdk.getAppId());
        paramsMap.put("app_config_type", String.valueOf(configType));

        // A null or empty appVersion falls back to the SDK's app version; getMaintenanceInfo sends
        // its appVersion exactly as given.
        if (TextUtils.isEmpty(appVersion))
            appVersion = NcMobileSdk.getAppVersion();

        paramsMap.put("app_version", appVersion);

        String url = Utils.addParameterToUrl(Apis.POLICY_CONFIGURATION, paramsMap);

        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcHttpRequest httpRequest = new NcHttpRequest(0, url, null, npAccessToken, listener);

        httpRequest.setHost(NcConfiguration.getConfigurationServerUrl());
        return httpRequest;
    }

    public static NcHttpRequest getMaintenanceInfo(int configType, String appVersion, String languageCode, String EDIDKey, BaseHttpRequest.Listener listener) {
        // The MAC address fetched here becomes the second half of check_value.
        String strMacAddress = Utils.getMacAddress(NcMobileSdk.getApplicationContext());

        JSONObject postParam = new NcJSONObject();
        // The catch is required because postParam is typed as JSONObject, whose put methods
        // declare JSONException; at runtime the NcJSONObject overrides log errors themselves and
        // do not throw.
        try {
            postParam.put("app_id", NcMobileSdk.getAppId());
            postParam.put("app_version", appVersion);
            postParam.put("app_config_type", configType);
            postParam.put("platform_type", PLATFORM_TYPE);
            postParam.put("language_code", languageCode);
            // For example, EDIDKey "k" and a MAC of "m" give "k|m"; String.format writes a null on
            // either side as the text "null".
            postParam.put("check_value", String.format("%s|%s", EDIDKey, strMacAddress));
            postParam.put("time_zone", NcUtil.getTimeZoneOffset());
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException", e);
        }

        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        // A POST to the maintenance path with postParam as the body, built with the longer
        // constructor.
        NcHttpRequest httpRequest = new NcHttpRequest(1, Apis.POLICY_MAINTENANCE, postParam, npAccessToken, 0x21, null, listener);

        httpRequest.setHost(NcConfiguration.getConfigurationServerUrl());
        return httpRequest;
    }
}
