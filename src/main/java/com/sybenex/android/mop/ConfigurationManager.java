/*
 * Fetches app configuration and maintenance/update status from the configuration server's storage
 * buckets, applies settings to NcEnvironment, and reports results through NcCallback.
 * getConfiguration reads one object named by versionKey, requires api_gate and login_web in its
 * config block, returns the requested custom_data entries, and then passes the same config to
 * getMobileCustomData for SDK switches. The maintenance flows first run a whitelist check, then
 * fetch the "common" and versionKey objects in one multi-object request. They decide, in this
 * order, whitelist bypass, common maintenance window, version maintenance window, then forced or
 * optional update. getMaintenanceInfo returns that decision as JSON, while MaintenanceHandler
 * shows it as dialogs on an Activity and reports service_status once the user responds.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManager extends BaseManager {
    private static final String TAG = ConfigurationManager.class.getSimpleName();
    /**
     * volatile is required by the double-checked locking in get(), so that another thread cannot
     * see a reference to an instance whose construction has not finished.
     */
    private static volatile ConfigurationManager mInstance = null;

    /**
     * Config values are trimmed and lower-cased before they are compared with this key. A match
     * turns internal logging on, but turns map logging and SDK map custom logging off.
     */
    private static final String ENABLE_LOG_HIDDEN_KEY = "eoqkrskfk1!";

    /**
     * These are the service_status values that callers receive: 1 playable, 2 maintenance, 3
     * forced update, 4 optional update. 0 is only the starting value before a decision is made.
     */
    private static final int MOP_SERVICE_STATUS_NONE = 0; //서비스 오류 또는 서버 점검 없음
    private static final int MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE = 1; //게임 사용 가능
    private static final int MOP_SERVICE_STATUS_MAINTENANCE = 2;      //게임 서버 점검 중
    private static final int MOP_SERVICE_STATUS_FORCE_UPDATE = 3;     //게임 강제 업데이트
    private static final int MOP_SERVICE_STATUS_SELECT_UPDATE = 4;       //게임 선택 업데이트


    /**
     * Compared against the integer parsed from service.status_type. Any value other than 2 or 3 is
     * treated as no update, so the game is reported as playable.
     */
    private static final int SRV_SERVICE_UPDATE_TYPE_NONE = 1;           //업데이트 선택 또는 강제 사항 없음
    private static final int SRV_SERVICE_UPDATE_TYPE_FORCE = 2;          //게임 강제 업데이트
    private static final int SRV_SERVICE_UPDATE_TYPE_SELECT = 3;            //게임 선택 업데이트

    /**
     * Tracks progress within one maintenance evaluation. A whitelist hit sets MAINTENANCE_COMPLETE
     * early, which skips both date-window checks.
     */
    private static final int BIZ_PROCESS_STEP_MAINTENANCE_NONE = 0; //점검 프로세스 동작 전 상태
    private static final int BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE = 1; //서버 점검 상태 갱신 프로세스 완료
    private static final int BIZ_PROCESS_STEP_UPDATE_COMPLETE = 2; //업데이트 상태 갱신 프로세스 완료

    /**
     * Private so that the only instance is the one created in get().
     */
    private ConfigurationManager() {

    }

    /**
     * The first null check avoids taking the lock once the instance exists. The second check,
     * inside the lock, stops two threads that both saw null from each creating an instance.
     */
    public static ConfigurationManager get() {
        if (mInstance == null) {
            synchronized (ConfigurationManager.class) {
                if (mInstance == null) {
                    mInstance = new ConfigurationManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Asynchronously loads the object named versionKey, stores api_gate, login_web and
     * plaync_app_id in NcEnvironment, and completes the callback with the custom_data entries
     * selected by configKeyList. A null callback still lets the environment be updated.
     */
    void getConfiguration(String appId, String versionKey, List<String> configKeyList, final NcCallback callback) {
        // An empty configured bucket name falls back to appId plus ".Android"; for example, appId
        // "ABC" gives bucket "ABC.Android".
        String bucketName = NcEnvironment.get().getConfigurationBucketName();
        if (TextUtils.isEmpty(bucketName)) {
            bucketName = appId + ".Android";
        }

        // Both segments are URL-encoded. For example, bucket "ABC.Android" and versionKey "1.0.0"
        // give /storage/v1.0/buckets/ABC.Android/objects/1.0.0.
        String url = String.format("/storage/v1.0/buckets/%s/objects/%s",
            Utils.UrlEncode(bucketName),
            Utils.UrlEncode(versionKey));

        // The request uses an app-level token with no user value, so this call does not depend on
        // a signed-in user.
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);

        NcHttpRequest request = new NcHttpRequest(0, url, null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // Collects only the custom_data entries. It is returned as the success payload and
                // stays empty when custom_data is absent or no key matches.
                NcJSONObject result = new NcJSONObject();
                JSONObject customObject = null;
                try {
                    NcJSONObject data = response.getData();
                    // The object's "value" field holds JSON text that is parsed a second time. A
                    // missing or malformed value throws and ends up in the catch below as
                    // INVALID_JSON_DATA.
                    JSONObject json = new JSONObject(data.get("value").toString());
                    customObject = json.optJSONObject("config");
                    // Without a config object there is nothing to apply, so the call fails before
                    // any environment setting is changed.
                    if (customObject == null) {
                        if (callback != null) {
                            NcResult error = NcResultBuilder.buildError(NcError.Domain.GET_CONFIGURATION, NcError.Error.INVALID_JSON_DATA);
                            callback.onCompleted(error);
                        }
                        return;
                    }

                    String apiUrl;
                    // api_gate is required. It is written to NcEnvironment straight away, so a
                    // later failure such as a missing login_web still leaves the new API URL in
                    // place.
                    if (!TextUtils.isEmpty(customObject.optString("api_gate"))) {
                        apiUrl = customObject.optString("api_gate");
                        NcEnvironment.get().setApiUrl(apiUrl);
                    } else {
                        if (callback != null) {
                            NcResult error = NcResultBuilder.buildError(NcError.Domain.GET_CONFIGURATION, NcError.Error.INVALID_JSON_DATA);
                            callback.onCompleted(error);
                        }
                        return;
                    }

                    String loginWebUrl;
                    // login_web is checked only after api_gate has been stored. Its absence
                    // produces the same INVALID_JSON_DATA error as a missing config.
                    if (!TextUtils.isEmpty(customObject.optString("login_web"))) {
                        loginWebUrl = customObject.optString("login_web");
                        NcEnvironment.get().setLoginWebUrl(loginWebUrl);
                    } else {
                        if (callback != null) {
                            NcResult error = NcResultBuilder.buildError(NcError.Domain.GET_CONFIGURATION, NcError.Error.INVALID_JSON_DATA);
                            callback.onCompleted(error);
                        }
                        return;
                    }

                    String playncAppId;
                    // plaync_app_id is optional. When it is empty, the previously set app id is
                    // kept and no error is raised.
                    if (!TextUtils.isEmpty(customObject.optString("plaync_app_id"))) {
                        playncAppId = customObject.optString("plaync_app_id");
                        NcEnvironment.get().setPlayncAppId(playncAppId);
                    }

                    // customObject is reused for the nested custom_data block. For that reason
                    // getMobileCustomData rereads "config" from json rather than using this
                    // variable.
                    customObject = customObject.optJSONObject("custom_data");
                    if (customObject != null) {
                        Iterator<?> keys = customObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            // Only keys listed in configKeyList are copied. For example, list
                            // ["a","c"] against custom_data {a:1,b:2} yields {a:"1"}. A listed key
                            // absent from custom_data is simply left out.
                            if (configKeyList != null) {
                                for (int i = 0; i < configKeyList.size(); i++) {
                                    if (key.equals(configKeyList.get(i))) {
                                        // optString turns every value into text, so numbers and
                                        // nested objects reach the caller as strings.
                                        result.put(key, customObject.optString(key));
                                    }
                                }
                            } else {
                                // A null configKeyList means every custom_data entry is returned.
                                // An empty, non-null list returns nothing.
                                result.put(key, customObject.optString(key));
                            }
                        }
                    }

                    // Runs after the required fields are stored and the result is built. A
                    // JSONException thrown here still goes to the catch, so the caller gets an
                    // error even though the environment was already updated.
                    getMobileCustomData(json.optJSONObject("config"));
                } catch (Exception e) {
                    // Every parse or apply failure in this block maps to INVALID_JSON_DATA,
                    // whatever its real cause. The early return keeps the success callback from
                    // also firing.
                    LogUtils.e(TAG, "Exception : ", e);
                    if (callback != null) {
                        NcResult error = NcResultBuilder.buildError(NcError.Domain.GET_CONFIGURATION, NcError.Error.INVALID_JSON_DATA);
                        callback.onCompleted(error);
                    }
                    return;
                }

                // Reached only when no check above returned early, so the callback fires exactly
                // once per response.
                if (callback != null) {
                    NcResult success = NcResultBuilder.buildSuccess(result);
                    callback.onCompleted(success);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (callback != null) {
                    NcResult error = NcResultBuilder.buildError(NcError.Domain.GET_CONFIGURATION, response);
                    callback.onCompleted(error);
                }
            }
        });
        // Sends the request to the configuration server host instead of the API gateway that the
        // response itself may have just updated.
        request.setHost(NcEnvironment.get().getConfigurationServerUrl());
        request.execute();
    }

    /**
     * Applies the optional ncmobile_custom_data block to NcEnvironment. When the block is absent,
     * nothing is changed. Each key is handled on its own, and most keys leave the current value
     * untouched when they are empty.
     */
    private void getMobileCustomData(JSONObject jsonConfig) throws JSONException {
        JSONObject customDataObject = jsonConfig.optJSONObject("ncmobile_custom_data");
        if (customDataObject != null) {
            // enable_log: internal logging is on only when the trimmed, lower-cased value equals
            // ENABLE_LOG_HIDDEN_KEY. An empty or missing value turns it off.
            String data = customDataObject.optString("enable_log");
            if (!TextUtils.isEmpty(data)) {
                data = data.trim().toLowerCase();
                NcEnvironment.get().setInternalEnableLog(data.equals(ENABLE_LOG_HIDDEN_KEY));
            } else {
                NcEnvironment.get().setInternalEnableLog(false);
            }

            data = customDataObject.optString("use_map_log");
            if (!TextUtils.isEmpty(data)) {
                data = data.trim().toLowerCase();
                // This switch works the opposite way from enable_log. Map logging stays on unless
                // the value matches the key, and it is also on when the value is empty.
                NcEnvironment.get().setEnableMapLog(!data.equals(ENABLE_LOG_HIDDEN_KEY));
            } else {
                NcEnvironment.get().setEnableMapLog(true);
            }

            data = customDataObject.optString("use_private_custom_log");
            if (!TextUtils.isEmpty(data)) {
                data = data.trim().toLowerCase();
                // Same inverted rule as use_map_log, applied to the SDK map custom log.
                NcEnvironment.get().setEnableSdkMapCustomLog(!data.equals(ENABLE_LOG_HIDDEN_KEY));
            } else {
                NcEnvironment.get().setEnableSdkMapCustomLog(true);
            }

            // optInt returns 0 for a missing or non-numeric value. Any value below 1000 falls back
            // to 30000; for example, 500 becomes 30000 and 2000 is kept as 2000.
            int timeout = customDataObject.optInt("api_gate_timeout");
            if (timeout >= 1000) {
                NcEnvironment.get().setApiGateTimeout(customDataObject.optInt("api_gate_timeout"));
            } else {
                NcEnvironment.get().setApiGateTimeout(30000);
            }

            // Same floor of 1000 as the api_gate timeout, but with a 5000 fallback; for example, 0
            // becomes 5000.
            timeout = customDataObject.optInt("api_gate_map_log_timeout");
            if (timeout >= 1000) {
                NcEnvironment.get().setApiGateMapLogTimeout(customDataObject.optInt("api_gate_map_log_timeout"));
            } else {
                NcEnvironment.get().setApiGateMapLogTimeout(5000);
            }

            // Stored only when the value is non-empty, so an empty entry keeps any earlier URL.
            data = customDataObject.optString("refund_contact_url");
            if (!TextUtils.isEmpty(data)) {
                NcEnvironment.get().setRefundContactUrl(data);
            }

            // Only "true" or "false", ignoring case, change the flag. Any other text, such as
            // "yes", leaves the current setting as it is.
            data = customDataObject.optString("refund_contact_url_sso_enabled");
            if (!TextUtils.isEmpty(data)) {
                if (data.equalsIgnoreCase("false")) {
                    NcEnvironment.get().setRefundContactUrlSsoEnabled(false);
                } else if (data.equalsIgnoreCase("true")) {
                    NcEnvironment.get().setRefundContactUrlSsoEnabled(true);
                }
            }

            // 0 means missing or unparseable, so it never overwrites an existing pg_id.
            int pgId = customDataObject.optInt("pg_id");
            if (pgId != 0) {
                NcEnvironment.get().setPgId(pgId);
            }

            // Store URLs are stored as-is without trimming, and only when they are non-empty.
            data = customDataObject.optString("store_app_url");
            if (!TextUtils.isEmpty(data)) {
                NcEnvironment.get().setStoreAppUrl(data);
            }

            data = customDataObject.optString("store_web_url");
            if (!TextUtils.isEmpty(data)) {
                NcEnvironment.get().setStoreWebUrl(data);
            }

            // The AID is upper-cased but not trimmed, so surrounding spaces are kept.
            data = customDataObject.optString("one_store_aid");
            if (!TextUtils.isEmpty(data)) {
                data = data.toUpperCase();
                NcEnvironment.get().setOneStoreAID(data);
            }

            // Test payment is enabled only by "true" after trimming and lower-casing. Any other
            // non-empty value disables it, and an empty value leaves it unchanged.
            data = customDataObject.optString("one_store_test_payment");
            if (!TextUtils.isEmpty(data)) {
                data = data.trim().toLowerCase();
                NcEnvironment.get().setOneStoreTestPayment(data.equals("true"));
            }

            // The license key is passed through unchanged, with no trimming or case change.
            data = customDataObject.optString("one_store_license_key");
            if (!TextUtils.isEmpty(data)) {
                NcEnvironment.get().setOneStoreLicenseKey(data);
            }

            // A positive count is applied in memory and also saved with NcPreference so that it
            // can be read later. Zero or negative values are ignored.
            int maxCount = customDataObject.optInt("map_log_max_count");
            if (maxCount > 0) {
                NcEnvironment.get().setMapLogMaxCount(maxCount);
                NcPreference.putMapLogMaxCount(maxCount);
            }

            data = customDataObject.optString("latency_server_url");
            if (!TextUtils.isEmpty(data)) {
                NcEnvironment.get().setLatencyServerUrl(data);
            }
        }
    }

    /**
     * Each call creates a new MaintenanceHandler, so dialog state and results are never shared
     * between calls.
     */
    void showMaintenanceInfo(String appId, String versionKey, String languageCode, Activity activity, NcCallback callback) {
        MaintenanceHandler handler = new MaintenanceHandler(appId, versionKey, languageCode, activity, callback);
        handler.execute();
    }

    /**
     * Reports maintenance and update status as JSON, without any UI. The whitelist check always
     * runs first, and the status request is sent from its callback whether that check succeeds or
     * fails.
     */
    void getMaintenanceInfo(final String appId, final String versionKey, final String languageCode, final NcCallback callback) {
        // Created once here and filled in by getMaintenanceProcess. It becomes the success
        // payload.
        final NcJSONObject resultJson = new NcJSONObject();

        getCheckWhitelist(new BaseHttpRequest.Listener() {
            // Kept as a field of the listener so that both callbacks can pass it along. It stays
            // false unless the server replies exactly "1".
            boolean whitelistFlag = false;

            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();
                // Only the string "1" counts as whitelisted; "true" or 1 returned under another
                // key would not.
                whitelistFlag = data.optString("whitelist_flag").equals("1");
                LogUtils.d(TAG, "getCheckWhiteList result %b: ", whitelistFlag);

                getMaintenanceProcess(appId, versionKey, languageCode, resultJson, whitelistFlag, callback);
            }

            @Override
            public void onError(HttpResponse response) {
                LogUtils.e(TAG, "getCheckWhiteList Error: %s", response.getError().toString());

                // A failed whitelist check does not stop the flow. The device is simply treated as
                // not whitelisted.
                getMaintenanceProcess(appId, versionKey, languageCode, resultJson, whitelistFlag, callback);
            }
        });
    }

    /**
     * Fetches the "common" object and the versionKey object in one request, then decides
     * service_status. It completes the callback exactly once, with either a result or an error.
     */
    private void getMaintenanceProcess(String appId, String versionKey, final String languageCode, final NcJSONObject resultJson, final boolean whitelistFlag, final NcCallback callback) {
        StringBuilder urlSb = new StringBuilder("/storage/v1.0/buckets/objects;multi?");
        String bucketName = NcEnvironment.get().getConfigurationBucketName();
        if (TextUtils.isEmpty(bucketName)) {
            bucketName = appId + ".Android";
        }
        // Produces repeated bucket_name/object_name pairs, for example
        // ...objects;multi?bucket_name=ABC.Android&object_name=common&bucket_name=ABC.Android&object_name=1.0.0.
        // The response array follows this order.
        urlSb.append("bucket_name=")
            .append(Utils.UrlEncode(bucketName))
            .append("&object_name=")
            .append("common")
            .append("&bucket_name=")
            .append(Utils.UrlEncode(bucketName))
            .append("&object_name=")
            .append(Utils.UrlEncode(versionKey));

        String url = urlSb.toString();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);

        // The array response type makes the data arrive under NcJSONObject.KEY_ARRAY instead of as
        // a plain object.
        NcHttpRequest request = new NcHttpRequest(0, url, null, accessToken, null, BaseHttpRequest.ResponseType.array, new BaseHttpRequest.Listener() {
            // These fields belong to a listener created for each request, so concurrent calls do
            // not share state.
            int mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_NONE;

            boolean mSrvServiceStatus = false;    //서버의 Service 사용여부 false = no use / true = use
            int mMopServiceStatus = MOP_SERVICE_STATUS_NONE;    //APP_PKG_NAME + APP_VERSION의 서버 상태값

            int mSrvUpdateType = SRV_SERVICE_UPDATE_TYPE_NONE;     //서버의 Service 업데이트 타입 1 = none / 2 = force / 3 = select

            String mMaintenanceMessage = null;
            String mVersionMessage = null;
            String mServiceMessage = null;


            String mMaintenanceStartDate = null;
            String mMaintenanceEndDate = null;
            String mVersionStartDate = null;
            String mVersionEndDate = null;

            String mLandingUrl = null;

            @Override
            public void onResponse(HttpResponse response) {
                try {
                    NcJSONObject data = response.getData();
                    JSONArray array = data.optJSONArray(NcJSONObject.KEY_ARRAY);
                    LogUtils.d(TAG, "%s", array);

                    // Index 0 is the "common" object, with game-wide maintenance, and index 1 is
                    // the versionKey object. An array shorter than two entries throws and is
                    // reported as INVALID_RESPONSE_DATA.
                    JSONObject maintenanceObject = new JSONObject(array.get(0).toString());
                    JSONObject versionJson = new JSONObject(array.get(1).toString());
                    //Game Server Maintenance Info
                    maintenanceObject = maintenanceObject.optJSONObject("game_maintenance");
                    String maintenanceStartDate = maintenanceObject.optString("start_date");
                    String maintenanceEndDate = maintenanceObject.optString("end_date");

                    if (!TextUtils.isEmpty(maintenanceStartDate)) {
                        mMaintenanceStartDate = maintenanceObject.optString("start_date");
                    }
                    if (!TextUtils.isEmpty(maintenanceEndDate)) {
                        mMaintenanceEndDate = maintenanceObject.optString("end_date");
                    }

                    // Keeps every translation so that en_US can be the fallback. An exact
                    // languageCode match wins; for example, "ko_KR" picks the ko_KR text, and
                    // "fr_FR" with only en_US and ko_KR falls back to en_US.
                    NcJSONObject messageRawObj = new NcJSONObject();
                    JSONObject messageObj = maintenanceObject.optJSONObject("message");
                    if (messageObj != null) {
                        Iterator<?> keys = messageObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            messageRawObj.put(key, messageObj.optString(key));

                            if (!TextUtils.isEmpty(languageCode)) {
                                if (languageCode.equals(key)) {
                                    mMaintenanceMessage = messageObj.optString(key);
                                }
                            }
                        }
                    }
                    // If neither languageCode nor en_US is present, optString leaves the message
                    // as an empty string.
                    if (TextUtils.isEmpty(mMaintenanceMessage)) {
                        mMaintenanceMessage = messageRawObj.optString("en_US");
                    }

                    //APP Server Maintenance Info
                    JSONObject versionObject = versionJson.optJSONObject("game_maintenance");
                    String versionStartDate = versionObject.optString("start_date");
                    String versionEndDate = versionObject.optString("end_date");
                    if (!TextUtils.isEmpty(versionStartDate)) {
                        mVersionStartDate = versionObject.optString("start_date");
                    }
                    if (!TextUtils.isEmpty(versionEndDate)) {
                        mVersionEndDate = versionObject.optString("end_date");
                    }

                    messageRawObj = new NcJSONObject();
                    messageObj = versionObject.optJSONObject("message");
                    if (messageObj != null) {
                        Iterator<?> keys = messageObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            messageRawObj.put(key, messageObj.optString(key));

                            if (!TextUtils.isEmpty(languageCode)) {
                                if (languageCode.equals(key)) {
                                    mVersionMessage = messageObj.optString(key);
                                }
                            }
                        }
                    }
                    if (TextUtils.isEmpty(mVersionMessage)) {
                        mVersionMessage = messageRawObj.optString("en_US");
                    }


                    //Service App Service Info
                    versionObject = versionJson.optJSONObject("service");
                    // Boolean.valueOf gives true only for "true", ignoring case; any other
                    // non-empty text gives false.
                    if (!TextUtils.isEmpty(versionObject.optString("status"))) {
                        mSrvServiceStatus = Boolean.valueOf(versionObject.optString("status"));
                    }
                    if (!TextUtils.isEmpty(versionObject.optString("status_type"))) {
                        // Integer.valueOf throws on non-numeric text such as "force", and the
                        // response is then reported as INVALID_RESPONSE_DATA.
                        mSrvUpdateType = Integer.valueOf(versionObject.optString("status_type"));
                    }
                    //Service App Update URL

                    if (!TextUtils.isEmpty(versionObject.optString("landing_url"))) {
                        // The landing URL is trimmed because it is later handed to the app store
                        // or browser.
                        mLandingUrl = versionObject.optString("landing_url").trim();
                    }

                    //Service App Maintenance Info
                    messageRawObj = new NcJSONObject();
                    // close_message is the text shown for forced or optional updates. It uses the
                    // same language selection and en_US fallback as above.
                    messageObj = versionObject.optJSONObject("close_message");
                    if (messageObj != null) {
                        Iterator<?> keys = messageObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            messageRawObj.put(key, messageObj.optString(key));

                            if (!TextUtils.isEmpty(languageCode)) {
                                if (languageCode.equals(key)) {
                                    mServiceMessage = messageObj.optString(key);
                                }
                            }
                        }
                    }
                    if (TextUtils.isEmpty(mServiceMessage)) {
                        mServiceMessage = messageRawObj.optString("en_US");
                    }

                    // A whitelisted device skips both maintenance windows but still goes through
                    // the update-type check below.
                    if (whitelistFlag) {
                        mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                        mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE;
                        resultJson.put("service_status", mMopServiceStatus);
                    }

                    if (mBizProcessStep != BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE) {
                        //게임 서버 점검 판단.
                        String responseServerDate = response.getRequest().getResponseServerDate();
                        LogUtils.d(TAG, "getMaintenanceInfo [responseServerDate=%s] : ", responseServerDate);
                        Date nowDate = Utils.convertRFC1123ToDate(responseServerDate);
                        if (nowDate == null) {
                            nowDate = new Date(System.currentTimeMillis());
                        }
                        Date startDate;
                        Date endDate;
                        // A window counts only when both start and end are present. A start date
                        // with no end date is ignored.
                        if (!TextUtils.isEmpty(mMaintenanceStartDate) && !TextUtils.isEmpty(mMaintenanceEndDate)) {
                            startDate = Utils.convertUtcToDate(mMaintenanceStartDate);
                            endDate = Utils.convertUtcToDate(mMaintenanceEndDate);

                            // The bounds are strict. With a window from 10:00 to 11:00, a server
                            // time of 10:30 means maintenance, while exactly 10:00 or 11:00 counts
                            // as playable.
                            if (nowDate.after(startDate) && nowDate.before(endDate)) {
                                mMopServiceStatus = MOP_SERVICE_STATUS_MAINTENANCE;
                                resultJson.put("service_status", mMopServiceStatus);
                                resultJson.put("message", mMaintenanceMessage);
                            } else {
                                mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                                resultJson.put("service_status", mMopServiceStatus);
                            }
                        } else {
                            // Only the status is set here. service_status is written later by the
                            // update check, because the status is not maintenance at this point.
                            mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                        }

                        //게임 서버 점검이 아닌 경우 업데이트 판단.
                        if (mMopServiceStatus != MOP_SERVICE_STATUS_MAINTENANCE) {
                            if (!TextUtils.isEmpty(mVersionStartDate) && !TextUtils.isEmpty(mVersionEndDate)) {
                                startDate = Utils.convertUtcToDate(mVersionStartDate);
                                endDate = Utils.convertUtcToDate(mVersionEndDate);

                                if (nowDate.after(startDate) && nowDate.before(endDate)) {
                                    mMopServiceStatus = MOP_SERVICE_STATUS_MAINTENANCE;
                                    resultJson.put("service_status", mMopServiceStatus);
                                    resultJson.put("message", mVersionMessage);
                                } else {
                                    mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                                    resultJson.put("service_status", mMopServiceStatus);
                                }
                            } else {
                                mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                                resultJson.put("service_status", mMopServiceStatus);
                            }
                        }
                    }
                    mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE;

                    // Maintenance returns early, so an update type is never reported while
                    // maintenance is active.
                    if (mMopServiceStatus == MOP_SERVICE_STATUS_MAINTENANCE) {
                        if (callback != null) {
                            NcResult success = NcResultBuilder.buildSuccess(resultJson);
                            callback.onCompleted(success);
                        }
                        return;
                    }

                    // Update results also carry landing_url, which may be null when the server
                    // sent none, and the close_message text.
                    if (mSrvUpdateType == SRV_SERVICE_UPDATE_TYPE_FORCE) {
                        mMopServiceStatus = MOP_SERVICE_STATUS_FORCE_UPDATE;
                        resultJson.put("service_status", mMopServiceStatus);
                        resultJson.put("landing_url", mLandingUrl);
                        resultJson.put("message", mServiceMessage);
                    } else if (mSrvUpdateType == SRV_SERVICE_UPDATE_TYPE_SELECT) {
                        mMopServiceStatus = MOP_SERVICE_STATUS_SELECT_UPDATE;
                        resultJson.put("service_status", mMopServiceStatus);
                        resultJson.put("landing_url", mLandingUrl);
                        resultJson.put("message", mServiceMessage);
                    } else {
                        mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                        resultJson.put("service_status", mMopServiceStatus);
                    }

                    if (callback != null) {
                        NcResult success = NcResultBuilder.buildSuccess(resultJson);
                        callback.onCompleted(success);
                    }

                } catch (Exception e) {
                    // Covers parse failures, missing objects and a bad status_type. All of them
                    // become INVALID_RESPONSE_DATA, unlike getConfiguration's INVALID_JSON_DATA.
                    LogUtils.e(TAG, "Exception : ", e);
                    if (callback != null) {
                        NcResult error = NcResultBuilder.buildError(NcError.Domain.GET_MAINTENANCE_INFO, NcError.Error.INVALID_RESPONSE_DATA);
                        callback.onCompleted(error);
                    }
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // A failed status request ends the flow with the HTTP error; no fallback status is
                // assumed.
                if (callback != null) {
                    NcResult error = NcResultBuilder.buildError(NcError.Domain.GET_MAINTENANCE_INFO, response);
                    callback.onCompleted(error);
                }
            }
        });

        request.setHost(NcEnvironment.get().getConfigurationServerUrl());
        request.execute();
    }

    /**
     * Asks the configuration server whether this device is whitelisted, identified by app id and
     * MAC address, and forwards the raw response to listener. The listener reads whitelist_flag
     * itself.
     */
    private void getCheckWhitelist(BaseHttpRequest.Listener listener) {
        // The MAC address obtained through Utils is the value the server checks against its
        // whitelist.
        String macAddress = Utils.getMacAddress(NcMobileSdk.getApplicationContext());

        NcJSONObject paramJSONObject = new NcJSONObject();
        paramJSONObject.put("app_id", NcMobileSdk.getAppId());
        paramJSONObject.put("platform_type", 1);
        paramJSONObject.put("check_value", macAddress);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);

        // The wrapper only forwards both outcomes, and a null listener makes the request
        // fire-and-forget.
        NcHttpRequest request = new NcHttpRequest(1, "/mobile_config/v1.0/whitelist/check", paramJSONObject, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (listener != null) {
                    listener.onError(response);
                }
            }
        });
        request.setHost(NcEnvironment.get().getConfigurationServerUrl());
        request.execute();
    }

    /**
     * Runs the same maintenance decision as getMaintenanceProcess but presents it to the user
     * through AlertDialogs on mActivity. A non-error callback arrives only after the dialog is
     * answered, carrying just service_status. The instance holds state across its asynchronous
     * steps and is meant for a single run.
     */
    class MaintenanceHandler {
        private NcCallback mCallback = null;
        private Activity mActivity = null;

        /**
         * The whitelist sets this to MAINTENANCE_COMPLETE before the date checks, which makes the
         * evaluation skip them.
         */
        int mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_NONE;

        boolean mSrvServiceStatus = false;    //서버의 Service 사용여부 false = no use / true = use
        int mMopServiceStatus = MOP_SERVICE_STATUS_NONE;    //APP_PKG_NAME + APP_VERSION의 서버 상태값

        int mSrvUpdateType = SRV_SERVICE_UPDATE_TYPE_NONE;     //서버의 Service 업데이트 타입 1 = none / 2 = force / 3 = select

        String mMaintenanceMessage = null;
        String mVersionMessage = null;
        /**
         * Shown in the force or optional update dialogs, taken from close_message.
         */
        String mViewServiceMessage = null;
        /**
         * Set to either the common or the version maintenance message, depending on which window
         * matched. It is shown in the maintenance dialog.
         */
        String mViewMaintenanceMessage = null;

        String mMaintenanceStartDate = null;
        String mMaintenanceEndDate = null;
        String mVersionStartDate = null;
        String mVersionEndDate = null;

        /**
         * Read by showAppStore after the user confirms an update. When it is empty, no store page
         * is opened.
         */
        String mLandingUrl = null;
        /**
         * Written by the whitelist callback and read later by the status callback, so the two
         * requests must run in this order.
         */
        boolean mWhitelistFlag = false;

        String mAppId = null;
        String mAppVersion = null;
        String mLanguageCode = null;

        /**
         * The activity must remain valid until the dialogs are shown, because it is used both to
         * build them and to start the store intent.
         */
        public MaintenanceHandler(String appId, String versionKey, String languageCode, Activity activity, NcCallback callback) {
            mAppId = appId;
            mAppVersion = versionKey;
            mLanguageCode = languageCode;
            mCallback = callback;
            mActivity = activity;
        }

        public void execute(){
            showMaintenanceInfo();
        }

        /**
         * The status request is sent from inside both whitelist callbacks, so the flag is always
         * settled before showMaintenanceProcess reads it.
         */
        void showMaintenanceInfo(){
            getCheckWhitelist(new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject data = response.getData();
                    mWhitelistFlag = data.optString("whitelist_flag").equals("1");
                    LogUtils.d(TAG, "getCheckWhitelist result %b: ", mWhitelistFlag);

                    showMaintenanceProcess();
                }

                @Override
                public void onError(HttpResponse response) {
                    // A whitelist failure is only logged, and the device goes on as not
                    // whitelisted.
                    LogUtils.e(TAG, "getCheckWhitelist Error: %s", response.getError().toString());

                    showMaintenanceProcess();
                }
            });


        }

        /**
         * Builds the same two-object request as getMaintenanceProcess, using this handler's app id
         * and version. It stores the parsed values in handler fields so the dialog methods can use
         * them.
         */
        private void showMaintenanceProcess() {
            final NcJSONObject resultJson = new NcJSONObject();

            StringBuilder urlSb = new StringBuilder("/storage/v1.0/buckets/objects;multi?");
            String bucketName = NcEnvironment.get().getConfigurationBucketName();
            if (TextUtils.isEmpty(bucketName)) {
                bucketName = mAppId + ".Android";
            }
            urlSb.append("bucket_name=")
                .append(Utils.UrlEncode(bucketName))
                .append("&object_name=")
                .append("common")
                .append("&bucket_name=")
                .append(Utils.UrlEncode(bucketName))
                .append("&object_name=")
                .append(Utils.UrlEncode(mAppVersion));

            String url = urlSb.toString();
            NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);

            NcHttpRequest request = new NcHttpRequest(0, url, null, accessToken, null, BaseHttpRequest.ResponseType.array, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        NcJSONObject data = response.getData();
                        JSONArray array = data.optJSONArray(NcJSONObject.KEY_ARRAY);
                        LogUtils.d(TAG, "%s", array);

                        // Same layout as in getMaintenanceProcess: index 0 is "common" and index 1
                        // is the version object. The parsing steps that follow are identical.
                        JSONObject maintenanceObject = new JSONObject(array.get(0).toString());
                        JSONObject versionJson = new JSONObject(array.get(1).toString());
                        //Game Server Maintenance Info
                        maintenanceObject = maintenanceObject.optJSONObject("game_maintenance");
                        String maintenanceStartDate = maintenanceObject.optString("start_date");
                        String maintenanceEndDate = maintenanceObject.optString("end_date");

                        if (!TextUtils.isEmpty(maintenanceStartDate)) {
                            mMaintenanceStartDate = maintenanceObject.optString("start_date");
                        }
                        if (!TextUtils.isEmpty(maintenanceEndDate)) {
                            mMaintenanceEndDate = maintenanceObject.optString("end_date");
                        }

                        NcJSONObject messageRawObj = new NcJSONObject();
                        JSONObject messageObj = maintenanceObject.optJSONObject("message");
                        if (messageObj != null) {
                            Iterator<?> keys = messageObj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next().toString();
                                messageRawObj.put(key, messageObj.optString(key));

                                if (!TextUtils.isEmpty(mLanguageCode)) {
                                    if (mLanguageCode.equals(key)) {
                                        mMaintenanceMessage = messageObj.optString(key);
                                    }
                                }
                            }
                        }
                        if (TextUtils.isEmpty(mMaintenanceMessage)) {
                            mMaintenanceMessage = messageRawObj.optString("en_US");
                        }

                        //APP Server Maintenance Info
                        JSONObject versionObject = versionJson.optJSONObject("game_maintenance");
                        String versionStartDate = versionObject.optString("start_date");
                        String versionEndDate = versionObject.optString("end_date");
                        if (!TextUtils.isEmpty(versionStartDate)) {
                            mVersionStartDate = versionObject.optString("start_date");
                        }
                        if (!TextUtils.isEmpty(versionEndDate)) {
                            mVersionEndDate = versionObject.optString("end_date");
                        }

                        messageRawObj = new NcJSONObject();
                        messageObj = versionObject.optJSONObject("message");
                        if (messageObj != null) {
                            Iterator<?> keys = messageObj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next().toString();
                                messageRawObj.put(key, messageObj.optString(key));

                                if (!TextUtils.isEmpty(mLanguageCode)) {
                                    if (mLanguageCode.equals(key)) {
                                        mVersionMessage = messageObj.optString(key);
                                    }
                                }
                            }
                        }
                        if (TextUtils.isEmpty(mVersionMessage)) {
                            mVersionMessage = messageRawObj.optString("en_US");
                        }


                        //Service App Service Info
                        versionObject = versionJson.optJSONObject("service");
                        if (!TextUtils.isEmpty(versionObject.optString("status"))) {
                            mSrvServiceStatus = Boolean.valueOf(versionObject.optString("status"));
                        }
                        if (!TextUtils.isEmpty(versionObject.optString("status_type"))) {
                            mSrvUpdateType = Integer.valueOf(versionObject.optString("status_type"));
                        }
                        //Service App Update URL

                        if (!TextUtils.isEmpty(versionObject.optString("landing_url"))) {
                            mLandingUrl = versionObject.optString("landing_url").trim();
                        }

                        //Service App Maintenance Info
                        messageRawObj = new NcJSONObject();
                        messageObj = versionObject.optJSONObject("close_message");
                        if (messageObj != null) {
                            Iterator<?> keys = messageObj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next().toString();
                                messageRawObj.put(key, messageObj.optString(key));

                                if (!TextUtils.isEmpty(mLanguageCode)) {
                                    if (mLanguageCode.equals(key)) {
                                        mViewServiceMessage = messageObj.optString(key);
                                    }
                                }
                            }
                        }
                        // The same en_US fallback applies. With no usable translation, the update
                        // dialog shows an empty message.
                        if (TextUtils.isEmpty(mViewServiceMessage)) {
                            mViewServiceMessage = messageRawObj.optString("en_US");
                        }

                    } catch (Exception e) {
                        // Parse failures here are reported as INVALID_JSON_DATA under
                        // SHOW_MAINTENANCE_INFO, and no dialog is shown.
                        LogUtils.e(TAG, "Exception : ", e);
                        if(mCallback != null){
                            NcResult error = NcResultBuilder.buildError(NcError.Domain.SHOW_MAINTENANCE_INFO, NcError.Error.INVALID_JSON_DATA);
                            mCallback.onCompleted(error);
                        }
                        return;
                    }

                    // This decision sits outside the try block, so it works only on fields that
                    // were fully parsed above.
                    if (mWhitelistFlag) {
                        mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                        mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE;
                        resultJson.put("service_status", mMopServiceStatus);
                    }

                    if (mBizProcessStep != BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE) {
                        //게임 서버 점검 판단.
                        String responseServerDate = response.getRequest().getResponseServerDate();
                        LogUtils.d(TAG, "showMaintenanceInfo [responseServerDate=%s]", responseServerDate);
                        Date nowDate = Utils.convertRFC1123ToDate(responseServerDate);
                        if (nowDate == null) {
                            nowDate = new Date(System.currentTimeMillis());
                        }
                        Date startDate;
                        Date endDate;
                        if (!TextUtils.isEmpty(mMaintenanceStartDate) && !TextUtils.isEmpty(mMaintenanceEndDate)) {
                            startDate = Utils.convertUtcToDate(mMaintenanceStartDate);
                            endDate = Utils.convertUtcToDate(mMaintenanceEndDate);

                            if (nowDate.after(startDate) && nowDate.before(endDate)) {
                                mMopServiceStatus = MOP_SERVICE_STATUS_MAINTENANCE;
                                resultJson.put("service_status", mMopServiceStatus);
                                // Only the message to display is recorded here. The title is
                                // chosen later in checkShowMaintenance.
                                mViewMaintenanceMessage = mMaintenanceMessage;
                            } else {
                                mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                                resultJson.put("service_status", mMopServiceStatus);
                            }
                        } else {
                            mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                            resultJson.put("service_status", mMopServiceStatus);
                        }

                        //게임 서버 점검이 아닌 경우 업데이트 판단.
                        if (mMopServiceStatus != MOP_SERVICE_STATUS_MAINTENANCE) {
                            if (!TextUtils.isEmpty(mVersionStartDate) && !TextUtils.isEmpty(mVersionEndDate)) {
                                startDate = Utils.convertUtcToDate(mVersionStartDate);
                                endDate = Utils.convertUtcToDate(mVersionEndDate);

                                if (nowDate.after(startDate) && nowDate.before(endDate)) {
                                    mMopServiceStatus = MOP_SERVICE_STATUS_MAINTENANCE;
                                    resultJson.put("service_status", mMopServiceStatus);
                                    // A matching version window shows the version message in the
                                    // same maintenance dialog.
                                    mViewMaintenanceMessage = mVersionMessage;
                                } else {
                                    mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                                    resultJson.put("service_status", mMopServiceStatus);
                                }
                            } else {
                                mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                                resultJson.put("service_status", mMopServiceStatus);
                            }
                        }
                    }
                    mBizProcessStep = BIZ_PROCESS_STEP_MAINTENANCE_COMPLETE;

                    // Maintenance goes straight to the dialog, so the update type is never
                    // considered.
                    if (mMopServiceStatus == MOP_SERVICE_STATUS_MAINTENANCE) {
                        checkShowMaintenance();
                        return;
                    }

                    if (mSrvUpdateType == SRV_SERVICE_UPDATE_TYPE_FORCE) {
                        mMopServiceStatus = MOP_SERVICE_STATUS_FORCE_UPDATE;
                        resultJson.put("service_status", mMopServiceStatus);
                    } else if (mSrvUpdateType == SRV_SERVICE_UPDATE_TYPE_SELECT) {
                        mMopServiceStatus = MOP_SERVICE_STATUS_SELECT_UPDATE;
                        resultJson.put("service_status", mMopServiceStatus);
                    } else {
                        mMopServiceStatus = MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE;
                        resultJson.put("service_status", mMopServiceStatus);
                    }
                    // service_status is now 1, 3 or 4, and checkShowMaintenance routes each one to
                    // the callback or a dialog.
                    checkShowMaintenance();
                }

                @Override
                public void onError(HttpResponse response) {
                    // When the error body's "error" field is 3010, a maintenance dialog with the
                    // not-found text is shown, and the error is delivered only after the user
                    // closes it. Every other error goes to the callback at once.
                    if (response.getError().optInt("error") == 3010) {
                        showMaintenanceErrorDialog(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_maintenance"),
                            ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_maintenance_not_found"),
                            response);
                    } else {
                        if (mCallback != null) {
                            NcResult error = NcResultBuilder.buildError(NcError.Domain.SHOW_MAINTENANCE_INFO, response);
                            mCallback.onCompleted(error);
                        }
                    }
                }
            });

            request.setHost(NcEnvironment.get().getConfigurationServerUrl());
            request.execute();
        }

        /**
         * Routes the final status. Playable completes immediately. Maintenance and forced update
         * use a single-button dialog, and optional update uses a confirm/cancel dialog.
         */
        private void checkShowMaintenance(){
            if (mMopServiceStatus == MOP_SERVICE_STATUS_MAINTENANCE) {
                showCommonMaintenanceDialog(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_maintenance"), mViewMaintenanceMessage);
            } else if (mMopServiceStatus == MOP_SERVICE_STATUS_PLAY_GAME_IS_POSSIBLE) {
                successResponse();
            } else if (mMopServiceStatus == MOP_SERVICE_STATUS_FORCE_UPDATE) {
                showCommonMaintenanceDialog(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_notice"), mViewServiceMessage);
            } else if (mMopServiceStatus == MOP_SERVICE_STATUS_SELECT_UPDATE) {
                showSelectUpdateMaintenanceDialog(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_notice"), mViewServiceMessage);
            }
        }

        /**
         * Used for both maintenance and forced update. The callback fires once, through either the
         * confirm button or a cancel. dismiss() does not fire the cancel listener, so the two
         * paths do not overlap.
         */
        private void showCommonMaintenanceDialog(String title, String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The callback is delivered before the store is launched, so the caller
                    // receives service_status whether or not the store intent succeeds.
                    successResponse();
                    dialogInterface.dismiss();
                    // Only a forced update opens the store here. For maintenance, confirming just
                    // reports status 2.
                    if (mMopServiceStatus == MOP_SERVICE_STATUS_FORCE_UPDATE) {
                        showAppStore();
                    }
                }
            });

            // Back key or an outside touch reports the same status as confirming, but never opens
            // the store.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    successResponse();
                }
            });

            // Must run on a thread with a Looper, normally the main thread, while mActivity is
            // still active.
            builder.show();
        }

        /**
         * Optional update dialog. Confirm reports status 4 and opens the store, while the cancel
         * button and the back key both report status 4 without opening it.
         */
        private void showSelectUpdateMaintenanceDialog(String title, String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    successResponse();
                    dialogInterface.dismiss();
                    showAppStore();
                }
            });
            // Declining does not change the reported status; the caller still receives 4 and
            // decides what to do.
            builder.setNegativeButton(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    successResponse();
                    dialogInterface.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    successResponse();
                }
            });

            builder.show();
        }

        /**
         * Every way of closing this dialog delivers the original HTTP error, so the caller always
         * sees a failure for this case.
         */
        private void showMaintenanceErrorDialog(String title, String message, final HttpResponse response) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    if (mCallback != null) {
                        NcResult error = NcResultBuilder.buildError(NcError.Domain.SHOW_MAINTENANCE_INFO, response);
                        mCallback.onCompleted(error);
                    }
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mCallback != null) {
                        NcResult error = NcResultBuilder.buildError(NcError.Domain.SHOW_MAINTENANCE_INFO, response);
                        mCallback.onCompleted(error);
                    }
                }
            });

            builder.show();
        }

        /**
         * Opens mLandingUrl with ACTION_VIEW. When no URL was configured, it returns silently.
         */
        private void showAppStore() {
            if (TextUtils.isEmpty(mLandingUrl)) {
                return;
            }

            try {
                // A failure to start the activity, for example when no app can handle the URI, is
                // logged and swallowed. The callback has already fired by this point.
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLandingUrl)));
            } catch (Exception e) {
                LogUtils.e(TAG, "showAppStore Exception", e);
            }
        }

        /**
         * Builds the only success payload this handler sends, {"service_status": n}; message and
         * landing_url are not included. With a null callback, nothing is reported.
         */
        private void successResponse() {
            if (mCallback != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // The JSONException cannot realistically occur for a fixed key with an int
                    // value, so it is ignored and the payload is still sent.
                    jsonObject.put("service_status", mMopServiceStatus);
                } catch (JSONException e) {
                }
                NcResult success = NcResultBuilder.buildSuccess(jsonObject);
                mCallback.onCompleted(success);
            }
        }
    }
}
