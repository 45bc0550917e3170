/*
 * A static bridge that exposes NcMobileSdk to Unity, supplying UnityPlayer.currentActivity
 * wherever the SDK needs an Activity or context. Plain getters and setters run synchronously on
 * the calling thread. String getters other than getEnvironment pass their value through
 * UnityUtils.returnStringToUnity before returning it. Request-style methods take a Unity object
 * name, a callback name and a callbackId, parse a JSON parameter string, call the SDK with an
 * NcCallback, and send the result back through UnityUtils.sendMessage with that callbackId. For
 * these methods a JSONException instead produces an INVALID_JSON_DATA error reply under the
 * method's own NcError domain. Some of them run on the calling thread and others, like the web
 * view listener registration, are posted to the UI thread first.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcUtil;
import com.sybenex.android.mop.OnWebViewEventListener;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcMobileSdkUnity {

    /**
     * Passed to UnityUtils.sendJsonErrorMessage with each JSON error reply.
     */
    private static final String TAG = NcMobileSdkUnity.class.getSimpleName();

    /**
     * The private constructor blocks instantiation; Unity reaches everything here through static
     * calls.
     */
    private NcMobileSdkUnity() {
    }

    /**
     * SDK 초기화.
     *
     * @param appId app id
     * @param appSignature app signature (base64 PKCS#8 RSA private key)
     * @param appVersion app version
     */
    public synchronized static void initialize(final String appId
                                                    , final String appSignature
                                                    , final String appVersion) {
        // Because the method is static synchronized, concurrent initialize calls from different
        // threads take the class lock and run one after another. The SDK receives the current
        // Unity activity as its context.
        NcMobileSdk.initialize(UnityPlayer.currentActivity, appId, appSignature, appVersion);
    }

    /**
     * 로그 출력 설정
     *
     * @param enableLog 로그 출력 사용 여부
     */
    public static void setEnableLog(final boolean enableLog) {
        NcMobileSdk.setEnableLog(enableLog);
    }

    /**
     * API 호출 도메인을 설정.
     *
     * @param addressJson 구분자로 연결된 주소 문자열
     */
    public static void setAddress(final String addressJson) {
        // The address string is decoded by the same delimiter-based converter used for log user
        // data, not by a JSON parser, and the resulting string map is handed to the SDK.
        Map<String, String> addressMap = UnityUtils.stringWithDelimeterToStringMap(addressJson);
        NcMobileSdk.setAddress(addressMap);
    }

    /**
     * Get Version Name of SDK
     *
     * @return version name of SDK
     */
    public static String getSdkVersion() {
        String value = NcMobileSdk.getSdkVersion();
        // Like the other string getters, the SDK value is routed through returnStringToUnity
        // rather than returned directly.
        return UnityUtils.returnStringToUnity(value);
    }

    /**
     * Update App Version
     *
     * @param appVersion App Version
     */
    public static void updateAppVersion(final String appVersion){
        NcMobileSdk.updateAppVersion(appVersion);
    }

    /**
     * Get App Version
     *
     * @return App Version
     */
    public static String getAppVersion() {
        String value = NcMobileSdk.getAppVersion();
        return UnityUtils.returnStringToUnity(value);
    }

    /**
     * Get App Id
     *
     * @return App Id
     */
    public static String getAppId() {
        String value = NcMobileSdk.getAppId();
        return UnityUtils.returnStringToUnity(value);
    }

    /**
     * app Signature을 구해온다.
     *
     * @return app signature
     */
    public static String getAppSignature() {
        String value = NcMobileSdk.getAppSignature();
        return UnityUtils.returnStringToUnity(value);
    }

    /**
     * open web view.
     */
    public static void openWebView(final String unityObjectName, final String unityCallbackName
                        , final String callbackId
                        , final String jsonParamsString) {
        // Unlike most request methods, this runs on the calling thread and is not posted to the UI
        // thread. It reads "url" and "authRequired" from the parameters.
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            String url = sdkParams.getString("url");
            boolean authRequired = sdkParams.getBoolean("authRequired");

            NcMobileSdk.openWebView(UnityPlayer.currentActivity, url, authRequired, new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                }
            });
        } catch (JSONException e) {
            // Only a JSONException from reading the parameters is caught. The reply uses the
            // OPEN_WEB_VIEW domain and includes the raw parameter string and the callbackId.
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.OPEN_WEB_VIEW, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }

    /**
     * web view event listener 등록.
     *
     * @param unityObjectName
     * @param unityCallbackName
     */
    public static void setOnWebViewEventListener(final String unityObjectName, final String unityCallbackName) {
        // Registration is posted to the UI thread. No callbackId is taken because the listener
        // stays registered and can fire many times, not once per request.
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                NcMobileSdk.setOnWebViewEventListener(new OnWebViewEventListener(){
                    @Override
                    public void onCustomValueEvent(String value) {
                        // Each custom value from the web view is wrapped in a web view event JSON
                        // string of type "custom_value". It is sent with the three-argument
                        // sendMessage, which carries no callbackId.
                        String webviewEventJsonString = UnityUtils.toWebViewEventJsonString("custom_value", value);
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, webviewEventJsonString);
                    }
                });
            }
        });
    }

    /**
     * sms reception 이 가능 한 device인지 확인한다.
     *
     * true, false 반환
     */
    public static boolean isSmsAvailable() {
        return NcMobileSdk.isSmsAvailable();
    }
    /**
     * sms를 수신받도록 설정.
     *
     * @param enabled
     */
    public static void setSmsReceptionEnabled(boolean enabled) {
        NcMobileSdk.setSmsReceptionEnabled(enabled);
    }
    /**
     *  device ID를 반환한다.
     */
    public static String getDeviceId() {
        String value = NcMobileSdk.getDeviceId();
        return UnityUtils.returnStringToUnity(value);
    }

    /**
     * Runtime Permission 체크 및 요청.
     *
     * @param unityObjectName
     * @param unityCallbackName
     * @param callbackId
     * @param jsonParamsString
     */
    public static void checkRuntimePermissions(final String unityObjectName, final String unityCallbackName
            , final String callbackId
            , final String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            // The "permissions" array is read as a String array. The SDK check then runs on the
            // calling thread with the current Unity activity.
            String[] permissions = sdkParams.getStringArray("permissions");

            NcMobileSdk.checkRuntimePermissions(UnityPlayer.currentActivity, permissions
                                                    , new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                }
            });
        } catch (JSONException e) {
            // Any JSONException while reading "permissions" produces an error reply under the
            // CHECK_RUNTIME_PERMISSIONS domain for this callbackId.
            UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.CHECK_RUNTIME_PERMISSIONS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
    }

    /**
     * 단말의 언어 코드 반환.
     *
     * @return device's language code
     */
    public static String getDeviceLanguageCode() {
        String value = NcMobileSdk.getDeviceLanguageCode();
        return UnityUtils.returnStringToUnity(value);
    }
    /**
     * 단말의 Mobile country code 반환.
     *
     * @return mobile country code
     */
    public static String getMobileCountryCode() {
        String value = NcMobileSdk.getMobileCountryCode();
        return UnityUtils.returnStringToUnity(value);
    }
    /**
     * 단말의 Country code 반환.
     *
     * sim information의 country code를 반환합니다.
     *
     * @return sim country code
     */
    public static String getSimCountryCode() {
        String value = NcMobileSdk.getSimCountryCode();
        return UnityUtils.returnStringToUnity(value);
    }
    /**
     * language code 설정.
     *
     * @param languageCode language code to set
     */
    public static void setLanguageCode(String languageCode) {
        NcMobileSdk.setLanguageCode(languageCode);
    }

    /**
     * language code 가져오기.
     *
     * @return language code
     */
    public static String getLanguageCode() {
        // SDK 초기화 전에도 context가 설정되어 있도록 함.
        NcMobileSdk.setApplicationContext(UnityPlayer.currentActivity);
        String languageCode = NcMobileSdk.getLanguageCode();
        return UnityUtils.returnStringToUnity(languageCode);
    }

    /**
     * 플랫폼 region 설정.
     *
     * @param region region to be set
     */
    public static void setRegion(String region) {
        NcMobileSdk.setRegion(region);
    }

    /**
     * 설정된 region을 반환한다.
     *
     * @return country code
     */
    public static String getCountryCode() {
        // SDK 초기화 전에도 context가 설정되어 있도록 함.
        NcMobileSdk.setApplicationContext(UnityPlayer.currentActivity);
        String countryCode = NcMobileSdk.getCountryCode();
        return UnityUtils.returnStringToUnity(countryCode);
    }

    /**
     * 단말의 region 다시 가져오기.
     *
     * @return country code
     */
    public static String refreshCountryCode() {
        // Unlike getCountryCode, this does not set the application context before asking the SDK.
        String code = NcMobileSdk.refreshCountryCode();
        return UnityUtils.returnStringToUnity(code);
    }

    /**
     * 콘피그 서버 url 설정.
     *
     * @param configServerUrl config server url
     */
    public static void setConfigurationServerUrl(String configServerUrl) {
        NcMobileSdk.setConfigurationServerUrl(configServerUrl);
    }

    /**
     * 콘피그 서버 url, fallback 콘피그 서버 url 설정.
     *
     * @param configServerUrl config server url
     * @param fullbackConfigServerUrl fall back config server url
     */
    public static void setConfigurationServerUrl(String configServerUrl, String fullbackConfigServerUrl) {
        // Both URLs are passed to the SDK together; the one-argument overload above passes only
        // the primary URL.
        NcMobileSdk.setConfigurationServerUrl(configServerUrl, fullbackConfigServerUrl);
    }

    /**
     * 콘피그 서버의 url값을 리턴한다.
     *
     * @return 콘피그 서버의 url값
     */
    public static String getConfigurationServerUrl() {
        String url = NcMobileSdk.getConfigurationServerUrl();
        return UnityUtils.returnStringToUnity(url);
    }

    /**
     * 서버 설정의 feature 목록을 가져온다.
     */
    public static void getConfiguration(final String unityObjectName, final String unityCallbackName
            , final String callbackId
            , final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                try {
                    // The top-level JSON must contain a "Params" object, read here with org.json
                    // directly rather than through SdkParams. If it is missing or not an object,
                    // getJSONObject throws and the catch sends a GET_CONFIGURATION error reply.
                    JSONObject paramsJson = new JSONObject(jsonParamsString).getJSONObject("Params");

                    // isNull is true both when the key is absent and when it holds JSON null. For
                    // example, {"Params":{}} and {"Params":{"appVersion":null}} both give a null
                    // appVersion, while {"Params":{"appVersion":"1.2"}} gives "1.2".
                    String appVersion = paramsJson.isNull("appVersion") ? null : paramsJson.getString("appVersion");

                    // optJSONArray returns null instead of throwing when "customFieldKeys" is
                    // absent or not an array, so only the conversion in toJsonStringList decides
                    // how that case reaches the SDK.
                    NcMobileSdk.getConfiguration(appVersion, UnityUtils.toJsonStringList(paramsJson.optJSONArray("customFieldKeys")), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_CONFIGURATION, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * 점검정보를 요청하는 api.
     */
    public static void getMaintenanceInfo(final String unityObjectName, final String unityCallbackName
                            , final String callbackId
                            , final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Same "Params" requirement as getConfiguration; a failure is reported under
                    // the GET_MAINTENANCE_INFO domain.
                    JSONObject paramsJson = new JSONObject(jsonParamsString).getJSONObject("Params");

                    String appVersion = paramsJson.isNull("appVersion") ? null : paramsJson.getString("appVersion");
                    // languageCode follows the same missing-or-null-becomes-null rule as
                    // appVersion.
                    String languageCode = paramsJson.isNull("languageCode") ? null : paramsJson.getString("languageCode");

                    NcMobileSdk.getMaintenanceInfo(appVersion, languageCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_MAINTENANCE_INFO, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * 점검정보를 요청하는 api. DefaultUI를 사용함.
     */
    public static void showMaintenanceInfo(final String unityObjectName, final String unityCallbackName
            , final String callbackId
            , final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The parameters are read exactly as in getMaintenanceInfo; the difference is
                    // that the SDK receives the activity and shows its own UI.
                    JSONObject paramsJson = new JSONObject(jsonParamsString).getJSONObject("Params");

                    String appVersion = paramsJson.isNull("appVersion") ? null : paramsJson.getString("appVersion");
                    String languageCode = paramsJson.isNull("languageCode") ? null : paramsJson.getString("languageCode");

                    NcMobileSdk.showMaintenanceInfo(UnityPlayer.currentActivity, appVersion, languageCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SHOW_MAINTENANCE_INFO, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * 약관동의 UI를 보여주는 함수.
     *
     * @param unityObjectName
     * @param unityCallbackName
     * @param callbackId
     * @param jsonParamsString displayType, urls 를 담은 json
     */
    public static void showAgreement(final String unityObjectName, final String unityCallbackName
            , final String callbackId
            , final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // Both "displayType" (as an int) and "urls" (as a string map) must be
                    // readable. Any JSONException from either one skips the SDK call and sends a
                    // SHOW_AGREEMENT error reply instead.
                    int displayType = sdkParams.getInt("displayType");
                    Map<String, String> urls = sdkParams.getStringMap("urls");

                    NcMobileSdk.showAgreement(UnityPlayer.currentActivity, displayType
                                                    , urls
                                                    , new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.SHOW_AGREEMENT, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void setEnableMapLog(boolean enableMapLog) {
        NcMobileSdk.setEnableMapLog(enableMapLog);
    }

    public static boolean setEnvironment(String environmentJson) {
        try {
            // The environment string must parse as a JSON object whose entries are turned into a
            // string map. Malformed JSON returns false without calling the SDK; otherwise the
            // SDK's own boolean is returned.
            Map<String, String> environments = UnityUtils.getStringMapFromJsonObject(new JSONObject(environmentJson));
            return NcMobileSdk.setEnvironment(environments);
        } catch (JSONException e) {
            return false;
        }
    }

    public static String getEnvironment() {
        Map<String, String> environment = NcMobileSdk.getEnvironment();
        // The SDK's map is serialized as a JSON object string, so an environment of {k=v} reaches
        // Unity as {"k":"v"}. Unlike the other string getters, this value does not pass through
        // returnStringToUnity.
        return new JSONObject(environment).toString();
    }

    /**
     * 컨텍스트 설정.
     */
    public static void setApplicationContext() {
        // Gives Unity an explicit way to make the same setApplicationContext call that
        // getLanguageCode and getCountryCode make before they read from the SDK.
        NcMobileSdk.setApplicationContext(UnityPlayer.currentActivity);
    }

    /**
     * 타임존 반환.
     * @return timeZone offset
     */
    public static String getTimeZoneOffset() {
        // The offset comes from NcUtil rather than NcMobileSdk, so it does not depend on the SDK
        // having been initialized.
        String value = NcUtil.getTimeZoneOffset();
        return UnityUtils.returnStringToUnity(value);
    }

    /**
     * 결제 오류 시 결제완료 처리 여부 설정.
     * @param forceErrorPayComplete
     */
    public static void setForceErrorPayComplete(boolean forceErrorPayComplete) {
        // Passes the flag to the SDK unchanged and returns nothing to Unity.
        NcMobileSdk.setForceErrorPayComplete(forceErrorPayComplete);
    }
}
