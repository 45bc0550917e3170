/*
 * Keeps the SDK's persistent state (session, identifiers, device-auth values, consent flags,
 * locale, queued logs, payment and message lists) in one private SharedPreferences file, through
 * static put/get/remove wrappers. Each wrapper picks a key constant and delegates to a small set
 * of private typed helpers, which open an editor and commit synchronously. List values are stored
 * as JSON array text, and every add or remove reads the whole list, changes it and writes it back.
 * The campaign exclusion map is stored as JSON object text. Every access resolves the application
 * context from NcMobileSdk, so that context must be available before any method here is called.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no instance state; every value lives in the
 * preferences file, addressed by the key constants at the end of the class.
 */
class NcPreference {

    static void putAppVersion(String appVersion) {
        putString(KEY_APP_VERSION, appVersion);
    }

    static String getAppVersion() {
        return getString(KEY_APP_VERSION, null);
    }

    /**
     * The four session and session-secret methods are static synchronized, so they lock the
     * NcPreference class object and run one at a time with each other; the other accessors here
     * take no lock.
     */
    static synchronized void putSession(String session) {
        putString(KEY_SESSION, session);
    }

    static synchronized String getSession() {
        return getString(KEY_SESSION, null);
    }

    static synchronized void removeSession() {
        remove(KEY_SESSION);
    }

    static synchronized void putSessionSecret(String sessionSecret) {
        putString(KEY_SESSION_SECRET, sessionSecret);
    }

    static synchronized String getSessionSecret() {
        return getString(KEY_SESSION_SECRET, null);
    }

    static synchronized void removeSessionSecret() {
        remove(KEY_SESSION_SECRET);
    }

    static void putUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    static String getUserId() {
        return getString(KEY_USER_ID, null);
    }

    static void removeUserId() {
        remove(KEY_USER_ID);
    }

    static void putGameAccountId(String gameAccountId) {
        putString(KEY_GAME_ACCOUNT_ID, gameAccountId);
    }

    static String getGameAccountId() {
        return getString(KEY_GAME_ACCOUNT_ID, null);
    }

    static void removeGameAccountId() {
        remove(KEY_GAME_ACCOUNT_ID);
    }

    static void putMapDeviceId(String deviceId) {
        putString(KEY_MAP_DEVICE_ID, deviceId);
    }

    static String getMapDeviceId() {
        return getString(KEY_MAP_DEVICE_ID, null);
    }

    static void putDeviceId(String uuid) {
        putString(KEY_DEVICE_UUID, uuid);
    }

    static String getDeviceId() {
        return getString(KEY_DEVICE_UUID, null);
    }

    static void putLogSeq(long logSeq) {
        putLong(KEY_LOG_SEQ, logSeq);
    }

    /**
     * Defaults to 1 when no sequence has been stored, so on a fresh install the first read returns
     * 1 rather than 0.
     */
    static long getLogSeq() {
        return getLong(KEY_LOG_SEQ, 1);
    }

    static void putGuestToken(String guestToken) {
        putString(KEY_GUEST_TOKEN, guestToken);
    }

    static String getGuestToken() {
        return getString(KEY_GUEST_TOKEN, null);
    }

    /**
     * Returns the commit result of the removal, so callers learn whether the editor write
     * succeeded.
     */
    static boolean removeGuestToken() {
        return remove(KEY_GUEST_TOKEN);
    }

    static void putGcmDeviceToken(String deviceToken) {
        putString(KEY_GCM_DEVICE_TOKEN, deviceToken);
    }

    static String getGcmDeviceToken() {
        return getString(KEY_GCM_DEVICE_TOKEN, null);
    }

    static void removeGcmDeviceToken() {
        remove(KEY_GCM_DEVICE_TOKEN);
    }

    static String getAuthProviderCode() {
        return getString(KEY_AUTH_PROVIDER_CODE, null);
    }

    static void putAuthProviderCode(String providerCode) {
        putString(KEY_AUTH_PROVIDER_CODE, providerCode);
    }

    static void removeAuthProviderCode() {
        remove(KEY_AUTH_PROVIDER_CODE);
    }

    /**
     * The key is the template with providerCode substituted for %s, so for provider code "X" the
     * key becomes ncmop.device_auth_initialization_vector_X and each provider keeps its own value;
     * a null providerCode is formatted as the text "null".
     */
    static String getDeviceAuthInitializationVector(String providerCode) {
        return getString(String.format(KEY_DEVICE_AUTH_INITIALIZATION_VECTOR, providerCode), null);
    }

