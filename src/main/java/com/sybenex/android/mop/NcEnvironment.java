/*
 * Holds the SDK's runtime configuration (server URLs, app and store ids, timeouts and log
 * switches) in one lazily created, process-wide instance returned by get(). setEnvironment takes a
 * string map, checks every key against getKeys() and every value against a per-key format rule. It
 * applies the map only when all entries pass. getEnvironment turns the current fields back into a
 * string map, and the individual setters change single fields. Some setters strip one trailing
 * slash or ignore empty or too-small values, while setEnvironment writes fields directly.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NcEnvironment {

    /**
     * Defaults: timeouts are in the same unit that setEnvironment and setApiGateTimeout compare
     * against DEFAULT_MIN_TIMEOUT, and the log switches below take these values as their initial
     * state.
     */
    public static final int DEFAULT_API_GATE_MAP_LOG_TIMEOUT = 5000;
    public static final int DEFAULT_API_GATE_TIMEOUT = 30000;
    public static final boolean DEFAULT_ENABLE_ACTION_LOG = true;
    public static final boolean DEFAULT_ENABLE_LOG = false;
    public static final boolean DEFAULT_ENABLE_MAP_LOG = true;
    public static final boolean DEFAULT_ENABLE_SDK_MAP_CUSTOM_LOG = true;
    public static final boolean DEFAULT_IS_PERSISTENT = true;
    public static final int DEFAULT_MAP_LOG_MAX_COUNT = 100;
    /**
     * Lower bound shared by setEnvironment validation and both timeout setters: 999 is rejected
     * and 1000 is accepted; there is no upper bound.
     */
    public static final int DEFAULT_MIN_TIMEOUT = 1000;

    private static final String PLAYNC_APP_ID = "YOUR_PLAYNC_APP_ID";

    // NC Tag
    private static final String TAG = "NcEnvironment";

    /**
     * volatile lets a thread that reads a non-null reference in get() without the lock also see
     * the fully constructed object.
     */
    private static volatile NcEnvironment mInstance;

    ////////////////////////////////////////////////////////////////////
    // Keys
    ////////////////////////////////////////////////////////////////////
    public class Key {
        /**
         * Every key here must also appear in getKeys(), or setEnvironment treats it as unknown and
         * rejects the whole map.
         */
        public static final String CONFIGURATION_SERVER_URL = "configuration_server_url";
        public static final String LOGIN_WEB_URL = "login_web_url";
        public static final String API_URL = "api_url";
        public static final String ID_TYPE = "id_type";
        public static final String PLAYNC_APP_ID = "plaync_app_id";
        public static final String API_GATE_TIMEOUT = "api_gate_timeout";
        public static final String API_GATE_MAP_LOG_TIMEOUT = "api_gate_map_log_timeout";
        public static final String REFUND_CONTACT_URL = "refund_contact_url";
        public static final String REFUND_CONTACT_URL_SSO_ENABLED = "refund_contact_url_sso_enabled";
        public static final String PG_ID = "pg_id";
        public static final String ONESTORE_AID = "one_store_aid";
        public static final String ONESTORE_TEST_PAYMENT = "one_store_test_payment";
        public static final String STORE_APP_URL = "store_app_url";
        public static final String STORE_WEB_URL = "store_web_url";
        public static final String ENABLE_LOG = "enable_log";
        public static final String ENABLE_SDK_MAP_CUSTOM_LOG = "enable_sdk_map_custom_log";
        public static final String ENABLE_MAP_LOG = "enable_map_log";
        public static final String IS_PERSISTENT = "is_persistent";
        public static final String STORE_TYPE = "store_type";
        public static final String ONE_STORE_LICENSE_KEY = "one_store_license_key";
        public static final String MAP_LOG_MAX_COUNT = "map_log_max_count";
        public static final String LATENCY_SERVER_URL = "latency_server_url";
    }

    ////////////////////////////////////////////////////////////////////
    // MOP ID Type
    ////////////////////////////////////////////////////////////////////
    public class IdType {
        /**
         * setEnvironment compares incoming values to these after lowercasing, and stores the
         * lowercased form so isBasedOnUserId can compare exactly.
         */
        public static final String GAME_ACCOUNT_ID = "game_account_id";
        public static final String USER_ID = "user_id";

        /**
         * Initial value of mIdType when no id_type has been set.
         */
        public static final String DEFAULT = GAME_ACCOUNT_ID;
    }

    ////////////////////////////////////////////////////////////////////
    // Store Type
    ////////////////////////////////////////////////////////////////////
    public class StoreType {
        /**
         * Accepted store_type values; isUsingOnestore compares the stored value exactly against
         * ONESTORE.
         */
        public static final String PLAYSTORE = "playstore";
        public static final String ONESTORE = "onestore";
    }

    ////////////////////////////////////////////////////////////////////
    // Server URLs
    ////////////////////////////////////////////////////////////////////
    private String mConfigurationServerUrl;

    /**
     * Set only through setConfigurationBucketName; it has no Key and is absent from
     * getEnvironment.
     */
    private String mConfigurationBucketName;

    private String mLoginWebUrl;
    private String mApiUrl;
    /**
     * Starts as the class constant; setPlayncAppId and setEnvironment are the only ways to replace
     * it.
     */
    private String mPlayncAppId = PLAYNC_APP_ID;

    private boolean mEnableLog = DEFAULT_ENABLE_LOG;
    /**
     * Second log switch with no Key; getCurrentEnableLog ORs it with mEnableLog, so either one
     * turns logging on.
     */
    private boolean mInternalEnableLog = false;

    /**
     * No Key exists for this flag, so only setEnableActionLog changes it and getEnvironment does
     * not report it.
     */
    private boolean mEnableActionLog = DEFAULT_ENABLE_ACTION_LOG;
    private boolean mEnableSdkMapCustomLog = DEFAULT_ENABLE_SDK_MAP_CUSTOM_LOG;
    private boolean mEnableMapLog = DEFAULT_ENABLE_MAP_LOG;

    private int mApiGateTimeout = DEFAULT_API_GATE_TIMEOUT;
    private int mApiGateMapLogTimeout = DEFAULT_API_GATE_MAP_LOG_TIMEOUT;

    private String mIdType = IdType.DEFAULT;

    private boolean mIsPersistent = DEFAULT_IS_PERSISTENT;

    private String mStoreType = StoreType.PLAYSTORE;

    private String mRefundContactUrl;
    /**
     * SSO for the refund contact URL is on until a "false" value arrives through setEnvironment or
     * the setter.
     */
    private boolean mRefundContactUrlSsoEnabled = true;

    /**
     * setEnvironment limits this to 1, 3 or 4, but setPgId stores any int.
     */
    private int mPgId = 1;
    private String mOneStoreAID;
    private boolean mOneStoreTestPayment = false;
    private String mStoreAppUrl;
    private String mStoreWebUrl;
    private String mOneStoreLicenseKey;

    private int mMapLogMaxCount = DEFAULT_MAP_LOG_MAX_COUNT;

    private String mLatencyServerUrl;

    /**
     * Private so that get() is the only way to obtain an instance.
     */
    private NcEnvironment() {

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static NcEnvironment get() {
        if (mInstance == null) {
            synchronized (NcEnvironment.class) {
                if (mInstance == null) {
                    mInstance = new NcEnvironment();
                }
            }
        }
        return mInstance;
    }

    /**
     * Builds a fresh mutable list on each call, so callers may modify it freely. It is the
     * whitelist setEnvironment checks keys against. A new key needs an entry here, a constant in
     * Key, an apply block in setEnvironment, a line in getEnvironment and, if its format is
     * special, a case in the validation switch.
     */
    public List<String> getKeys() {
        return new ArrayList<>(Arrays.asList(
                Key.CONFIGURATION_SERVER_URL,
                Key.LOGIN_WEB_URL,
                Key.API_URL,
                Key.ID_TYPE,
                Key.PLAYNC_APP_ID,
                Key.API_GATE_TIMEOUT,
                Key.API_GATE_MAP_LOG_TIMEOUT,
                Key.REFUND_CONTACT_URL,
                Key.REFUND_CONTACT_URL_SSO_ENABLED,
                Key.PG_ID,
                Key.ONESTORE_AID,
                Key.ONESTORE_TEST_PAYMENT,
                Key.STORE_APP_URL,
                Key.STORE_WEB_URL,
                Key.ENABLE_LOG,
                Key.ENABLE_SDK_MAP_CUSTOM_LOG,
                Key.ENABLE_MAP_LOG,
                Key.IS_PERSISTENT,
                Key.STORE_TYPE,
                Key.ONE_STORE_LICENSE_KEY,
                Key.MAP_LOG_MAX_COUNT,
                Key.LATENCY_SERVER_URL
        ));
    }

    /**
     * Formats one rejection line; for key pg_id with value 2 it logs "setEnvironment invalid value
     * for pg_id : 2 (pg_id can be integer 1 or 3 or 4)".
     */
    private static void logInvalidValue(String reason, final String key, final String value) {
        LogUtils.force(TAG, "setEnvironment invalid value for %s : %s (%s %s)", key, value, key, reason);
    }

    /**
     * Works in two phases. First it validates every entry, then it assigns only if nothing failed,
     * so a map with one bad entry changes no field. Returns false on any unknown key or bad value,
     * and true for null or a fully valid map. Keys missing from the map keep their current values.
     */
    boolean setEnvironment(final Map<String, String> environments) {
        if (environments == null) return true;

        LogUtils.d(TAG, "setEnvironment : %s", environments.toString());

        List<String> keys = getKeys();
        boolean hasInvalidValue = false;

        // The loop keeps going after a failure so that every bad key and value is logged in one
        // call, not just the first.
        for (final String key : environments.keySet()) {

            // 존재하지 않는 key 검사
            if (!keys.contains(key)) {
                LogUtils.force(TAG, "setEnvironment invalid key : %s", key);
                hasInvalidValue = true;
                continue;
            }

            // value 검사
            final String value = environments.get(key).trim();
            boolean checkValue = true;

            switch (key) {
                case Key.API_GATE_TIMEOUT:
                case Key.API_GATE_MAP_LOG_TIMEOUT:
                    // matches needs the whole string to be digits, so "-1", "+2000" and "1.5"
                    // fail. A digit string beyond int range, such as "99999999999", passes here
                    // and then makes Integer.parseInt throw NumberFormatException.
                    if (!value.matches("\\d+")) {
                        logInvalidValue("can be 1000 or more integer number", key, value);
                        checkValue = false;
                        // This break leaves the switch at once, so the parseInt below never sees a
                        // non-digit string.
                        break;
                    }
                    if (Integer.parseInt(value) < DEFAULT_MIN_TIMEOUT) {
                        logInvalidValue("can be 1000 or more integer number", key, value);

                        checkValue = false;
                    }
                    break;

                // boolean
                case Key.REFUND_CONTACT_URL_SSO_ENABLED:
                case Key.ENABLE_LOG:
                case Key.ENABLE_MAP_LOG:
                case Key.ENABLE_SDK_MAP_CUSTOM_LOG:
                case Key.ONESTORE_TEST_PAYMENT:
                case Key.IS_PERSISTENT:
                    // Comparison is case-insensitive, so "TRUE" and "False" pass; the apply phase
                    // parses them with Boolean.parseBoolean/valueOf, which also ignore case.
                    if (!TextUtils.equals(value.toLowerCase(), "true")
                            && !TextUtils.equals(value.toLowerCase(), "false")) {
                        logInvalidValue("can be 'true' or 'false'", key, value);
                        checkValue = false;
                    }
                    break;


                // 정수
                case Key.PG_ID:
                    // Whole-string match, so "13" or "01" fail and only the single characters 1, 3
                    // and 4 pass.
                    if (!value.matches("(1|3|4)")) {
                        logInvalidValue("can be integer 1 or 3 or 4", key, value);
                        checkValue = false;
                    }
                    break;
                case Key.MAP_LOG_MAX_COUNT:
                    // Any non-negative digit string passes, including "0"; unlike the timeouts
                    // there is no minimum.
                    if (!value.matches("\\d+")) {
                        logInvalidValue("can be integer number", key, value);
                        checkValue = false;
                    }
                    break;

                case Key.ID_TYPE:
                    // "USER_ID" passes because of the lowercasing, and the apply phase stores it
                    // as "user_id".
                    if (!TextUtils.equals(value.toLowerCase(), IdType.GAME_ACCOUNT_ID)
                            && !TextUtils.equals(value.toLowerCase(), IdType.USER_ID)) {
                        logInvalidValue("can be '" + IdType.GAME_ACCOUNT_ID + "' or '" + IdType.USER_ID + "'", key, value);
                        checkValue = false;
                    }
                    break;

                case Key.STORE_TYPE:
                    if (!TextUtils.equals(value.toLowerCase(), StoreType.PLAYSTORE)
                            && !TextUtils.equals(value.toLowerCase(), StoreType.ONESTORE)) {
                        logInvalidValue("can be '" + StoreType.PLAYSTORE + "' or '" + StoreType.ONESTORE + "'", key, value);
                        checkValue = false;
                    }
                    break;

                // Applies to URL, app id, store id and license key entries. Since the value was
                // trimmed, a whitespace-only string also counts as empty and is rejected.
                default:
                    if (TextUtils.isEmpty(value)) {
                        logInvalidValue("can not be null or empty", key, value);
                        checkValue = false;
                    }
                    break;
            }

            if (!checkValue) {
                hasInvalidValue = true;
                continue;
            }

        }

        // Returning here, before any assignment, is what keeps a partly valid map from being
        // partly applied.
        if (hasInvalidValue) {
            return false;
        }

        // These assignments bypass the setters. Trailing slashes are not stripped here, and
        // surrounding whitespace is kept for URLs, app and store ids and keys.
        if (environments.containsKey(Key.CONFIGURATION_SERVER_URL)) {
            mConfigurationServerUrl = environments.get(Key.CONFIGURATION_SERVER_URL);
        }

        if (environments.containsKey(Key.API_URL)) {
            mApiUrl = environments.get(Key.API_URL);
        }

        if (environments.containsKey(Key.LOGIN_WEB_URL)) {
            mLoginWebUrl = environments.get(Key.LOGIN_WEB_URL);
        }

        if (environments.containsKey(Key.PLAYNC_APP_ID)) {
            mPlayncAppId = environments.get(Key.PLAYNC_APP_ID);
        }

        if (environments.containsKey(Key.API_GATE_TIMEOUT)) {
            // The trim must match the trim used during validation; without it " 2000" would have
            // passed the check but then thrown in parseInt.
            mApiGateTimeout = Integer.parseInt(environments.get(Key.API_GATE_TIMEOUT).trim());
        }

        if (environments.containsKey(Key.API_GATE_MAP_LOG_TIMEOUT)) {
            mApiGateMapLogTimeout = Integer.parseInt(environments.get(Key.API_GATE_MAP_LOG_TIMEOUT).trim());
        }

        if (environments.containsKey(Key.REFUND_CONTACT_URL)) {
            mRefundContactUrl = environments.get(Key.REFUND_CONTACT_URL);
        }

        if (environments.containsKey(Key.REFUND_CONTACT_URL_SSO_ENABLED)) {
            // Boolean.valueOf gives the same case-insensitive result as the parseBoolean calls
            // used for the other flags.
            mRefundContactUrlSsoEnabled = Boolean.valueOf(environments.get(Key.REFUND_CONTACT_URL_SSO_ENABLED).trim());
        }

        if (environments.containsKey(Key.PG_ID)) {
            mPgId = Integer.parseInt(environments.get(Key.PG_ID).trim());
        }

        if (environments.containsKey(Key.ONESTORE_AID)) {
            mOneStoreAID = environments.get(Key.ONESTORE_AID);
        }

        if (environments.containsKey(Key.ONESTORE_TEST_PAYMENT)) {
            mOneStoreTestPayment = Boolean.parseBoolean(environments.get(Key.ONESTORE_TEST_PAYMENT).trim());
        }

        if (environments.containsKey(Key.STORE_APP_URL)) {
            mStoreAppUrl = environments.get(Key.STORE_APP_URL);
        }

        if (environments.containsKey(Key.STORE_WEB_URL)) {
            mStoreWebUrl = environments.get(Key.STORE_WEB_URL);
        }

        if (environments.containsKey(Key.ENABLE_LOG)) {
            mEnableLog = Boolean.parseBoolean(environments.get(Key.ENABLE_LOG).trim());
        }

        if (environments.containsKey(Key.ENABLE_MAP_LOG)) {
            mEnableMapLog = Boolean.parseBoolean(environments.get(Key.ENABLE_MAP_LOG).trim());
        }

        if (environments.containsKey(Key.ENABLE_SDK_MAP_CUSTOM_LOG)) {
            mEnableSdkMapCustomLog = Boolean.parseBoolean(environments.get(Key.ENABLE_SDK_MAP_CUSTOM_LOG).trim());
        }

        if (environments.containsKey(Key.ID_TYPE)) {
            // Lowercasing here is needed because isBasedOnUserId uses an exact comparison.
            mIdType = environments.get(Key.ID_TYPE).trim().toLowerCase();
        }

        if (environments.containsKey(Key.STORE_TYPE)) {
            // Stored lowercased so isUsingOnestore's exact comparison matches "OneStore" as well
            // as "onestore".
            mStoreType = environments.get(Key.STORE_TYPE).trim().toLowerCase();
        }

        if (environments.containsKey(Key.ONE_STORE_LICENSE_KEY)) {
            mOneStoreLicenseKey = environments.get(Key.ONE_STORE_LICENSE_KEY);
        }

        if (environments.containsKey(Key.IS_PERSISTENT)) {
            mIsPersistent = Boolean.parseBoolean(environments.get(Key.IS_PERSISTENT).trim());
        }

        if(environments.containsKey(Key.MAP_LOG_MAX_COUNT)) {
            mMapLogMaxCount = Integer.parseInt(environments.get(Key.MAP_LOG_MAX_COUNT).trim());
        }

        if(environments.containsKey(Key.LATENCY_SERVER_URL)) {
            mLatencyServerUrl = environments.get(Key.LATENCY_SERVER_URL);
        }

        // Logs the input map again, not the resulting field values.
        LogUtils.d(TAG, "getEnvironment : %s", environments.toString());

        return true;
    }

    /**
     * Returns a new map on each call with one entry per key from getKeys(). Numbers and booleans
     * become strings through String.valueOf, for example "30000" or "true". String fields that
     * were never set appear as null values. Bucket name, action log and internal log are not
     * included.
     */
    Map<String, String> getEnvironment() {
        final Map<String, String> environment = new HashMap<>();

        environment.put(Key.CONFIGURATION_SERVER_URL, mConfigurationServerUrl);
        environment.put(Key.API_URL, mApiUrl);
        environment.put(Key.LOGIN_WEB_URL, mLoginWebUrl);
        environment.put(Key.PLAYNC_APP_ID, mPlayncAppId);
        environment.put(Key.API_GATE_TIMEOUT, String.valueOf(mApiGateTimeout));
        environment.put(Key.API_GATE_MAP_LOG_TIMEOUT, String.valueOf(mApiGateMapLogTimeout));
        environment.put(Key.REFUND_CONTACT_URL, getRefundContactUrl());
        environment.put(Key.REFUND_CONTACT_URL_SSO_ENABLED, String.valueOf(mRefundContactUrlSsoEnabled));
        environment.put(Key.PG_ID, String.valueOf(mPgId));
        environment.put(Key.ONESTORE_AID, mOneStoreAID);
        environment.put(Key.ONESTORE_TEST_PAYMENT, String.valueOf(mOneStoreTestPayment));
        environment.put(Key.STORE_APP_URL, mStoreAppUrl);
        environment.put(Key.STORE_WEB_URL, mStoreWebUrl);
        environment.put(Key.ENABLE_LOG, String.valueOf(mEnableLog));
        environment.put(Key.ENABLE_SDK_MAP_CUSTOM_LOG, String.valueOf(mEnableSdkMapCustomLog));
        environment.put(Key.ENABLE_MAP_LOG, String.valueOf(mEnableMapLog));
        environment.put(Key.ID_TYPE, mIdType);
        environment.put(Key.IS_PERSISTENT, String.valueOf(mIsPersistent));
        environment.put(Key.STORE_TYPE, mStoreType);
        environment.put(Key.ONE_STORE_LICENSE_KEY, mOneStoreLicenseKey);
        environment.put(Key.MAP_LOG_MAX_COUNT, String.valueOf(mMapLogMaxCount));
        environment.put(Key.LATENCY_SERVER_URL, mLatencyServerUrl);

        return environment;
    }

    /**
     * Reads only login_web_url and api_url and passes them through the setters. A missing or empty
     * entry leaves that URL unchanged, and one trailing slash is removed from each.
     */
    public void setAddress(Map<String, String> addressMap) {
        if (addressMap == null) return;

        String loginWebUrl = addressMap.get(Key.LOGIN_WEB_URL);
        String apiUrl = addressMap.get(Key.API_URL);
        setLoginWebUrl(loginWebUrl);
        setApiUrl(apiUrl);

    }

    public String getLoginWebUrl() {
        return mLoginWebUrl;
    }

    public void setLoginWebUrl(String loginWebUrl) {
        LogUtils.d(TAG, "setLoginWebUrl[loginWebUrl=%s]", loginWebUrl);
        // Null or empty input is ignored, so the previous URL stays in place.
        if (TextUtils.isEmpty(loginWebUrl)) {
            return;
        }
        try {
            // Removes exactly one trailing slash: "a/b/" becomes "a/b", "a/b//" becomes "a/b/",
            // and "a/b" stays the same.
            mLoginWebUrl = loginWebUrl.substring(0, loginWebUrl.length() - (loginWebUrl.endsWith("/") ? 1 : 0));
        } catch (Exception e) {
            LogUtils.e(TAG, "setLoginWebUrl Exception : ", e);
        }
    }

    public String getApiUrl() {
        return mApiUrl;
    }

    public void setApiUrl(String apiUrl) {
        LogUtils.d(TAG, "setApiUrl[apiUrl=%s]", apiUrl);
        if (TextUtils.isEmpty(apiUrl)) {
            return;
        }
        try {
            mApiUrl = apiUrl.substring(0, apiUrl.length() - (apiUrl.endsWith("/") ? 1 : 0));
        } catch (Exception e) {
            LogUtils.e(TAG, "setApiUrl Exception : ", e);
        }
    }

    public String getConfigurationServerUrl() {
        return mConfigurationServerUrl;
    }

    /**
     * Unlike the other URL setters there is no empty check. Null fails inside substring, is caught
     * and logged, and leaves the field unchanged. An empty string is stored as empty.
     */
    public void setConfigurationServerUrl(String configurationServerUrl) {
        LogUtils.d(TAG, "setConfigurationServerUrl[configurationServerUrl=%s]", configurationServerUrl);
        try {
            mConfigurationServerUrl = configurationServerUrl.substring(0, configurationServerUrl.length() - (configurationServerUrl.endsWith("/") ? 1 : 0));
        } catch (Exception e) {
            LogUtils.e(TAG, "setConfigurationServerUrl Exception : ", e);
        }
    }

    public void setConfigurationBucketName(String configurationBucketName) {
        mConfigurationBucketName = configurationBucketName;
    }

    public String getConfigurationBucketName() {
        return mConfigurationBucketName;
    }

    public String getPlayncAppId() {
        return mPlayncAppId;
    }

    /**
     * Empty or null is ignored; a non-empty value is stored exactly as given, without trimming.
     */
    public void setPlayncAppId(String playncAppId) {
        LogUtils.d(TAG, "setPlayncAppId[playncAppId=%s]", playncAppId);
        if (TextUtils.isEmpty(playncAppId)) {
            return;
        }
        mPlayncAppId = playncAppId;
    }

    public boolean getEnableLog() {
        return mEnableLog;
    }

    public void setEnableLog(boolean enableLog) {
        LogUtils.d(TAG, "setEnableLog[enableLog=%b]", enableLog);
        this.mEnableLog = enableLog;
    }

    /**
     * Effective logging state: true when either the public or the internal switch is on.
     */
    public boolean getCurrentEnableLog() {
        return mEnableLog || mInternalEnableLog;
    }

    public boolean getInternalEnableLog() {
        return mInternalEnableLog;
    }

    public void setInternalEnableLog(boolean enableLog) {
        LogUtils.d(TAG, "setInternalEnableLog[internalEnableLog=%b]", enableLog);
        this.mInternalEnableLog = enableLog;
    }

    public boolean getEnableSdkMapCustomLog() {
        // Implicitly controlled: return (enableMapLog && enableSdkMapCustomLog)
        return mEnableSdkMapCustomLog && mEnableMapLog;
    }

    /**
     * Returns the raw flag, which also gates getEnableSdkMapCustomLog.
     */
    public boolean getEnableMapLog() {
        return mEnableMapLog;
    }

    /**
     * Stores the raw flag only. With map log off, setting this to true still makes
     * getEnableSdkMapCustomLog return false.
     */
    public void setEnableSdkMapCustomLog(boolean enableSdkMapCustomLog) {
        LogUtils.d(TAG, "setEnableSdkMapCustomLog[enableSdkMapCustomLog=%b]", enableSdkMapCustomLog);
        this.mEnableSdkMapCustomLog = enableSdkMapCustomLog;
    }

    public void setEnableMapLog(boolean enableMapLog) {
        LogUtils.d(TAG, "setEnableMapLog[enableMapLog=%b]", enableMapLog);
        this.mEnableMapLog = enableMapLog;
    }

    public boolean getEnableActionLog() {
        return mEnableActionLog;
    }

    public void setEnableActionLog(boolean enableActionLog) {
        LogUtils.d(TAG, "setEnableActionLog[enableActionLog=%b]", enableActionLog);
        this.mEnableActionLog = enableActionLog;
    }

    public int getApiGateTimeout() {
        return mApiGateTimeout;
    }

    public void setApiGateTimeout(int apiGateTimeout) {
        LogUtils.d(TAG, "setApiGateTimeout[apiGateTimeout=%d]", apiGateTimeout);
        // Values below DEFAULT_MIN_TIMEOUT are silently dropped: 999 keeps the previous timeout
        // and 1000 replaces it.
        if (apiGateTimeout < DEFAULT_MIN_TIMEOUT) {
            return;
        }
        mApiGateTimeout = apiGateTimeout;
    }

    public int getApiGateMapLogTimeout() {
        return mApiGateMapLogTimeout;
    }

    public void setApiGateMapLogTimeout(int apiGateMapLogTimeout) {
        LogUtils.d(TAG, "setApiGateMapLogTimeout[apiGateMapLogTimeout=%d]", apiGateMapLogTimeout);
        // Same lower bound as setApiGateTimeout; a rejected value leaves the current map-log
        // timeout in place.
        if (apiGateMapLogTimeout < DEFAULT_MIN_TIMEOUT) {
            return;
        }
        mApiGateMapLogTimeout = apiGateMapLogTimeout;
    }

    public String getRefundContactUrl() {
        return mRefundContactUrl;
    }

    /**
     * Stored as given; no trimming, empty check or slash handling.
     */
    public void setRefundContactUrl(String refundContactUrl) {
        this.mRefundContactUrl = refundContactUrl;
    }

    public void setRefundContactUrlSsoEnabled(final boolean refundContactUrlSsoEnabled) {
        mRefundContactUrlSsoEnabled = refundContactUrlSsoEnabled;
    }

    public boolean isRefundContactUrlSsoEnabled() {
        return mRefundContactUrlSsoEnabled;
    }

    public int getPgId() {
        return mPgId;
    }

    /**
     * No range check here, so values other than the 1, 3 or 4 that setEnvironment allows can be
     * stored.
     */
    public void setPgId(int pgId) {
        this.mPgId = pgId;
    }

    public String getStoreAppUrl() {
        return mStoreAppUrl;
    }

    /**
     * Store URLs are stored unmodified here and in setEnvironment, with no trailing slash removed.
     */
    public void setStoreAppUrl(String storeAppUrl) {
        this.mStoreAppUrl = storeAppUrl;
    }

    public String getStoreWebUrl() {
        return mStoreWebUrl;
    }

    public void setStoreWebUrl(String storeWebUrl) {
        this.mStoreWebUrl = storeWebUrl;
    }

    public String getOneStoreAID() {
        return mOneStoreAID;
    }

    public void setOneStoreAID(String oneStoreAID) {
        this.mOneStoreAID = oneStoreAID;
    }

    public boolean isOneStoreTestPayment() {
        return mOneStoreTestPayment;
    }

    public void setOneStoreTestPayment(boolean oneStoreTestPayment) {
        this.mOneStoreTestPayment = oneStoreTestPayment;
    }

    String getIdType() {
        return mIdType;
    }

    /**
     * Stored as given with no lowercasing, so "USER_ID" set here makes isBasedOnUserId return
     * false.
     */
    void setIdType(String idType) {
        this.mIdType = idType;
    }

    /**
     * Exact, case-sensitive comparison against "user_id".
     */
    boolean isBasedOnUserId() {
        return TextUtils.equals(mIdType, IdType.USER_ID);
    }

    /**
     * No setter exists; only setEnvironment changes this flag.
     */
    public boolean isPersistent() {
        return mIsPersistent;
    }

    String getStoreType() {
        return mStoreType;
    }

    /**
     * Stored as given, so isUsingOnestore is true only for the exact lowercase "onestore".
     */
    void setStoreType(String storeType) {
        this.mStoreType = storeType;
    }

    boolean isUsingOnestore() {
        return TextUtils.equals(mStoreType, StoreType.ONESTORE);
    }

    void setOneStoreLicenseKey(String oneStoreLicenseKey) {
        this.mOneStoreLicenseKey = oneStoreLicenseKey;
    }

    String getOneStoreLicenseKey() {
        return mOneStoreLicenseKey;
    }

    public int getMapLogMaxCount() {
        return mMapLogMaxCount;
    }

    /**
     * No validation: zero or a negative count is stored, unlike setEnvironment, which only accepts
     * digit strings.
     */
    public void setMapLogMaxCount(int count) {
        mMapLogMaxCount = count;
    }

    public String getLatencyServerUrl() {
        return mLatencyServerUrl;
    }

    /**
     * Stored as given; this URL keeps any trailing slash.
     */
    public void setLatencyServerUrl(String latencyServerUrl) {
        mLatencyServerUrl = latencyServerUrl;
    }
}
