/*
 * Fetches an encrypted remote configuration and maintenance notice, decrypts them and applies the
 * values to the process-wide NcEnvironment. Every public flow first runs getPolicyKey. It
 * RSA-decrypts a symmetric key with the bundled PKCS8 private key and caches it in mSymmetricKey.
 * The flow then requests its payload and AES-decrypts the "value" field with that cached key.
 * getConfiguration feeds the plain JSON into processConfigurationData and getMobileCustomData,
 * which write to NcEnvironment before the callback fires. showMaintenanceInfo wraps the
 * maintenance result in a non-cancelable AlertDialog whose buttons deliver the result.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.requests.ConfigRequest;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton reached through get(); its only instance state is the cached symmetric
 * key, shared by every request made through it.
 */
class ConfigManager extends BaseManager {

    private static final String TAG = "ConfigManager";

    /**
     * Server error code that showMaintenanceInfo answers with a "not found" dialog; every other
     * failure code is passed straight to the callback with no dialog.
     */
    private final static int ERR_NOT_EXISTED_VERSION = 13001;

    /**
     * Comparison target for the enable_log, use_map_log and use_private_custom_log values, each
     * trimmed and lower-cased first. A match turns enable_log on but turns the other two off.
     */
    private final static String ENABLE_LOG_HIDDEN_KEY = "eoqkrskfk1!";

    /**
     * volatile so the double-checked locking in get() never hands another thread a reference to a
     * partly constructed instance.
     */
    private static volatile ConfigManager mInstance = null;





    /**
     * Filled by getPolicyKey and read by every getDecryptData call; once non-empty it is never
     * re-fetched or cleared in this class. Its bytes serve as both the AES key and the IV.
     */
    private String mSymmetricKey;