    static void putDeviceAuthInitializationVector(String providerCode, String initializationVector) {
        putString(String.format(KEY_DEVICE_AUTH_INITIALIZATION_VECTOR, providerCode), initializationVector);
    }

    static void removeDeviceAuthInitializationVector(String providerCode) {
        remove(String.format(KEY_DEVICE_AUTH_INITIALIZATION_VECTOR, providerCode));
    }

    /**
     * Uses the same per-provider key scheme as the initialization vector, with its own template,
     * so the two values for one provider never share a key.
     */
    static String getDeviceAuthDeviceId(String providerCode) {
        return getString(String.format(KEY_DEVICE_AUTH_DEVICE_ID, providerCode), null);
    }

    static void putDeviceAuthDeviceId(String providerCode, String deviceId) {
        putString(String.format(KEY_DEVICE_AUTH_DEVICE_ID, providerCode), deviceId);
    }

    static void removeDeviceAuthDeviceId(String providerCode) {
        remove(String.format(KEY_DEVICE_AUTH_DEVICE_ID, providerCode));
    }

    static String getDeviceAuthNonce(String providerCode) {
        return getString(String.format(KEY_DEVICE_AUTH_NONCE, providerCode), null);
    }

    static void putDeviceAuthNonce(String providerCode, String nonce) {
        putString(String.format(KEY_DEVICE_AUTH_NONCE, providerCode), nonce);
    }

    static void removeDeviceAuthNonce(String providerCode) {
        remove(String.format(KEY_DEVICE_AUTH_NONCE, providerCode));
    }

    /**
     * Unlike the per-provider device-auth values, the start-register, start-auth and start-delete
     * infos each use a single fixed key, so storing one replaces the previous value whatever
     * provider it came from.
     */
    static String getDeviceAuthStartRegisterInfo() {
        return getString(KEY_DEVICE_AUTH_START_REGISTER_INFO, null);
    }

    static void putDeviceAuthStartRegisterInfo(String startRegisterInfo) {
        putString(KEY_DEVICE_AUTH_START_REGISTER_INFO, startRegisterInfo);
    }

    static void removeDeviceAuthStartRegisterInfo() {
        remove(KEY_DEVICE_AUTH_START_REGISTER_INFO);
    }

    static String getDeviceAuthStartAuthInfo() {
        return getString(KEY_DEVICE_AUTH_START_AUTH_INFO, null);
    }

    static void putDeviceAuthStartAuthInfo(String startAuthInfo) {
        putString(KEY_DEVICE_AUTH_START_AUTH_INFO, startAuthInfo);
    }

    static void removeDeviceAuthStartAuthInfo() {
        remove(KEY_DEVICE_AUTH_START_AUTH_INFO);
    }

    static String getDeviceAuthStartDeleteInfo() {
        return getString(KEY_DEVICE_AUTH_START_DELETE_INFO, null);
    }

    static void putDeviceAuthStartDeleteInfo(String startDeleteInfo) {
        putString(KEY_DEVICE_AUTH_START_DELETE_INFO, startDeleteInfo);
    }

    static void removeDeviceAuthStartDeleteInfo() {
        remove(KEY_DEVICE_AUTH_START_DELETE_INFO);
    }

    static void putExceptCampaignData(String campaignId, int code, long regDate) {
        // A null or empty campaign id is ignored and nothing is written.
        if (TextUtils.isEmpty(campaignId)) {
            return;
        }

        // Stored value format: "<code>;<regDate>"
        Map<String, Object> exceptCampaignData = getExceptCampaignData();
        // Read-modify-write of the whole map: an existing entry for the same campaign id is
        // overwritten, and code 3 with regDate 1000 is stored as "3;1000".
        exceptCampaignData.put(campaignId, code + ";" + regDate);
        putAllExceptCampaignData(exceptCampaignData);
    }

    /**
     * Converts the map through Utils.mapToJson and stores its string form, replacing the whole
     * previously stored map in one commit.
     */
    static void putAllExceptCampaignData(Map<String, Object> data) {
        putString(KEY_EXCEPT_CAMPAIGN_DATA, Utils.mapToJson(data).toString());
    }

