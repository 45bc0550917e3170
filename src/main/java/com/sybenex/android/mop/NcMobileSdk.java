/*
 * Static facade that keeps the SDK's process-wide state and routes caller requests to other
 * components. That state is the application context, app id, cleaned signature, app version, store
 * choice and a debug-only force flag. initialize must run first: it throws on bad arguments,
 * stores the application context, and then records the app version and runs emulator detection,
 * both of which need that context. Many getters and setters check that a context is present and
 * otherwise log a warning and return null or do nothing. Screen-based operations register an
 * InternalCallback under a fixed id and then start an SDK activity, so results reach the caller's
 * NcCallback later through that registered callback.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.sybenex.android.mop.internal.EmulatorDetector;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.RequestPermissionFragment;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NcMobileSdk {

    private static final String TAG = NcMobileSdk.class.getSimpleName();

    /**
     * Application context shared by every static method. It is null until initialize or
     * setApplicationContext runs, and hasContext tests only this field.
     */
    private static Context mContext;
    private static String mAppId;
    private static String mAppVersion;
    /**
     * Holds the signature after initialize has removed key header and footer lines and all line
     * breaks.
     */
    private static String mAppSignature;
    /**
     * Boxed flag set to true only at the end of a successful initialize; nothing shown resets it.
     * isForceErrorPayComplete unboxes it when comparing.
     */
    private static Boolean mInitialized = false;

    /**
     * IAP store. (google, one)
     */
    private static String mStore = "google";

    /**
     * 스토어 전용 확장 데이터
     * google : &nbsp;
     * one : applicationUserId(해싱된 계정 아이디)
     */
    private static Map<String, Object> mStoreExtraData;

    /**
     * Test switch read through isForceErrorPayComplete, which reports it only when the SDK is
     * initialized and the app runs in debug mode.
     */
    private static boolean FORCE_ERROR_PAY_COMPLETE = false;

    /**
     * Initialize Nc Mobile SDK
     * @param context Application context
     * @param appId App id issued in MOP
     * @param appSignature A security code of app.
     * @param appVersion App Version
     */
    public static synchronized void initialize(Context context, String appId, String appSignature, String appVersion) {
        // Argument checks throw NullPointerException or IllegalArgumentException before any field
        // is written, so a failed call leaves earlier state untouched.
        notNull(context, "context");
        notNullOrEmpty(appId, "appId");
        notNullOrEmpty(appSignature, "appSignature");
        notNullOrEmpty(appVersion, "appVersion");

        // Only the application context is kept, so an Activity passed in is not held by this
        // static field.
        mContext = context.getApplicationContext();
        mAppId = appId;
        // Removes PEM-style BEGIN/END PRIVATE KEY lines and every line break, with or without a
        // carriage return, leaving one continuous string. For example, a BEGIN line, the lines AB
        // and CD, and an END line become ABCD.
        mAppSignature = appSignature.replaceAll("(-+BEGIN PRIVATE KEY-+\\r?\\n|-+END PRIVATE KEY-+\\r?\\n?|\\r?\\n)", "");
        // Runs after mContext is set because updateAppVersion returns early, storing nothing, when
        // no context is present.
        updateAppVersion(appVersion);
        mInitialized = true;

        LogUtils.force(TAG, "initialize[appId=%s, appVersion=%s, sdkVersion=%s]", appId, getAppVersion(), getSdkVersion());

        // Emulator detection needs mContext, so it comes last.
        updateAndroidCheckEmulator();
    }

    /**
     * Returns null until initialize or setApplicationContext has run.
     */
    public static Context getApplicationContext() {
        return mContext;
    }

    /**
     * Set Application context
     * @param context Application context
     */
    public static void setApplicationContext(Context context) {
        Validate validate = new Validate(TAG, "setApplicationContext", false);
        validate.addValidator(new NotNullValidator("context", context));
        if (!validate.isValid()) return;

        // Sets the context without marking the SDK initialized. Methods guarded by hasContext then
        // run even though isInitialized stays false; the push listener relies on this before it
        // handles a message.
        mContext = context.getApplicationContext();
    }

    /**
     * Set NcLog to enable/disable
     * @param isShow true(show) or false(hide)
     */
    public static void setEnableLog(boolean isShow) {
        LogUtils.force(TAG, "setEnableLog[isShow=%b]", isShow);
        NcEnvironment.get().setEnableLog(isShow);
    }

    /**
     * Set NcMap Logger to enable/disable
     * @param enabled {@code true} for enable NcMap logging, {@code false} for disable NcMap logging.
     */
    public static void setEnableMapLog(boolean enabled) {
        LogUtils.force(TAG, "setEnableMapLog[enabled=%b]", enabled);
        NcEnvironment.get().setEnableMapLog(enabled);
    }

    /**
     * 엔드포인트를 무시하고 사용자가 직접 정의한 엔드포인트에 접속한다.
     * @param address custom address key and values
     *
     * @see NcEnvironment
     *
     * @deprecated Use {@link #setEnvironment(Map)} or {@link NcEnvironment#setEnvironment(Map)} instead
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void setAddress(Map<String, String> address) {
        LogUtils.force(TAG, "setAddress[address=%s]", address);

        NcEnvironment.get().setAddress(address);
    }

    /**
     * Writes the version both to the in-memory field and to NcPreference. There is no emptiness
     * check, so an empty or null value is stored and getAppVersion then falls back.
     */
    public static void updateAppVersion(String appVersion) {
        LogUtils.force(TAG, "updateAppVersion[appVersion=%s]", appVersion);

        if (hasContext() == false) {
            LogUtils.w(TAG, "updateAppVersion Error : Context is not initialized");
            return;
        }

        mAppVersion = appVersion;
        NcPreference.putAppVersion(appVersion);
    }

    public static String getAppVersion() {
        if (hasContext() == false) {
            LogUtils.w(TAG, "getAppVersion Error : Context is not initialized");
            return null;
        }

        // Resolves the version in this order: the in-memory value, then the NcPreference value,
        // then the package version name from NcDeviceUtils. An empty string at either of the first
        // two steps counts as absent.
        if (!TextUtils.isEmpty(mAppVersion)) {
            return mAppVersion;
        }

        String savedAppVersion = NcPreference.getAppVersion();
        if (!TextUtils.isEmpty(savedAppVersion)) {
            return savedAppVersion;
        } else {
            return NcDeviceUtils.getAppVersionName(mContext);
        }
    }

    public static String getAppId() {
        return mAppId;
    }

    public static String getAppSignature() {
        return mAppSignature;
    }

    /**
     * Returns true when NcMobileSDK is initialized.
     * @return true if NcMobileSDK is initialized, false otherwise.
     */
    public static synchronized boolean isInitialized() {
        // Synchronized on the same class monitor as initialize, so a reader sees the flag written
        // there.
        return mInitialized;
    }

    /**
     * Open WebView for given url.
     * @param activity Activity
     * @param url URL to open in the Web view
     * @deprecated instead {@link #openWebView(Activity, String, boolean, NcCallback)}
     */
    @Deprecated
    public static void openWebView(Activity activity, String url) {
        openWebView(activity, url, false);
    }

    /**
     * Open WebView for given url.
     * @param activity Activity
     * @param url URL to open in the Web view
     * @deprecated instead {@link #openWebView(Activity, String, boolean, NcCallback)}
     */
    @Deprecated
    public static void openWebView(Activity activity, String url, boolean authRequired) {
        openWebView(activity, url, authRequired, null);
    }

    /**
     * Open WebView for given url.
     * @param activity Activity
     * @param url URL to open in the WebView
     * @param authRequired true if authentication is required
     */
    public static void openWebView(final Activity activity, String url, boolean authRequired, final NcCallback callback) {
        Validate validate = new Validate(TAG, "openWebView");
        validate.addValidator(new NotNullValidator("activity", activity));
        // When validation fails, the method returns before registering a callback or launching any
        // screen.
        if (!validate.isValid(callback, NcError.Domain.OPEN_WEB_VIEW, "url=%s, authRequired=%b", url, authRequired)) return;

        // Registered under the OPEN_WEB_VIEW id before the screen starts. When that id is invoked,
        // the caller's callback, if any, receives a plain success result, whatever arguments
        // arrive.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.OPEN_WEB_VIEW, new InternalCallback() {
            @Override
            public Object callback(Object... arg) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
                return null;
            }
        });

        // The URL and auth flag travel as Bundle extras to NcWebViewFragment, which is launched
        // through Utils.startNcActivity. A null URL is not rejected here.
        Bundle bundle = new Bundle();
        bundle.putInt("extra_action", 50);
        bundle.putString("extra_key_custom_url", url);
        bundle.putBoolean("extra_key_custom_auth_required", authRequired);
        Utils.startNcActivity(activity, NcWebViewFragment.class, bundle);
    }

    /**
     * Return if the SMS is available for phone authentication.
     * @deprecated
     */
    @Deprecated
    public static boolean isSmsAvailable() {
        LogUtils.d(TAG, "isSmsAvailable");

        if (hasContext() == false) {
            LogUtils.w(TAG, "isSmsAvailable Error : Context is not initialized");
            return false;
        }

        boolean isAvailiable = false;
        String phoneNumber = Utils.getPhoneNumber(getApplicationContext());
        // Reading the phone number also stores it in NcPreference, even when the method ends up
        // returning false.
        NcPreference.putPhoneNumberForSmsReception(phoneNumber);

        String countryCode = Utils.getCountryCode(mContext);
        // Available only with a non-empty phone number and a country code of exactly "KR". A
        // number with country "US" yields false.
        if (!TextUtils.isEmpty(phoneNumber) && "KR".equals(countryCode)) {
            isAvailiable = true;
        }

        return isAvailiable;
    }

    /**
     * Set SMS runtime permission enabled/disabled.
     * @deprecated
     * instead {@link #checkRuntimePermission(Activity, String, NcCallback)} or
     * {@link #checkRuntimePermissions(Activity, String[], NcCallback)}
     */
    @Deprecated
    public static void setSmsReceptionEnabled(boolean enabled) {
        LogUtils.d(TAG, "setSmsReceptionEnabled[enable=%b]", enabled);

        if (hasContext() == false) {
            LogUtils.w(TAG, "setSmsReceptionEnabled Error : Context is not initialized");
            return;
        }

        // Only records the agreement flag; no runtime permission is requested here.
        NcPreference.putSmsReceptionAgreement(enabled);
    }

    /**
     * Return the device id.
     * @deprecated
     */
    @Deprecated
    public static String getDeviceId() {
        if (hasContext() == false) {
            LogUtils.w(TAG, "getDeviceId Error : Context is not initialized");
            return null;
        }

        return Utils.getDeviceGuid(getApplicationContext());
    }

    /**
     * Wraps the single permission in a one-element array and shares the multi-permission path.
     */
    public static void checkRuntimePermission(Activity activity, String permission, NcCallback callback) {
        checkRuntimePermissions(activity, new String[]{permission}, callback);
    }

    public static void checkRuntimePermissions(final Activity activity, final String[] permissions, final NcCallback callback) {
        Validate validate = new Validate(TAG, "checkRuntimePermissions", false);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotNullValidator("permissions", permissions));
        // Only a null activity or a null array stops the call here; the validator does not check
        // the array contents.
        if (!validate.isValid(callback, NcError.Domain.CHECK_RUNTIME_PERMISSIONS, "permissions=%s", Utils.joinStringArray(permissions, ","))) return;


        // On devices below API 23, or when the app targets below API 23, runtime grants do not
        // apply. Success is reported at once without checking anything.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (NcDeviceUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M)) {
            if (callback != null) {
                callback.onCompleted(RequestPermissionFragment.buildSuccessLowerApi23());
            }
            return;
        }

        try {
            boolean isCheckPermissions = true;
            // Every permission is checked with no early exit, and one ungranted entry sends the
            // whole array to the request screen. An empty array skips the loop and is reported as
            // all granted.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    isCheckPermissions = false;
                }
            }

            if (isCheckPermissions) {
                // All permissions are already granted
                if (callback != null) {
                    // The result carries the checked array as fully granted, so no screen is
                    // shown.
                    callback.onCompleted(RequestPermissionFragment.buildSuccessAllGrantedPermission(permissions));
                }
                return;
            }
        } catch (NoSuchMethodError e) {
            // If the build target is less than API23, NoSuchMethodError occurs.
            if (callback != null) {
                // Handled the same way as the pre-API-23 case above.
                callback.onCompleted(RequestPermissionFragment.buildSuccessLowerApi23());
            }
            return;
        }

        try {
            // An IllegalArgumentException while starting the request maps to INVALID_PERMISSION,
            // and any other Exception maps to UNKNOWN. Either way the caller receives an error
            // result instead of a thrown exception.
            requestPermission(activity, permissions, callback);
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.CHECK_RUNTIME_PERMISSIONS, NcError.Error.INVALID_PERMISSION));
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.CHECK_RUNTIME_PERMISSIONS, NcError.Error.UNKNOWN));
            }
        }
    }

    private static void requestPermission(final Activity activity, String[] permissions, final NcCallback ncCallback) {
        // The registered callback expects args[0] to be an NcResult and passes it to the caller
        // unchanged.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                if (ncCallback != null) {
                    // A missing or non-NcResult argument, or an exception thrown by the caller's
                    // onCompleted, is logged rather than thrown back to whoever invoked the
                    // callback.
                    try {
                        NcResult result = (NcResult) args[0];
                        ncCallback.onCompleted(result);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "Exception : ", e);
                    }
                }
                return null;
            }
        });

        // The full permission array, including entries already granted, goes to
        // RequestPermissionFragment under extra_key_permissions.
        Bundle bundle = new Bundle();
        bundle.putStringArray("extra_key_permissions", permissions);
        Utils.startNcActivity(activity, RequestPermissionFragment.class, bundle);
    }

    static boolean isForceErrorPayComplete() throws Exception {
        // Any failed guard returns false: not initialized, no context, or not debug mode. Only
        // after all three pass does the stored flag decide, so a true flag in a release build
        // still yields false.
        if (mInitialized == false || mContext == null) {
            return false;
        }

        if (NcDeviceUtils.isDebugMode(mContext) == false) {
            return false;
        }

        return FORCE_ERROR_PAY_COMPLETE;
    }

    /**
     * set force PayComplete failure
     */
    public static void setForceErrorPayComplete(boolean isForce) {
        // The flag is stored unconditionally; the debug-mode check happens later, when the flag is
        // read.
        FORCE_ERROR_PAY_COMPLETE = isForce;

        // isDebugMode is declared to throw, so the log call is wrapped. A failure only logs a
        // warning, and the flag stays set.
        try {
            LogUtils.force(TAG, "setForceErrorPayComplete[forceErrorPayComplete=%s, isDebugMode=%s]",
                    isForce, NcDeviceUtils.isDebugMode(mContext));
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
    }

    /**
     * Get the device's application language code(i.e. "ko_KR").
     * @deprecated
     */
    @Deprecated
    public static String getDeviceLanguageCode() {
        return Utils.getDeviceLanguageCode();
    }

    /**
     * Get the MCC(mobile country code).
     * @return MCC(mobile country code) -- (i.e. "404")
     * @deprecated
     */
    @Deprecated
    public static String getMobileCountryCode() {
        if (hasContext() == false) {
            LogUtils.w(TAG, "getMobileCountryCode Error : Context is not initialized");
            return null;
        }

        return Utils.getMobileCountryCode(getApplicationContext());
    }

    /**
     * Get the SIM(mobile country code).
     * @return SIM(mobile country code) -- (i.e. "KR")
     * @deprecated
     */
    @Deprecated
    public static String getSimCountryCode() {
        if (hasContext() == false) {
            LogUtils.w(TAG, "getSimCountryCode Error : Context is not initialized");
            return null;
        }

        return Utils.getSimCountryCode(getApplicationContext());
    }

    /**
     * Supported language code.
     */
    public enum SupportedLanguage {
        ENGLISH("en_US"),
        JAPANESE("ja_JP"),
        KOREAN("ko_KR"),
        SIMPLIFIED_CHINESE("zh_CN"),
        TRADITIONAL_CHINESE("zh_TW");

        /**
         * Code string matched exactly by getLocaleFromSupportedLanguage and used by
         * getLanguageCode as the English default.
         */
        final String nativeString;

        SupportedLanguage(String nativeString) {
            this.nativeString = nativeString;
        }
    }

    /**
     * Return locale object for given {@link SupportedLanguage} code.
     */
    private static Locale getLocaleFromSupportedLanguage(String language) {
        // Matching is exact and case-sensitive through TextUtils.equals. "ko_KR" gives
        // Locale.KOREAN, while "ko", "ko_kr" or null fall through to English.
        if (TextUtils.equals(language, SupportedLanguage.ENGLISH.nativeString)) {
            return Locale.ENGLISH;
        } else if (TextUtils.equals(language, SupportedLanguage.JAPANESE.nativeString)) {
            return Locale.JAPANESE;
        } else if (TextUtils.equals(language, SupportedLanguage.KOREAN.nativeString)) {
            return Locale.KOREAN;
        } else if (TextUtils.equals(language, SupportedLanguage.SIMPLIFIED_CHINESE.nativeString)) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (TextUtils.equals(language, SupportedLanguage.TRADITIONAL_CHINESE.nativeString)) {
            return Locale.TRADITIONAL_CHINESE;
        } else {
            return Locale.ENGLISH;
        }
    }

    /**
     * Set language code desired by user.(i.e. "ko_KR")
     * @param code Language code specified in NcLog
     * @deprecated Use language setting framework(Configuration, Locale, etc.) for Android
     */
    @Deprecated
    public static void setLanguageCode(String code) {
        LogUtils.d(TAG, "setLanguageCode[languageCode=%s]", code);

        if (hasContext() == false) {
            LogUtils.w(TAG, "setLanguageCode Error : Context is not initialized");
            return;
        }

        Locale locale = Locale.ENGLISH;
        try {
            // The raw code is saved before it is mapped. An unsupported code such as "fr_FR" is
            // therefore stored and later returned by getLanguageCode, while the resources switch
            // to English.
            NcPreference.putLanguageCode(code);

            locale = getLocaleFromSupportedLanguage(code);
            LogUtils.d(TAG, "setLanguageCode locale : " + locale.toString());
            Resources res = getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // Changes the application Resources configuration in place through the deprecated
            // locale field and updateConfiguration; any exception is only logged.
            conf.locale = locale;
            res.updateConfiguration(conf, dm);
        } catch (Exception e) {
            LogUtils.e(TAG, "setLanguageCode Exception : " + e.toString());
        }
    }

    /**
     * Get last language code.
     * @return The value of {@link #setLanguageCode(String)}. If value is empty, then return the English language code.
     */
    public static String getLanguageCode() {
        if (hasContext() == false) {
            LogUtils.w(TAG, "getLanguageCode Error : Context is not initialized");
            return null;
        }

        String languageCode = NcPreference.getLanguageCode();
        // A missing or empty stored code falls back to "en_US".
        if (TextUtils.isEmpty(languageCode)) {
            languageCode = SupportedLanguage.ENGLISH.nativeString;
        }

        LogUtils.d(TAG, "getLanguageCode{languageCode=%s}", languageCode);

        return languageCode;
    }

    /**
     * Set Region Code
     * @param code Region code specified in NcLog
     * @deprecated
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void setRegion(String code) {
        LogUtils.d(TAG, "setRegion[region=%s]", code);

        if (hasContext() == false) {
            LogUtils.w(TAG, "setRegion Error : Context is not initialized");
            return;
        }

        NcPreference.putRegion(code);
    }

    /**
     * Get country code of user.
     */
    public static String getCountryCode() {
        if (hasContext() == false) {
            LogUtils.w(TAG, "getCountryCode Error : Context is not initialized");
            return null;
        }

        // Uses the stored country code when one is present; otherwise refreshCountryCode reads it
        // from the device and stores it.
        String countryCode = NcPreference.getCountryCode();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = refreshCountryCode();
        }

        LogUtils.d(TAG, "getCountryCode{countryCode=%s}", countryCode);

        return countryCode;
    }

    /**
     * Update country code of user stored in NcPreference.
     */
    public static String refreshCountryCode() {
        if (hasContext() == false) {
            LogUtils.w(TAG, "refreshCountryCode Error : Context is not initialized");
            return null;
        }

        String countryCode = null;
        try {
            // Only a non-empty result is stored, so a null or empty lookup leaves NcPreference
            // unchanged and the next getCountryCode call tries again. An exception is logged, and
            // null is returned.
            countryCode = Utils.getCountryCode(getApplicationContext());
            if (!TextUtils.isEmpty(countryCode)) {
                NcPreference.putCountryCode(countryCode);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "refreshCountryCode Exception : ", e);
        }

        LogUtils.d(TAG, "refreshCountryCode{countryCode=%s}", countryCode);

        return countryCode;
    }

    /**
     * Set current Environment
     */
    @SuppressWarnings("unused")
    public static boolean setEnvironment(Map<String, String> environment) {
        return NcEnvironment.get().setEnvironment(environment);
    }

    @SuppressWarnings("unused")
    public static Map<String, String> getEnvironment() {
        return NcEnvironment.get().getEnvironment();
    }

    /**
     * @deprecated
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void getConfiguration(String appId, List<String> keyList, NcCallback callback) {
        Validate validate = new Validate(TAG, "getConfiguration");
        if (!validate.isValid(callback, NcError.Domain.GET_CONFIGURATION_DEPRECATED, "appVersion=%s, customFieldKeys=%s", appId, keyList)) return;


        // The appId parameter is used as the app version. An empty value falls back to
        // getAppVersion, and any other value is passed on as the version. The app id actually sent
        // is the one from initialize, upper-cased.
        String appVersion = TextUtils.isEmpty(appId) ? getAppVersion() : appId;
        ConfigurationManager.get().getConfiguration(getAppId().toUpperCase(), appVersion, keyList, callback);
    }

    /**
     * @deprecated
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void getMaintenanceInfo(String appId, String languageCode, NcCallback callback) {
        Validate validate = new Validate(TAG, "getMaintenanceInfo");
        if (!validate.isValid(callback, NcError.Domain.GET_MAINTENANCE_INFO_DEPRECATED, "appVersion=%s, languageCode=%s", appId, languageCode)) return;

        // Same substitution as getConfiguration: the appId argument stands in for the app version.
        String appVersion = TextUtils.isEmpty(appId) ? getAppVersion() : appId;
        ConfigurationManager.get().getMaintenanceInfo(getAppId().toUpperCase(), appVersion, languageCode, callback);
    }

    /**
     * @deprecated
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void showMaintenanceInfo(Activity activity, String appId, String languageCode, NcCallback callback) {
        Validate validate = new Validate(TAG, "showMaintenanceInfo");
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid(callback, NcError.Domain.SHOW_MAINTENANCE_INFO_DEPRECATED, "appVersion=%s, languageCode=%s", appId, languageCode)) return;

        String appVersion = TextUtils.isEmpty(appId) ? getAppVersion() : appId;
        ConfigurationManager.get().showMaintenanceInfo(getAppId().toUpperCase(), appVersion, languageCode, activity, callback);
    }

    /**
     * @deprecated
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void setConfigurationServerUrl(String configurationServerUrl) {
        // Passes null as the bucket name, and that null is forwarded to NcEnvironment along with
        // the URL.
        setConfigurationServerUrl(configurationServerUrl, null);
    }

    /**
     * @deprecated
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void setConfigurationServerUrl(String configurationServerUrl, String bucketName) {
        Validate validate = new Validate(TAG, "setConfigurationServerUrl", false);
        validate.addValidator(new NotEmptyValidator("configurationServerUrl", configurationServerUrl));
        // No callback or error domain is given, so a failed check only stops the call.
        if (!validate.isValid(null, null, "bucketName=%s", bucketName)) return;

        NcEnvironment.get().setConfigurationServerUrl(configurationServerUrl);
        NcEnvironment.get().setConfigurationBucketName(bucketName);
    }

    /**
     * @deprecated
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static String getConfigurationServerUrl() {
        String configurationServerUrl = NcEnvironment.get().getConfigurationServerUrl();
        LogUtils.d(TAG, "getConfigurationServerUrl{configurationServerUrl=%s}", configurationServerUrl);
        return configurationServerUrl;
    }

    /**
     * 디바이스의 타임 존 오프셋을 반환
     *
     * @return 타임 존 오프셋(예 : +00:00)
     * @deprecated
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static String getTimeZoneOffset() {
        return NcUtil.getTimeZoneOffset();
    }

    /**
     * Shows the agreement view for the given display type.
     */
    public static void showAgreement(Activity activity, int displayType, Map<String, String> tosUrlMap, final NcCallback callback) {
        Validate validate = new Validate(TAG, "showAgreement", false);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid(callback, NcError.Domain.SHOW_AGREEMENT, "displayType=%d, urls=%s", displayType, tosUrlMap)) return;

        // After the activity check, the display type and URL map pass unchanged to
        // AgreementManager.
        AgreementManager.get().showAgreement(activity, displayType, tosUrlMap, callback);
    }

    /**
     * Add a listener for web view event.
     *
     * @param onWebViewEventListener listener for web view events
     */
    public static void setOnWebViewEventListener(OnWebViewEventListener onWebViewEventListener) {
        Validate validate = new Validate(TAG, "setOnWebViewEventListener", false);
        validate.addValidator(new NotNullValidator("onWebViewEventListener", onWebViewEventListener));
        // A null listener is rejected, so this method cannot clear a listener that is already set.
        if (!validate.isValid()) return;

        WebViewReceiverHandler.setWebViewEventListener(onWebViewEventListener);
    }

    /**
     * This check looks only at the context, not at mInitialized.
     */
    private static boolean hasContext() {
        return (mContext != null);
    }

    /**
     * Summary - 인자로 넘어 온 파라미터가 null 인지 검사
     * @param object 검사할 오브젝트
     * @param name 오브젝트의 이름
     * @throws NullPointerException if obejct is null
     */
    public static void notNull(Object object, String name) {
        // Unlike the Validate checks, which make a method return, these helpers throw. initialize
        // relies on that to stop before writing any state.
        if (object == null) {
            throw new NullPointerException("Parameter '" + name + "' cannot be null.");
        }
    }

    /**
     * Summary - 인자로 넘어 온 파라미터가 null | empty String 인지 검사
     * @param value null 또는 empty인지 검사할 String
     * @param name 검사할 String의 이름
     * @throws IllegalArgumentException if String is null or empty
     */
    public static void notNullOrEmpty(String value, String name) {
        // TextUtils.isEmpty treats null and "" alike, while a whitespace-only value such as " "
        // passes.
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("Parameter '" + name + "' cannot be null or empty.");
        }
    }

    /**
     * @param store         IAP store. (google, one)
     * @param extraData     스토어 전용 확장 데이터
     *                      google : &nbsp;
     *                      one : applicationUserId(해싱된 계정 아이디)
     */
    public static void setStoreInfo(String store, Map<String, Object> extraData) {
        // Both values are stored as given with no check, so a null or unlisted store name is
        // accepted and returned by getStore.
        mStore = store;
        mStoreExtraData = extraData;

        TextUtils.equals(mStore, "one");
    }

    /**
     * IAP store. (google, one)
     */
    public static String getStore() {
        return mStore;
    }

    private static void updateAndroidCheckEmulator() {
        LogUtils.d(TAG, "updateAndroidCheckEmulator");
        // When detect returns null, nothing is written, and any name stored earlier stays in
        // NcPreference.
        EmulatorDetector detector = EmulatorDetector.get(mContext);
        EmulatorDetector.EmulatorType emulatorType = detector.detect();
        if (emulatorType != null) {
            LogUtils.d(TAG, "device emulator name : %s", emulatorType.getEmulatorName());
            NcPreference.putAndroidEmulatorName(emulatorType.getEmulatorName());
        }
    }

    public static String getSdkVersion() {
        // Fixed SDK version string, which initialize logs.
        return "1.42.1";
    }
}