    private ConfigManager() {

    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
     * check inside the lock stops two racing first callers from creating two instances.
     */
    public static ConfigManager get() {
        if(mInstance == null) {
            synchronized(ConfigManager.class) {
                if(mInstance == null) {
                    mInstance = new ConfigManager();
                }
            }
        }
        return mInstance;
    }



    /**
     * 개인키를 이용해 사용중인 대칭형키를 가져온다.
     * 한 번 받은 대칭형키는 메모리에 유지되어 재사용된다.
     */
    private void getPolicyKey(final NcCallback callback) {
        // Cached key short-circuits the network round trip, so only the first successful flow pays
        // for the RSA step; later flows go straight to their own request.
        if (!TextUtils.isEmpty(mSymmetricKey)) {
            LogUtils.d(TAG, "symmetricKey already loaded");
            callback.onCompleted(NcResultBuilder.buildSuccess());
            return;
        }

        // The request is parameterized by getAppConfigType(), so the key comes from the server
        // configuration matching the current store type.
        new ConfigRequest()
                .getPolicyKey(getAppConfigType(), new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // Only an error-free response is processed; when hasError() is true this
                        // listener returns without calling the callback, which is reached only
                        // through onError.
                        if (!response.hasError()) {
                            try {

                                JSONObject responseData = response.getData();
                                // optString yields an empty string for a missing or null "value",
                                // so the isEmpty check below covers both cases.
                                String base64encryptedData = responseData.optString("value");
                                if(TextUtils.isEmpty(base64encryptedData)) {
                                    if(callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_POLICY_KEY, NcError.Error.INVALID_RESPONSE_DATA));
                                    }
                                    return;
                                }

                                // The variable named publicKey holds the decoded PKCS8 private key
                                // from Constants, which decryptRSA parses as a private key.
                                byte[] encryptedData = Base64.decode(base64encryptedData, Base64.NO_WRAP);
                                byte[] publicKey = Base64.decode(Constants.getConfigPrivateKey(), Base64.NO_WRAP);
                                // Assigned before the empty check, so an empty decryption leaves
                                // the field empty and the next call fetches again. Its bytes must
                                // come to 16, because decryptAES also uses them as the CBC IV.
                                mSymmetricKey = new String(decryptRSA(encryptedData, publicKey));

                                if(TextUtils.isEmpty(mSymmetricKey)) {
                                    if(callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_POLICY_KEY, NcError.Error.CRYPTO_KEY_NOT_FOUND));
                                    }
                                    return;
                                }

                                if(callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess());
                                }

                            } catch (JSONException e) {
                                // JSONException is caught first so malformed JSON is reported as
                                // INVALID_JSON_DATA rather than falling into the general catch
                                // below.
                                LogUtils.e(TAG, "getPolicyKey JSONException", e);
                                if(callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_POLICY_KEY, NcError.Error.INVALID_JSON_DATA));
                                }

                            } catch (Exception e) {
                                // Any other failure lands here and is reported as DECRYPTION_FAIL;
                                // that includes bad Base64, an unparsable key or an RSA padding
                                // error.
                                LogUtils.e(TAG, "getPolicyKey decryption fail", e);
                                if(callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_POLICY_KEY, NcError.Error.DECRYPTION_FAIL));
                                }
                            }

                        }
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        // Transport or server failures keep the HttpResponse itself in the error
                        // result rather than a local error code.
                        LogUtils.e(TAG, "getPolicyKey onError", response.getError().toString());

                        if(callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_POLICY_KEY, response));
                        }
                    }

                }).execute();
    }




    /**
     * Configuration 을 가져온다.
     * custom_data 중 customFieldKeys에 해당하는 값을 돌려준다. (null이면 전체)
     */
    void getConfiguration(final String gameVersion,
                                 final List<String> customFieldKeys,
                                 final NcCallback callback) {

        // The policy key must be loaded before the configuration request, because the response can
        // only be decrypted with mSymmetricKey.
        getPolicyKey(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                if (result.isSucceed()) {
                    ConfigRequest
                            .getConfiguration(getAppConfigType(), gameVersion, new BaseHttpRequest.Listener() {
                                @Override
                                public void onResponse(HttpResponse response) {
                                    // Unlike getPolicyKey, this listener does not check
                                    // hasError(), so an error-flagged response still reaches the
                                    // empty "value" check and becomes INVALID_RESPONSE_DATA.
                                    try {
                                        JSONObject responseData = response.getData();
                                        String encryptedData = responseData.optString("value");

                                        if(TextUtils.isEmpty(encryptedData)) {

                                            if(callback != null) {
                                                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_CONFIGURATION, NcError.Error.INVALID_RESPONSE_DATA));
                                            }
                                            return;
                                        }

                                        // Safe to read mSymmetricKey here only because this
                                        // listener runs after getPolicyKey reported success.
                                        String plainData = getDecryptData(encryptedData, mSymmetricKey);
                                        NcJSONObject decryptedJson = new NcJSONObject(plainData);

                                        // processConfigurationData reports its own success or
                                        // error to the callback, so nothing follows this call.
                                        processConfigurationData(decryptedJson, customFieldKeys, callback);

                                    } catch (JSONException e) {
                                        LogUtils.e(TAG, "getConfiguration JSONException : ", e);
                                        if(callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_CONFIGURATION, NcError.Error.INVALID_JSON_DATA));
                                        }
                                    } catch(Exception e) {
                                        LogUtils.e(TAG, "getConfiguration decryption fail", e);
                                        if(callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_CONFIGURATION, NcError.Error.DECRYPTION_FAIL));
                                        }
                                    }
                                }

                                @Override
                                public void onError(HttpResponse response) {
                                    if(callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_CONFIGURATION, response));
                                    }
                                }

                            }).execute();
                } else {
                    // The key failure is forwarded unchanged, so its domain is GET_POLICY_KEY, not
                    // GET_CONFIGURATION.
                    if(callback != null) {
                        callback.onCompleted(result);
                    }
                }
            }
        });
    }

    /**
     * Applies the decrypted configuration in a fixed order: top-level server URLs into
     * NcEnvironment, filtered custom_data, then the mobile-only settings. Success with the
     * filtered props is reported only after all of these writes.
     */
    private void processConfigurationData(JSONObject configJson, List<String> customFields, NcCallback callback) {
        try {
            // A null object becomes INVALID_JSON_DATA rather than a NullPointerException from the
            // optString calls below.
            if(configJson == null) {
                if(callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_CONFIGURATION, NcError.Error.INVALID_JSON_DATA));
                }
                return;
            }

            // The whole decrypted configuration is logged at debug level here.
            LogUtils.d(TAG, "config json : %s", configJson.toString());

			/*
             * 서버환경설정 적용
			 */
            String apiGate = configJson.optString("api_gate");
            String loginWeb = configJson.optString("login_web");
            String playncAppId = configJson.optString("plaync_app_id");

            // An empty or missing value keeps whatever URL or id NcEnvironment already holds; the
            // three settings are updated independently.
            if (!TextUtils.isEmpty(apiGate)) {
                NcEnvironment.get().setApiUrl(apiGate);
            }

            if (!TextUtils.isEmpty(loginWeb)) {
                NcEnvironment.get().setLoginWebUrl(loginWeb);
            }

            if (!TextUtils.isEmpty(playncAppId)) {
                NcEnvironment.get().setPlayncAppId(playncAppId);
            }


            //props json 데이터 필터링 처리.
            NcJSONObject props = new NcJSONObject();

            // A missing or non-object custom_data leaves props empty, and the call still succeeds
            // with an empty object.
            JSONObject configJsonProps = configJson.optJSONObject("custom_data");
            if(configJsonProps != null) {
                // A null key list copies custom_data whole and keeps its value types. An empty
                // list yields an empty result.
                if(customFields == null) {
                    props = new NcJSONObject(configJsonProps);

                } else {
                    // The filtered branch walks custom_data's keys and keeps those named in the
                    // list. Requested keys that are absent are skipped, and duplicate list entries
                    // have no effect.
                    Iterator<?> keys = configJsonProps.keys();

                    while (keys.hasNext()) {
                        String key = keys.next().toString();
                        if (customFields.contains(key)) {
                            // optString turns every kept value into a string; for example,
                            // custom_data {"a":1,"b":true} filtered with ["a"] yields {"a":"1"}.
                            props.put(key, configJsonProps.optString(key));
                        }
                    }
                }
            }


			/*
             * Mobile-specific Settings
			 */
            getMobileCustomData(configJson);

            // The mobile settings are already applied when this callback fires, so a receiver
            // reading NcEnvironment inside it sees the new timeouts and URLs.
            if(callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess(props));
            }

        } catch (JSONException e) {
            // Reached by a failing put or copy while building props, or by anything
            // getMobileCustomData throws; environment changes made before the failure are not
            // undone.
            LogUtils.e(TAG, "processConfigurationData JSONException : ", e);
            if(callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_CONFIGURATION, NcError.Error.INVALID_JSON_DATA));
            }
        }
    }

    /**
     * Reads the ncmobile_custom_data section. If the section is missing, no setting changes and
     * earlier values remain. If it is present, each log flag and timeout resets to its default
     * whenever its own key is absent. Keys such as pg_id or the store URLs change only when given.
     */
    private void getMobileCustomData(JSONObject json) throws JSONException {
        JSONObject props = json.optJSONObject("ncmobile_custom_data");

        if (props != null) {
            String force_logging = props.optString("enable_log");
            if (!TextUtils.isEmpty(force_logging)) {
                // Logging turns on only for an exact match after trimming and lower-casing; any
                // other text, or an absent key, turns it off.
                boolean enableLogging = force_logging.trim().toLowerCase().equals(ENABLE_LOG_HIDDEN_KEY);
                NcEnvironment.get().setInternalEnableLog(enableLogging);
            } else {
                NcEnvironment.get().setInternalEnableLog(false);
            }

            String map_log = props.optString("use_map_log");
            if (!TextUtils.isEmpty(map_log)) {
                // The sense is inverted here: a matching value turns map logging off, while any
                // other value or an absent key leaves it on.
                boolean useMapLog = !map_log.trim().toLowerCase().equals(ENABLE_LOG_HIDDEN_KEY);
                NcEnvironment.get().setEnableMapLog(useMapLog);
            } else {
                NcEnvironment.get().setEnableMapLog(true);
            }

            String custom_log = props.optString("use_private_custom_log");
            if (!TextUtils.isEmpty(custom_log)) {
                boolean use_custom_log = !custom_log.trim().toLowerCase().equals(ENABLE_LOG_HIDDEN_KEY);
                // Same inverted rule as use_map_log: only a matching value disables the custom map
                // log.
                NcEnvironment.get().setEnableSdkMapCustomLog(use_custom_log);
            } else {
                NcEnvironment.get().setEnableSdkMapCustomLog(true);
            }


            /*
             * API Gate에서 기본적으로 사용 할 Timeout을 정의한다.
			 * Timeout 시간은 1초 미만을 설정 할 수 없다. 
			 */
            if(props.optInt("api_gate_timeout") >= 1000) {
                // Milliseconds. optInt gives 0 for a missing or non-numeric value, so 0, 500 or an
                // absent key all fall to 30000, while 1500 is applied as 1500.
                NcEnvironment.get().setApiGateTimeout(props.optInt("api_gate_timeout"));
            } else {
                // default timeout : 30 sec
                NcEnvironment.get().setApiGateTimeout(30*1000);
            }

            /*
             * 맵로그에서 사용 할 Timeout을 정의한다.
             * 단 1초 미만을 설정 할 수 없다.
             */
            if(props.optInt("api_gate_map_log_timeout") >= 1000) {
                // Same one-second floor as the API timeout, but the fallback is 5000 ms; for
                // example, 800 becomes 5000 and 2000 stays 2000.
                NcEnvironment.get().setApiGateMapLogTimeout(props.optInt("api_gate_map_log_timeout"));
            } else {
                NcEnvironment.get().setApiGateMapLogTimeout(5 * 1000); // default timeout : 5 sec
            }


			/*
			 *contactus
			 */
            String contactUrl = props.optString("refund_contact_url");
            if (!TextUtils.isEmpty(contactUrl)) {
                // Set only when non-empty, so an absent key keeps any earlier refund contact URL.
                NcEnvironment.get().setRefundContactUrl(contactUrl);
            }

            String contactUrlSsoEnabled = props.optString("refund_contact_url_sso_enabled");
            if (!TextUtils.isEmpty(contactUrlSsoEnabled)) {
                // Only "true" or "false", ignoring case, change the flag; any other text, such as
                // "yes", leaves the previous setting untouched.
                if(contactUrlSsoEnabled.equalsIgnoreCase("false")) {
                    NcEnvironment.get().setRefundContactUrlSsoEnabled(false);
                } else if(contactUrlSsoEnabled.equalsIgnoreCase("true")){
                    NcEnvironment.get().setRefundContactUrlSsoEnabled(true);
                }
            }


            int pgId = props.optInt("pg_id");
            // optInt returns 0 for a missing key, so 0 is treated as absent and a pg_id of 0 can
            // never be applied.
            if (0 != pgId) {
                NcEnvironment.get().setPgId(pgId);
            }

            String storeAppUrl = props.optString("store_app_url");
            if (!TextUtils.isEmpty(storeAppUrl)) {
                NcEnvironment.get().setStoreAppUrl(storeAppUrl);
            }

            String storeWebUrl = props.optString("store_web_url");
            if (!TextUtils.isEmpty(storeWebUrl)) {
                NcEnvironment.get().setStoreWebUrl(storeWebUrl);
            }

            String oneStoreAid = props.optString("one_store_aid");
            if (!TextUtils.isEmpty(oneStoreAid)) {
                // Stored in upper case, so a lower-case "abc1" from the server is saved as "ABC1".
                NcEnvironment.get().setOneStoreAID(oneStoreAid.toUpperCase());
            }

            String oneStoreTestPayment = props.optString("one_store_test_payment");
            if (!TextUtils.isEmpty(oneStoreTestPayment)) {
                // When the key is present, anything other than "true" (trimmed, any case) stores
                // false; when it is absent, the earlier value stays.
                boolean isOneStoreTestPayment = oneStoreTestPayment.trim().toLowerCase().equals("true");
                NcEnvironment.get().setOneStoreTestPayment(isOneStoreTestPayment);
            }

            String oneStoreLicenseKey = props.optString("one_store_license_key");
            if (!TextUtils.isEmpty(oneStoreLicenseKey)) {
                NcEnvironment.get().setOneStoreLicenseKey(oneStoreLicenseKey);
            }

            int mapLogMaxCount = props.optInt("map_log_max_count");
            if (mapLogMaxCount > 0) {
                // A positive count goes both into NcEnvironment and into NcPreference; zero, a
                // negative number or a missing key leaves both unchanged.
                NcEnvironment.get().setMapLogMaxCount(mapLogMaxCount);
                NcPreference.putMapLogMaxCount(mapLogMaxCount);
            }

            String latencyServerUrl = props.optString("latency_server_url");
            // Set only when non-empty, like the other URL settings.
            if (!TextUtils.isEmpty(latencyServerUrl)) {
                NcEnvironment.get().setLatencyServerUrl(latencyServerUrl);
            }

        }
    }




    /**
     * 점검정보를 가져오고, 다이얼로그로 알려준다.
     * @param gameVersion - 없어도 된다. 없는 경우 앱 버전을 사용.
     * @param languageCode - api gate에서 사용할 언어 코드.
     * @param activity - 다이얼로그를 띄울 Activity
     * @param callback - 서비스 중이면 바로, 그 외에는 다이얼로그 버튼이 눌려진 경우 결과를 넘겨줌.
     */
    void showMaintenanceInfo(String gameVersion,
                                    final String languageCode,
                                    final Activity activity,
                                    final NcCallback callback) {

        // An empty or null game version falls back to the SDK's app version before the request is
        // built.
        final String appVersion = TextUtils.isEmpty(gameVersion) ? NcMobileSdk.getAppVersion() : gameVersion;

        // The SHOW_MAINTENANCE_INFO domain tags any failure from the shared fetch so it can be
        // told apart from getMaintenanceInfo's own errors.
        getMaintenanceInfo(NcError.Domain.SHOW_MAINTENANCE_INFO, appVersion, languageCode, new NcCallback() {
            @Override
            public void onCompleted(final NcResult result) {
                // The dialog is non-cancelable, so for every status but 1 the callback fires only
                // when a button is pressed, never on back-press or an outside tap.
                final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setCancelable(false);

                String title = null;
                String message = null;

                if (result.isSucceed()) {
                    final String landingUrl;
                    // service_status 1 to 4 pick the branch below. An unknown or missing status
                    // (optInt gives 0) sets no title, but it still shows the message with a
                    // confirm button.
                    final int serviceStatus = result.getData().optInt("service_status");

                    message = result.getData().optString("message");
                    landingUrl = result.getData().optString("landing_url");


                    switch (serviceStatus) {
                        // In service: the result goes straight to the callback and no dialog is
                        // built or shown.
                        case 1:
                            /**
                             * 서비스 중
                             */
                            if (callback != null) {
                                callback.onCompleted(result);
                            }
                            return;


                        case 2:
                            /**
                             * 점검 중
                             */
                            title = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_maintenance");
                            break;

                        case 3:
                            /**
                             * 게임 업데이트 안내
                             */
                            title = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_notice");
                            break;

                        // Notice: the only status with a cancel button, which delivers the same
                        // successful result as confirm but does not open the landing URL.
                        case 4:
                            /**
                             * 공지사항
                             */
                            title = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_notice");

                            dialog.setNegativeButton(
                                    ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_cancel"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            if (callback != null) {
                                                callback.onCompleted(result);
                                            }
                                            arg0.dismiss();
                                        }
                                    }
                            );
                            break;
                    }

                    // The confirm button is added for every status except 1, so statuses 2 and 3
                    // show a single button that cannot be skipped.
                    dialog.setPositiveButton(
                            ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The callback runs before the landing URL is opened. When
                                    // startActivity fails, for example because no app handles the
                                    // URI, the exception is logged and the callback has already
                                    // fired.
                                    if (callback != null) {
                                        callback.onCompleted(result);
                                    }

                                    if (!TextUtils.isEmpty(landingUrl)) {
                                        try {
                                            activity.startActivity(
                                                    new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl))
                                            );
                                        } catch (Exception e) {
                                            LogUtils.e(TAG, "showMaintenanceInfo landingUrl Exception", e);
                                        }
                                    } else {
                                        arg0.dismiss();
                                    }
                                }
                            }
                    );

                } else {
                    // getError() is assumed to carry the server's numeric "error" code; only
                    // ERR_NOT_EXISTED_VERSION produces a dialog.
                    if (result.getError().optInt("error") == ERR_NOT_EXISTED_VERSION) {
                        title = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_maintenance");
                        message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_maintenance_not_found");

                        dialog.setPositiveButton(
                                ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // The dialog is dismissed before the callback, which
                                        // receives a freshly built error with the fixed message
                                        // "ERR_NOT_EXISTED_VERSION" rather than the server's
                                        // message.
                                        arg0.dismiss();

                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_MAINTENANCE_INFO.getDomainCode(),
                                                    ERR_NOT_EXISTED_VERSION,
                                                    "ERR_NOT_EXISTED_VERSION"));
                                        }
                                    }
                                }
                        );

                    } else {
                        // Any other failure is re-wrapped under the SHOW domain with the server's
                        // code and message and returns before show(), so no dialog appears.
                        if(callback != null) {
                            callback.onCompleted(
                                    NcResultBuilder.buildError(NcError.Domain.SHOW_MAINTENANCE_INFO.getDomainCode(),
                                            result.getError().optInt("error"),
                                            result.getError().optString("message")));
                        }
                        return;
                    }
                }

                // A title or message left null is never set, so the builder keeps its empty
                // defaults for them.
                if (title != null) dialog.setTitle(title);
                if (message != null) dialog.setMessage(message);

                dialog.show();
            }
        });
    }


    /**
     * 점검정보를 가져온다.
     *
     * @param gameVersion  - 없어도 된다. 없는 경우 앱 버전을 사용.
     * @param languageCode - api gate에서 사용할 언어 코드.
     * @param callback     - 성공 시 복호화된 점검정보 json을 넘겨줌.
     */
    public void getMaintenanceInfo(String gameVersion,
                                   String languageCode,
                                   NcCallback callback) {

        // Public entry point: the same empty-version fallback as showMaintenanceInfo, but errors
        // are tagged GET_MAINTENANCE_INFO and no UI is involved.
        final String appVersion = TextUtils.isEmpty(gameVersion) ? NcMobileSdk.getAppVersion() : gameVersion;
        getMaintenanceInfo(NcError.Domain.GET_MAINTENANCE_INFO, appVersion, languageCode, callback);
    }

    /**
     * Chains three asynchronous steps: load the policy key, fetch the advertising id, then request
     * and decrypt the maintenance JSON. A failure at either of the first two steps is forwarded
     * unchanged and stops the chain.
     */
    private void getMaintenanceInfo(final NcError.Domain domain, final String gameVersion, final String languageCode, final NcCallback callback) {
        getPolicyKey(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {

                if (result.isSucceed()) {
                    NcUtil.getAdvertisingId(NcMobileSdk.getApplicationContext(), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            if(result.isSucceed()) {
                                // The advertising id is read from the "adid" field of the success
                                // data and sent with the maintenance request.
                                String adid = result.getData().optString("adid");
                                ConfigRequest
                                        .getMaintenanceInfo(getAppConfigType(),
                                                gameVersion,
                                                languageCode,
                                                adid,
                                                new BaseHttpRequest.Listener() {
                                                    @Override
                                                    public void onResponse(HttpResponse response) {
                                                        try {
                                                            JSONObject response_data = response.getData();
                                                            String encryptedData = response_data.optString("value");

                                                            if(TextUtils.isEmpty(encryptedData)) {

                                                                if(callback != null) {
                                                                    callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.INVALID_RESPONSE_DATA));
                                                                }
                                                                return;
                                                            }
                                                            // Decrypted with the key cached by the getPolicyKey
                                                            // step that just succeeded; the plain text must be a
                                                            // JSON object, or NcJSONObject throws JSONException.
                                                            String plainData = getDecryptData(encryptedData, mSymmetricKey);
                                                            NcJSONObject json = new NcJSONObject(plainData);

                                                            LogUtils.d(TAG, "maintenanceJson : %s", json.toString());

                                                            if(callback != null) {
                                                                // On success the callback receives the whole
                                                                // decrypted JSON, which showMaintenanceInfo reads
                                                                // for service_status, message and landing_url.
                                                                callback.onCompleted(NcResultBuilder.buildSuccess(json));
                                                            }


                                                        } catch (JSONException e) {
                                                            LogUtils.e(TAG, "getMaintenanceInfo JSONException : ", e);
                                                            if(callback != null) {
                                                                callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.INVALID_JSON_DATA));
                                                            }
                                                        } catch(Exception e) {
                                                            LogUtils.e(TAG, "getMaintenanceInfo decryption fail", e);
                                                            if(callback != null) {
                                                                callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.DECRYPTION_FAIL));
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(HttpResponse response) {
                                                        if(callback != null) {
                                                            // HTTP or transport errors carry the caller's
                                                            // domain, so the same helper serves both the show
                                                            // and get entry points.
                                                            callback.onCompleted(NcResultBuilder.buildError(domain, response));
                                                        }
                                                    }
                                                }).execute();
                            } else {
                                if(callback != null) {
                                    callback.onCompleted(result);
                                }
                            }
                        }
                    });
                } else {
                    if(callback != null) {
                        callback.onCompleted(result);
                    }
                }

            }
        });
    }




    /**
     * RSA로 암호화된 대칭형키를 개인키로 복호화하는 메소드.
     * @param cipherText - 암호문
     * @param pubKey - PKCS8 형식의 개인키
     * @return 평문
     * @throws Exception 에러
     */
    private byte[] decryptRSA(byte[] cipherText, byte[] pubKey) throws Exception {
        byte[] cipher;

        // PKCS#1 v1.5 padding; the key bytes must match the PKCS8 encoding passed by getPolicyKey,
        // or generatePrivate throws an InvalidKeySpecException.
        Cipher rsa = Cipher.getInstance("RSA/None/PKCS1Padding");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // Despite its name, pubKey is parsed as a PKCS8 private key, and decryption uses that
        // private key.
        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(pubKey));

        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        cipher = rsa.doFinal(cipherText);

        return cipher;
    }

    /**
     * 대칭형 암호화 알고리즘 AES 복호화 (키를 IV로도 사용)
     * @param cipherText 복호화 할 데이터
     * @param key 키
     * @return 복호화 된 데이터
     * @throws Exception
     */
    private byte[] decryptAES(byte[] cipherText, byte[] key) throws Exception {
        byte[] cipher;
        // The same bytes serve as key and IV. A CBC IV must be exactly 16 bytes, so only a 16-byte
        // key (AES-128) initializes without an InvalidAlgorithmParameterException.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(key));
        // doFinal checks PKCS5 padding, so a wrong key usually fails here with
        // BadPaddingException, which the callers report as DECRYPTION_FAIL.
        cipher = c.doFinal(cipherText);

        return cipher;
    }

    /**
     * Base64 로 인코딩된 AES 암호문을 복호화
     * @param cipherText 복호화 할 문자열
     * @param key 키
     * @return 복호화 된 문자열
     * @throws Exception
     */
    private String getDecryptData(String cipherText, String key) throws Exception {
        // key.getBytes() and new String use the platform default charset. A null key throws
        // NullPointerException here, and the callers' general catch turns that into
        // DECRYPTION_FAIL.
        byte[] decryptedMessage = decryptAES(Base64.decode(cipherText, Base64.NO_WRAP), key.getBytes());

        if(decryptedMessage == null) return null;
        return new String(decryptedMessage);
    }

    /**
     * Selects the server configuration variant sent with every request: 3 when NcEnvironment
     * reports the alternate store in use, otherwise 2.
     */
    private int getAppConfigType() {
        return NcEnvironment.get().isUsingOnestore() ? 3 : 2;
    }

}