    static Map<String, Object> getExceptCampaignData() {
        Map<String, Object> exceptCampaignData = new HashMap<String, Object>();
        try {
            // A missing key reads as "", which skips parsing and leaves the fresh empty map.
            String exceptCampaignDataString = getString(KEY_EXCEPT_CAMPAIGN_DATA, "");
            if (!TextUtils.isEmpty(exceptCampaignDataString)) {
                exceptCampaignData = JsonUtils.toMap(new JSONObject(exceptCampaignDataString));
            }
        } catch (JSONException e) {
            // When the stored text is not a valid JSON object the JSONObject constructor throws
            // before the assignment, so the empty map is returned and the next put rewrites the
            // key with valid data.
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return exceptCampaignData;
    }

    static boolean putIncompletedPaymentId(String paymentId) {
        // Duplicate ids are not added twice, but the list is still rewritten, and the commit
        // result is returned either way.
        return addStringToArrayList(KEY_INCOMPLETED_PAYMENT_ID, paymentId);
    }

    static ArrayList<String> getIncompletedPaymentIdList() {
        return getStringArrayList(KEY_INCOMPLETED_PAYMENT_ID);
    }

    static boolean removeIncompletedPaymentId(String paymentId) {
        return removeStringFromArrayList(KEY_INCOMPLETED_PAYMENT_ID, paymentId);
    }

    /**
     * Drops the whole list key; a later getIncompletedPaymentIdList then returns an empty list.
     */
    static boolean removeAllIncompletedPaymentIds() {
        return remove(KEY_INCOMPLETED_PAYMENT_ID);
    }

    static void putSmsReceptionAgreement(boolean agreement) {
        // Stored as the strings "1" and "0" rather than as a native boolean, which is how
        // getSmsAgreement reads it back.
        putString(KEY_SMS_RECEPTION_AGREEMENT, (agreement ? "1" : "0"));
    }

    static Boolean getSmsAgreement() {
        String storedSmsReceptionAgreement = getString(KEY_SMS_RECEPTION_AGREEMENT, null);
        // Three-state result: null when nothing was ever stored, TRUE only for "1", and FALSE for
        // any other stored string.
        return (storedSmsReceptionAgreement != null ? ("1".equals(storedSmsReceptionAgreement) ? Boolean.TRUE : Boolean.FALSE) : null);
    }

    static void removeSmsAgreement() {
        remove(KEY_SMS_RECEPTION_AGREEMENT);
    }

    static void putPhoneNumberForSmsReception(String phoneNumberForSmsReception) {
        putString(KEY_PHONE_NUMBER_FOR_SMS_RECEPTION, phoneNumberForSmsReception);
    }

    static String getPhoneNumberForSmsReception() {
        return getString(KEY_PHONE_NUMBER_FOR_SMS_RECEPTION, null);
    }

    static void removePhoneNumberForSmsReception() {
        remove(KEY_PHONE_NUMBER_FOR_SMS_RECEPTION);
    }

    static void putSmsAgreementSentToServer(boolean sent) {
        // Unlike the agreement itself, this flag uses native boolean storage and reads as false
        // when absent.
        putBoolean(KEY_SMS_RECEPTION_AGREEMENT_SENT_TO_SERVER, sent);
    }

    static boolean getSmsAgreementSentToServer() {
        return getBoolean(KEY_SMS_RECEPTION_AGREEMENT_SENT_TO_SERVER, false);
    }

    static void removeSmsAgreementSentToServer() {
        remove(KEY_SMS_RECEPTION_AGREEMENT_SENT_TO_SERVER);
    }

    static void putLanguageCode(String languageCode) {
        putString(KEY_LANGUAGE_CODE, languageCode);
    }

    static String getLanguageCode() {
        return getString(KEY_LANGUAGE_CODE, null);
    }

    static void putRegion(String region) {
        putString(KEY_REGION, region);
    }

    static String getRegion() {
        return getString(KEY_REGION, null);
    }

    static void putCountryCode(String countryCode) {
        putString(KEY_COUNTRY_CODE, countryCode);
    }

    static String getCountryCode() {
        return getString(KEY_COUNTRY_CODE, null);
    }

    static String getLogs() {
        // Returns the raw JSON array text behind getLogList, or "" when no logs are stored.
        return getString(KEY_STORED_LOGS, "");
    }

    static ArrayList<JSONObject> getLogList() {
        // Array elements that are not JSON objects come back as null entries because of
        // optJSONObject.
        return getJSONObjectArrayList(KEY_STORED_LOGS);
    }

    static void putLogList(List<JSONObject> logList) {
        // Replaces the entire stored log array with the given list in one commit.
        putJSONObjectArrayList(KEY_STORED_LOGS, logList);
    }

    static void removeAllLogs() {
        remove(KEY_STORED_LOGS);
    }

    static void putMapLogLimitSize(int size) {
        putInt(KEY_MAP_LOG_LIMIT_SIZE, size);
    }

    static int getMapLogLimitSize() {
        // Defaults to 100 when no limit has been stored.
        return getInt(KEY_MAP_LOG_LIMIT_SIZE, 100);
    }

    static void putMapLogOverflowPolicy(int policy) {
        putInt(KEY_MAP_LOG_OVERFLOW_POLICY, policy);
    }

    static int getMapLogOverflowPolicy() {
        // Defaults to 0 when no policy has been stored.
        return getInt(KEY_MAP_LOG_OVERFLOW_POLICY, 0);
    }

    static void putMapLogMaxCount(int size) {
        putInt(KEY_MAP_LOG_MAX_COUNT, size);
    }

    static int getMapLogMaxCount() {
        // Defaults to 100 when no maximum count has been stored.
        return getInt(KEY_MAP_LOG_MAX_COUNT, 100);
    }

    static void putGooglePlayEnabled(boolean googlePlayEnabled) {
        putString(KEY_GOOGLE_PLAY_ENABLED, (googlePlayEnabled ? "1" : "0"));
    }

    static Boolean getGooglePlayEnabled() {
        String storedGooglePlayEnabled = getString(KEY_GOOGLE_PLAY_ENABLED, null);
        // Same "1"/"0" encoding as the SMS agreement, but an absent value yields FALSE instead of
        // null, so this getter never returns null.
        return (storedGooglePlayEnabled != null ? ("1".equals(storedGooglePlayEnabled) ? Boolean.TRUE : Boolean.FALSE) : Boolean.FALSE);
    }

    static void putGoodReviewsPostponedReviewers(String data) {
        // Read-modify-write through the list helper: a value already present is not added again,
        // and the commit result is discarded.
        addStringToArrayList(KEY_GOOD_REVIEWS_POSTPONED_REVIEWERS, data);
    }

    static void removeGoodReviewsPostponedReviewers(String data) {
        removeStringFromArrayList(KEY_GOOD_REVIEWS_POSTPONED_REVIEWERS, data);
    }

    static List<String> getGoodReviewsPostponedReviewerList() {
        return getStringArrayList(KEY_GOOD_REVIEWS_POSTPONED_REVIEWERS);
    }

    static void removeGcmMessages() {
        remove(KEY_GCM_MESSAGES);
    }

    static void putGcmMessage(String data) {
        // Inserts at index 0, so the list is kept newest first; a message equal to one already
        // stored is skipped.
        addStringToArrayList(KEY_GCM_MESSAGES, data, 0);
    }

    static ArrayList<String> getGcmMessages() {
        return getStringArrayList(KEY_GCM_MESSAGES);
    }

    static boolean removeAll() {
        // Clears every key in the preference file at once, including session, identifiers, logs
        // and consent flags, not only one group.
        return clear();
    }


    static String getAndroidEmulatorName() {
        return getString(KEY_ANDROID_EMULATOR_NAME, null);
    }

    
    static void putAndroidEmulatorName(String androideEmulatorName) {
        putString(KEY_ANDROID_EMULATOR_NAME, androideEmulatorName);
    }


    private static SharedPreferences get() {
        // MODE_PRIVATE limits the file to this application; Android returns the same
        // SharedPreferences instance for a given name within a process, so repeated calls here
        // share one in-memory copy.
        return NcMobileSdk.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private static boolean putString(String key, String value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread and returns true only when the new
        // values were written to storage; every put and remove helper below follows this pattern.
        return editor.commit();
    }

    private static String getString(String key, String defaultValue) {
        return get().getString(key, defaultValue);
    }

    private static boolean remove(String key) {
        SharedPreferences.Editor editor = get().edit();
        editor.remove(key);
        return editor.commit();
    }

    private static boolean clear() {
        SharedPreferences.Editor editor = get().edit();
        // Removes every key in this preference file, and commit applies the clear before
        // returning.
        editor.clear();
        return editor.commit();
    }

    private static boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return get().getBoolean(key, defaultValue);
    }

    private static boolean putLong(String key, long value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    private static long getLong(String key, long defaultValue) {
        return get().getLong(key, defaultValue);
    }

    private static boolean putInt(String key, int value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    private static int getInt(String key, int defaultValue) {
        return get().getInt(key, defaultValue);
    }

    private static boolean putStringArrayList(String key, ArrayList<String> values) {
        // Serializes the list as JSON array text, so ["a","b"] is stored as that exact string
        // under the key.
        return putString(key, new JSONArray(values).toString());
    }

    private static ArrayList<String> getStringArrayList(String key) {
        ArrayList<String> stringArrayList = new ArrayList<String>();

        try {
            String jsonArrayString = getString(key, "");
            // A missing or empty value is treated as an empty array, so an unset key gives an
            // empty list.
            JSONArray jsonArray = !TextUtils.isEmpty(jsonArrayString) ? new JSONArray(jsonArrayString) : new JSONArray();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // optString returns the text form of each element, so non-string entries become
                // their string representation instead of failing.
                stringArrayList.add(jsonArray.optString(i));
            }
        } catch (JSONException e) {
            // Malformed stored text makes the JSONArray constructor throw before any element is
            // added, so the caller receives an empty list, and a following add rewrites the key
            // with a fresh array.
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return stringArrayList;
    }

    private static boolean addStringToArrayList(String key, String value) {
        ArrayList<String> stringArrayList = getStringArrayList(key);
        if (stringArrayList != null) {
            // contains compares with equals, so the list holds each string at most once: with
            // ["a"] stored, adding "b" gives ["a","b"] while adding "a" leaves it unchanged but
            // still commits.
            if (!stringArrayList.contains(value)) {
                stringArrayList.add(value);
            }
        }

        return putStringArrayList(key, stringArrayList);
    }

    private static boolean addStringToArrayList(String key, String value, int index) {
        ArrayList<String> stringArrayList = getStringArrayList(key);
        if (stringArrayList != null) {
            if (!stringArrayList.contains(value)) {
                // The index must lie between 0 and the current size or ArrayList.add throws
                // IndexOutOfBoundsException; index 0 is valid even for an empty list.
                stringArrayList.add(index, value);
            }
        }

        return putStringArrayList(key, stringArrayList);
    }

    private static boolean putJSONObjectArrayList(String key, List<JSONObject> values) {
        // Stores the JSONObject list as JSON array text, the same form that getJSONObjectArrayList
        // parses back.
        return putString(key, new JSONArray(values).toString());
    }

    private static ArrayList<JSONObject> getJSONObjectArrayList(String key) {
        ArrayList<JSONObject> jsonObjectArrayList = new ArrayList<JSONObject>();

        try {
            String jsonArrayString = getString(key, "");
            JSONArray jsonArray = !TextUtils.isEmpty(jsonArrayString) ? new JSONArray(jsonArrayString) : new JSONArray();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // Non-object elements in the stored array become null entries rather than stopping
                // the loop.
                jsonObjectArrayList.add(jsonArray.optJSONObject(i));
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }

        return jsonObjectArrayList;
    }

    /**
     * Read-modify-write like the string variant: the whole array is loaded, the value is appended
     * unless contains finds a match, and the full list is committed again.
     */
    private static boolean addJSONObjectToArrayList(String key, JSONObject value) {
        ArrayList<JSONObject> jsonObjectArrayList = getJSONObjectArrayList(key);
        if (jsonObjectArrayList != null) {
            if (!jsonObjectArrayList.contains(value)) {
                jsonObjectArrayList.add(value);
            }
        }

        return putJSONObjectArrayList(key, jsonObjectArrayList);
    }

    private static boolean removeStringFromArrayList(String key, String value) {
        ArrayList<String> stringArrayList = getStringArrayList(key);
        if (stringArrayList != null) {
            // ArrayList.remove(Object) removes only the first matching entry; when the value is
            // absent the unchanged list is still written back.
            if (stringArrayList.contains(value)) {
                stringArrayList.remove(value);
            }
        }

        return putStringArrayList(key, stringArrayList);
    }

    private static boolean removeFromArrayList(String key, int removeIndex) {
        ArrayList<String> stringArrayList = getStringArrayList(key);
        if (stringArrayList != null) {
            // An index at or past the end is ignored, so with ["a","b","c"] stored, index 1 leaves
            // ["a","c"] and index 5 leaves the list as it was; the list is committed in both
            // cases.
            if (stringArrayList.size() > removeIndex) {
                stringArrayList.remove(removeIndex);
            }
        }

        return putStringArrayList(key, stringArrayList);
    }

    private static final String TAG = "NcPreference";
    /**
     * Name of the single SharedPreferences file that holds every key below.
     */
    private static final String PREFERENCE_NAME = "ncmop.preferences";
    private static final String KEY_APP_VERSION = "ncmop.app_version";
    private static final String KEY_SESSION = "ncmop.session";
    private static final String KEY_SESSION_SECRET = "ncmop.session_secret";
    private static final String KEY_USER_ID = "ncmop.user_id";
    private static final String KEY_GAME_ACCOUNT_ID = "ncmop.game_account_id";
    private static final String KEY_MAP_DEVICE_ID = "ncmop.device_id";
    private static final String KEY_DEVICE_UUID = "ncmop.device_uuid";
    private static final String KEY_LOG_SEQ = "ncmop.log_seq";
    private static final String KEY_GUEST_TOKEN = "ncmop.guest_token";
    private static final String KEY_GCM_DEVICE_TOKEN = "ncmop.gcm_device_token";
    private static final String KEY_AUTH_PROVIDER_CODE = "ncmop.auth_provider_code";
    /**
     * Key templates containing %s are filled with a provider code by String.format, giving each
     * provider its own key.
     */
    private static final String KEY_DEVICE_AUTH_INITIALIZATION_VECTOR = "ncmop.device_auth_initialization_vector_%s";
    private static final String KEY_DEVICE_AUTH_DEVICE_ID = "ncmop.device_auth_device_id_%s";
    private static final String KEY_DEVICE_AUTH_NONCE = "ncmop.device_auth_nonce_%s";
    private static final String KEY_DEVICE_AUTH_START_REGISTER_INFO = "ncmop.device_auth_start_register_info";
    private static final String KEY_DEVICE_AUTH_START_AUTH_INFO = "ncmop.device_auth_start_auth_info";
    private static final String KEY_DEVICE_AUTH_START_DELETE_INFO = "ncmop.device_auth_start_delete_info";
    private static final String KEY_EXCEPT_CAMPAIGN_DATA = "ncmop.except_campaign_data";
    /**
     * Key for the JSON array text of payment ids managed through the list helpers.
     */
    private static final String KEY_INCOMPLETED_PAYMENT_ID = "ncmop.billing.incompleted_payment_id";

    private static final String KEY_SMS_RECEPTION_AGREEMENT = "ncmop.sms_reception_agreement";
    private static final String KEY_PHONE_NUMBER_FOR_SMS_RECEPTION = "ncmop.phone_number_for_sms_reception";
    private static final String KEY_SMS_RECEPTION_AGREEMENT_SENT_TO_SERVER = "ncmop.sms_reception_agreement_sent_to_server";
    private static final String KEY_LANGUAGE_CODE = "ncmop.language_code";
    private static final String KEY_REGION = "ncmop.region";
    private static final String KEY_COUNTRY_CODE = "ncmop.country_code";
    private static final String KEY_GOOGLE_PLAY_ENABLED = "ncmop.google_play_enabled";
    /**
     * Both this key and the GCM messages key hold JSON array text managed by the string list
     * helpers.
     */
    private static final String KEY_GOOD_REVIEWS_POSTPONED_REVIEWERS = "ncmop.good_reviews_postponed_reviewers";
    private static final String KEY_GCM_MESSAGES = "ncmop.gcm_messages";

    private static final String KEY_IS_START_PURCHASE = "ncmop.billing.is_start_purchase";
    private static final String KEY_ANDROID_EMULATOR_NAME = "ncmop.android_emulator_name";
    /**
     * Key for the JSON array of log objects, read both as raw text by getLogs and as parsed
     * objects by getLogList.
     */
    private static String KEY_STORED_LOGS = "ncmop.stored.logs";
    private static String KEY_MAP_LOG_LIMIT_SIZE = "ncmop.map_log_limit_size";
    private static String KEY_MAP_LOG_OVERFLOW_POLICY = "ncmop.map_log_overflow_policy";
    private static String KEY_MAP_LOG_MAX_COUNT = "ncmop.map_log_max_count";
}
