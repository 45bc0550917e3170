/*
 * Static helpers used across the SDK: device and network identity lookups, user-agent and header
 * building, date formatting and parsing, hashing and HMAC signing, URL query building, cookie
 * clearing, and launching screens or the app store. The methods share no fields apart from the log
 * tag, so each call stands on its own. Most catch their own exceptions, log them and return null
 * rather than throw. The user-agent, header and cookie helpers read SDK-wide values from
 * NcMobileSdk. getDeviceGuid is the one method that writes anything back: it caches its result
 * through NcPreference, so later calls return the same id.
 */
package com.sybenex.android.mop;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.sybenex.android.mop.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	
	private final static String TAG = Utils.class.getSimpleName();
	
	/**
	 * Takes the first account of type com.google in the order AccountManager reports them, so with
	 * several accounts that order decides the result; with none it returns null.
	 */
	public static String getGoogleAccount(Context context) {
	    AccountManager manager = AccountManager.get(context);
	    Account[] accounts = manager.getAccountsByType("com.google");
	    if (null == accounts || accounts.length == 0)
	        return null;
	    return accounts[0].name;
	}

	/**
	 * 루프백이 아닌 첫 번째 IPv4 주소를 반환합니다.
	 */
	public static String getLocalIpAddress()
	{
	    try
	    {
	        // Walks each interface and each of its addresses in enumeration order and stops at the
	        // first non-loopback IPv4 address. When both Wi-Fi and cellular are up, the answer
	        // therefore depends on interface order. IPv6 addresses are skipped, and a
	        // SocketException or no match ends in null.
	        Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
	        
	        while ( eni.hasMoreElements() )
	        {
	            NetworkInterface intf = eni.nextElement();
	            Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
	            while ( enumIpAddr.hasMoreElements() )
	            {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if ( !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address )
	                {
	                    String ipv4 = inetAddress.getHostAddress();
	                    LogUtils.i(TAG, "ipv4 = " + ipv4);
	                    return ipv4;
	                }
	            }
	        }
	    }
	    catch (SocketException ex)
	    {
	        LogUtils.i(TAG, "SocketException : ", ex);
	    }
	    return null;
	}
	
	public static String getCustomUserAgent() {
		// The device locale is only a fallback. If a NcMobileSdk lookup throws, the values already
		// set stay: if only getCountryCode fails, the language comes from the SDK and the country
		// from the locale.
		String languageCode = Locale.getDefault().getLanguage().toString();
		String countryCode = Locale.getDefault().getCountry().toString();

		try{
			languageCode = NcMobileSdk.getLanguageCode();
			countryCode = NcMobileSdk.getCountryCode();
		}catch (Exception e){
			LogUtils.e(TAG, "getCustomUserAgent Exception : ", e);
		}
		//NCMop/1.6.1 (NC11000000/1.4.2; SM-N935S; ko; KR)
		//ex) NCMop/1.6.1 (834739/6.4.3; Nexus 5; en-US; KR)
		StringBuffer userAgent = new StringBuffer();

		// Builds NCMop/<sdkVersion> (<appId>/<appVersion>; <model>; <language>; <country>). Only
		// the language and country lookups above are guarded; a failure in these NcMobileSdk calls
		// propagates to the caller.
		userAgent.append("NCMop/").append(NcMobileSdk.getSdkVersion());
		userAgent.append(" ");
		userAgent.append("(").append(NcMobileSdk.getAppId()).append("/").append(NcMobileSdk.getAppVersion()).append("; ");
		userAgent.append(android.os.Build.MODEL).append("; ");
		userAgent.append(languageCode).append("; ");
		userAgent.append(countryCode).append(")");

		return userAgent.toString();
	}

	public static String getCustomUserAgentForWebView(WebView webView) {
		// Puts the SDK agent first, then a space and the WebView's own agent string. With a null
		// WebView or null settings, only the SDK part is returned.
		StringBuffer userAgent = new StringBuffer(getCustomUserAgent());

		if(webView != null && webView.getSettings() != null) {
			userAgent.append(" ");
			userAgent.append(webView.getSettings().getUserAgentString());
		}

		return userAgent.toString();

	}

	public static HashMap<String, String> getCustomHeaderForWebView() {
		HashMap<String, String> headerMap = new HashMap<>();
		// Unlike getCustomUserAgent, there is no device-locale fallback here: the value comes
		// straight from NcMobileSdk.
		headerMap.put("Accept-Language", NcMobileSdk.getLanguageCode());

		return headerMap;
	}

	public static String getDeviceGuid(Context context) {
		String deviceGuid = NcPreference.getDeviceId();
		boolean failed = false;

		// A cached id wins, so the derivation below runs only until NcPreference holds a value.
		if(!TextUtils.isEmpty(deviceGuid)) {
			return deviceGuid;
		}

		String tUuid;

		// ANDROID_ID is turned into a name-based (version 3) UUID, so the same ANDROID_ID gives
		// the same GUID even after the cache is cleared.
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			if("9774d56d682e549c".equals(deviceId)) { // shared ANDROID_ID value, replaced by a random one
				SecureRandom secureRandom = new SecureRandom();
				// A random 64-bit number in hex replaces the id here. The GUID then cannot be
				// rebuilt from ANDROID_ID and survives only through the cache.
				deviceId = new BigInteger(64, secureRandom).toString(16);
			}
			tUuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
			deviceGuid = tUuid;
		}
		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			failed = true;
		}

		// Falls back to a random version 4 UUID when the name-based path failed. Each new
		// derivation of this kind gives a different id.
		if(TextUtils.isEmpty(deviceGuid) || failed) {
			tUuid = UUID.randomUUID().toString();
			deviceGuid = tUuid;
		}

		// The GUID is written back before it is returned, so the next call takes the early return
		// above.
		NcPreference.putDeviceId(deviceGuid);

		return deviceGuid;

	}
	
	/**
	 * Prints in the default time zone, so the same instant reads differently on other devices. For
	 * example, 0 prints as 1970-01-01 00:00:00.000 on a device set to UTC.
	 */
	public static String getFullDateTime(long dateTime) {
		String fullDate = getFullDateTimeForDateFormat(dateTime, "yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		return fullDate;
	}
	
	public static String getFullDateTimeForDateFormat(long dateTime, String format) {
		// A null locale makes the three-argument form use the default-locale SimpleDateFormat
		// constructor.
		String fullDate = getFullDateTimeForDateFormat(dateTime, format, null);
		return fullDate;
	}
	
	/**
	 * A fresh SimpleDateFormat is built on every call, so no formatter is shared between threads.
	 * Because the method is synchronized static, callers still queue on the Utils class lock,
	 * together with the other synchronized date helpers.
	 */
	public static synchronized String getFullDateTimeForDateFormat(long dateTime, String format, Locale locale) {
		String fullDate;

		SimpleDateFormat formatter = null;
		if(locale == null)
			formatter = new SimpleDateFormat(format);
		else
			formatter = new SimpleDateFormat(format, locale);
		
		fullDate = formatter.format(new Date(dateTime));
		
		return fullDate;
	}

	public static String getTimeZone() {
		TimeZone timeZone = TimeZone.getDefault();
		// Returns the zone ID string, such as Asia/Seoul, not a numeric offset.
		return timeZone.getID();
	}

	public static JSONObject mapToJson(Map param) {
		JSONObject object = new JSONObject();

		// A null map gives an empty object, not null.
		if (param == null) {
			return object;
		}

		Iterator iterator = param.keySet().iterator();
		while(iterator.hasNext()) {
			// Keys are cast to String, so a non-String key throws ClassCastException out of the
			// method. Only a JSONException for a single entry is caught, and that entry is
			// skipped.
			String key = (String)iterator.next();
			try {
				object.put(key, param.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return object;
	}

	public static JSONArray listToJson(List<String> list) {
		JSONArray array = new JSONArray();

		// A null list gives an empty array; null elements are put as they are.
		if(list == null) {
			return array;
		}

		for(String tag : list) {
			array.put(tag);
		}

		return array;
	}

	public static <T extends Fragment> void startNcActivity(Activity parent, Class<T> fragmentClass) {
		// Same as the three-argument form, with no fragment arguments.
		startNcActivity(parent, fragmentClass, null);
	}

	public static <T extends Fragment> void startNcActivity(Activity parent, Class<T> fragmentClass, Bundle data) {
		Intent intent = new Intent(parent, NcActivity.class);
		// The fragment is passed by class name, not as an instance, so the receiving activity has
		// to build it. The two extra keys are the contract between this method and NcActivity.
		intent.putExtra("extra_fragment_name", fragmentClass.getName());

		if(data != null) {
			intent.putExtra("extra_fragment_data", data);
		}

		// The values 0 and 0 mean no enter or exit animation resource.
		parent.overridePendingTransition(0, 0);
		parent.startActivity(intent);
	}

	public static void removeAllCookies() {
		try {
			// CookieSyncManager needs an instance before sync can be called, and createInstance
			// with the application context supplies one. Any failure is logged and swallowed, and
			// the cookies are left as they were.
			CookieSyncManager.createInstance(NcMobileSdk.getApplicationContext()).sync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
		} catch(Exception e) {
			LogUtils.e(TAG, "Exception : ", e);
		}
	}

	public static void printLongMessage(String message) {
		if (message == null) {
			message = "null";
		}

		// Logs in chunks of 300 characters, one recursive call per chunk. For example, 650
		// characters log as 300, then 300, then 50. A null message is logged as the text null.
		if (message.length() > 300) {
			LogUtils.d(TAG, message.substring(0, 300));
			printLongMessage(message.substring(300, message.length()));
		} else {
			LogUtils.d(TAG, message);
		}
	}

	public static void clearCookiesForDomain(String domain){
		// Unlike removeAllCookies, this method catches nothing, so failures reach the caller. A
		// domain with no cookies returns early.
		CookieSyncManager.createInstance(NcMobileSdk.getApplicationContext()).sync();
		CookieManager cmManager = CookieManager.getInstance();
		String cookieString = cmManager.getCookie(domain);
		if(cookieString == null) return;
		// getCookie returns name=value pairs joined by ";". For example, "a=1; b=2" splits into
		// "a=1" and " b=2", and the trimmed name before the first = is reused.
		String[] cookies = cookieString.split(";");
		for (String cookie : cookies) {
			String[] cookieParts = cookie.split("=");
			if (cookieParts.length > 0 ) {
				String sb = cookieParts[0].trim() +
						"=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
				// Each cookie is overwritten with an empty value and an expiry in the past.
				// removeExpiredCookie then purges them, leaving other domains untouched.
				cmManager.setCookie(domain, sb);
			}
		}
		cmManager.removeExpiredCookie();
	}

	public static String getMetaDataFromManifest(Context context, String name) {

		try {
			// Reads this app's own manifest meta-data. String.valueOf turns integer or boolean
			// entries into text such as "true". A missing key, or no meta-data block, gives null.
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			if (app.metaData != null) {
				Object object = app.metaData.get(name);
				return object == null ? null : String.valueOf(object);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}

		return null;
	}

	public static String addParameterToUrl(String url, Map<String, String> param) {
		// Goes through mapToJson first, so a null or empty map returns the url unchanged.
		return addParameterToUrl(url, mapToJson(param));
	}

	/**
	 * GET Method URL 에 QueryParam 을 붙이는 유틸메소드 입니다.
	 * @param url : QueryParam 을 붙일 URL
	 * @param param : query param
	 * @return 기존 URL 에 전달받은 파라메터가 붙은 URL
	 */
	public static String addParameterToUrl(String url, JSONObject param) {
		// With no parameters the URL comes back exactly as given, without a trailing ?.
		if (param == null || param.length() == 0) {
			return url;
		}

		StringBuffer sb = new StringBuffer(url);

		Uri uri = Uri.parse(url);
		// Chooses the separator: ? when the URL has no query yet, otherwise & unless the URL
		// already ends in & or ?. For example, "a?x=1" plus {y: 2} becomes "a?x=1&y=2".
		if(uri.getQuery() == null) {
			sb.append("?");
		}
		else {
			char c = sb.toString().charAt(sb.toString().length() - 1);
			if(c != '&' && c != '?') {
				sb.append("&");
			}
		}

		// count and total put & between pairs but not after the last one. Keys are written
		// unencoded; only values go through URLEncoder, where a space becomes +. For example, {q:
		// "x y"} appends q=x+y. Pair order follows JSONObject key order.
		int count = 0;
		int total = param.length();
		Iterator<String> iterator = param.keys();
		while(iterator.hasNext()) {
			String key = iterator.next();
			try {
				sb.append(key).append("=").append(URLEncoder.encode(param.optString(key), "UTF-8"));
				if(count < total-1) {
					sb.append("&");
				}
			} catch (UnsupportedEncodingException e) {
				LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
			}
			count++;
		}

		return sb.toString();
	}

	public static boolean isAppIsInBackground(Context context) {
		// result starts as true, so an empty process list counts as background.
		boolean result = true;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// On newer versions (after KITKAT_WATCH), the app counts as foreground when any process at
		// IMPORTANCE_FOREGROUND lists this package.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
			List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					for (String activeProcess : processInfo.pkgList) {
						if (activeProcess.equals(context.getPackageName())) {
							result = false;
						}
					}
				}
			}
		} else {
			// getRunningTasks(1) returns only the topmost task, and the package of its top
			// activity decides the result.
			List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.get(0).topActivity;

			if (componentInfo.getPackageName().equals(context.getPackageName())) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * 폰번호를 가져옵니다.
	 */
	public static String getPhoneNumber(final Context context) {
		String phoneNumber = null;

		// Any exception, such as a SecurityException when phone-state permission is missing, is
		// logged as a warning and gives null. The value can also be null or empty when the SIM
		// stores no number.
		try {
			TelephonyManager telManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telManager != null) {
				phoneNumber = telManager.getLine1Number();
			}
		} catch (Exception ex) {
			LogUtils.w(TAG, "Exception : ", ex);
		}

		return phoneNumber;
	}

	/**
	 * IMSI 가져옵니다.
	 */
	public static String getImsi(final Context context) {
		String imsi = null;

		// Failures are handled the same way as in getPhoneNumber: logged as a warning, with null
		// returned.
		try {
			TelephonyManager telManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telManager != null) {
				imsi = telManager.getSubscriberId();
			}
		} catch (Exception ex) {
			LogUtils.w(TAG, "Exception : ", ex);
		}

		return imsi;
	}

	/**
	 * 밀리초를 HH:mm:ss 문자열로 변환
	 * @param millis
	 * @return
	 */
	public static String formatDuration(long millis) {
		// Each field is the remainder after the larger units are taken out, and hours are not
		// wrapped at 24. For example, 3,725,000 ms is 1 h 2 min 5 s, giving 01:02:05, and
		// 90,000,000 ms gives 25:00:00.
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) -
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) -
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		// Each field is zero-padded to two digits. Hours of 100 or more print with all their
		// digits.
		String hms = (hours == 0 ? "00" : hours < 10 ? "0" + hours : String.valueOf(hours))
				+ ":" + (minutes == 0 ? "00" : minutes < 10 ? "0" + minutes : String.valueOf(minutes))
				+ ":" + (seconds == 0 ? "00" : seconds < 10 ? "0" + seconds : String.valueOf(seconds));
		return hms;
	}

	/**
	 * String 배열을 문자열로 붙입니다.
	 * @param params
	 * @param delimeter
	 * @return
	 */
	public static String joinStringArray(String[] params, String delimeter) {
		// A null array gives null and an empty array gives an empty string. A null element or
		// delimiter is appended as the text "null", so {"a", null} joined with "," gives "a,null".
		if(params == null) return null;

		try {
			StringBuilder builder = new StringBuilder();
			int end = params.length;
			for (int i = 0; i < end; i ++) {
				builder.append(params[i]);
				if (i < end - 1) {
					builder.append(delimeter);
				}
			}
			return builder.toString();
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * 구글 플레이 스토어 앱으로 이동 한다.
	 * @param activity The Activity
	 */
	public static void showAppStore(Activity activity) {
		String packageName = activity.getPackageName();
		// Opens the store page for this app's own package.
		showAppStore(activity, packageName);
	}

	/**
	 * 구글 플레이 스토어 앱으로 이동 한다.
	 * @param activity The Activity
	 * @param packageName 이동할 패키지명
	 */
	public static void showAppStore(Activity activity, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return;
		}
		// The market: scheme is tried first, since a store app handles it; the https page is the
		// fallback when nothing handles that scheme.
		String market = "market://details?id=" + packageName;
		String playStore = "https://play.google.com/store/apps/details?id=" + packageName;
		showAppStoreInternal(activity, market, playStore);
	}

	/**
	 * 구글 플레이 스토어 앱으로 이동 한다.
	 * @param activity
	 * @param packageName
	 * @param appStore
	 */
	public static void showAppStore(Activity activity, String packageName, String appStore) {
		// Here both strings are used directly as the two URIs: packageName as the first one,
		// appStore as the fallback. Only when both are empty does it fall back to this app's own
		// store page.
		if (TextUtils.isEmpty(packageName) && TextUtils.isEmpty(appStore)) {
			showAppStore(activity);
		} else {
			showAppStoreInternal(activity, packageName, appStore);
		}
	}

	/**
	 * market URI 로 이동하고, 실패하면 playStore URL 로 이동한다.
	 * @param activity
	 * @param market
	 * @param playStore
	 */
	private static void showAppStoreInternal(Activity activity, String market, String playStore) {

		if (TextUtils.isEmpty(market) && TextUtils.isEmpty(playStore)) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// Uses market if it is set, otherwise playStore. If startActivity throws, for example
			// with ActivityNotFoundException, it retries once with playStore; a second failure is
			// only logged.
			intent.setData(!TextUtils.isEmpty(market) ? Uri.parse(market) : Uri.parse(playStore));
			activity.startActivity(intent);
		} catch (Exception e) {
			try {
				intent.setData(Uri.parse(playStore));
				activity.startActivity(intent);
			} catch (Exception e2) {
				LogUtils.e(TAG, "Exception ", e2);
			}
		}
	}

	public static String toMD5(String str) {
        String digest = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // getBytes uses the platform default charset, which is UTF-8 on Android.
            md.update(str.getBytes());
            byte[] bytes = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0 ; i < bytes.length ; i++) {
                // Adding 0x100 and dropping the first character gives exactly two lowercase hex
                // digits per byte. For example, 0x0A becomes 0x10A, then "10a", then "0a". The MD5
                // result is 32 characters.
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }

            digest = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

	public static String toSHA256(String str) {
		String digest = null;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			md.update(str.getBytes());
			byte[] bytes = md.digest();

			StringBuffer sb = new StringBuffer();
			for (int i = 0 ; i < bytes.length ; i++) {
				// Same hex encoding as toMD5, giving 64 characters for SHA-256.
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}

			digest = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return digest;
	}

	public static String getCountryCode(Context context) {
		if(context == null)	return null;

        String countryCode = null;
        try {
            final TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                int simState = manager.getSimState();
                // The network country ISO is used only when the SIM state is known and present.
                // Otherwise, or when that value is empty, the system locale's country is used
                // instead.
                if(simState != TelephonyManager.SIM_STATE_UNKNOWN && simState != TelephonyManager.SIM_STATE_ABSENT) {
                    countryCode = manager.getNetworkCountryIso();
                }
            }
        } catch (Exception e) {
			LogUtils.e(TAG, "getCountryCode Exception : ", e);
        }

        try {
            if(TextUtils.isEmpty(countryCode)){
                countryCode = Resources.getSystem().getConfiguration().locale.getCountry();
            }

            // The result is upper-cased, so "kr" becomes "KR". An exception here is logged, and
            // whatever countryCode already holds is returned.
            countryCode = countryCode.toUpperCase();
        }catch (Exception e){
			LogUtils.e(TAG, "getCountryCode Exception : ", e);
        }

        return countryCode;
    }

	public static String getIpAddress(Context context){
		if(context == null) return null;

		try{
			String ipAddress = null;
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Wi-Fi availability is checked first. Its address comes from WifiInfo as an int in
			// little-endian byte order, so 0x0100A8C0 formats as 192.168.0.1. Otherwise, when
			// mobile data is available, the first non-loopback IPv4 address from getLocalIpAddress
			// is used.
			if (wifiNetwork.isAvailable()) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipValue = wifiInfo.getIpAddress();
				ipAddress = Formatter.formatIpAddress(ipValue);
			} else if (mobileNetwork.isAvailable()) {
				ipAddress = getLocalIpAddress();
			}

			return ipAddress;
		}catch (Exception e){
			LogUtils.e(TAG, "getIpAddress Exception : ", e);
		}

		return null;
	}


	public static String getMacAddress(Context context) {
		String MacAddress = null;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			try {
				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface nif : all) {
					// Only the interface named wlan0 is read. If there is no such interface, the
					// result stays null; if wlan0 has no hardware address, null is returned at
					// once.
					if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return null;
					}

					StringBuilder res = new StringBuilder();
					for (int i = 0; i < macBytes.length; i++) {
						// Each byte becomes two upper-case hex digits plus a colon, and the whole
						// string is lower-cased afterwards. For example, bytes 1A 2B give "1a:2b".
						res.append(String.format("%02X:",macBytes[i]));
					}

					// Drops the trailing colon. The length check covers an empty byte array.
					if (res.length() > 0) {
						res.deleteCharAt(res.length() - 1);
					}
					MacAddress = res.toString();
					MacAddress = MacAddress.toLowerCase();
				}
			} catch (Exception e) {
				LogUtils.e(TAG, "getMacAddress Exception : ", e);
			}

		} else {
			try{
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager == null) {
					return null;
				}

				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo == null) {
					return null;
				}

				// On older versions the address comes from WifiInfo. A null value there throws
				// while being lower-cased, which is caught, and the result stays null.
				MacAddress = wifiInfo.getMacAddress();
				MacAddress = MacAddress.toLowerCase();
			} catch (Exception e) {
				LogUtils.e(TAG, "getMacAddress WifiManager Exception : ", e);
			}
		}

		LogUtils.d(TAG, "getMacAddress result : %s", MacAddress);
		return MacAddress;
	}

	public synchronized static Date convertUtcToDate(String dateString){
		// The pattern needs milliseconds and a numeric offset, as in yyyy-MM-dd'T'HH:mm:ss.SSS
		// followed by +0900. Parse errors and a null string are logged and give null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		Date date = null;
		try {
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			date = sdf.parse(dateString);
		}
		catch (Exception e) {
			LogUtils.e(TAG, "convertUtcToDate Exception : ", e);
		}

		return date;
	}

	public synchronized static Date convertRFC1123ToDate(String dateString){
		// Locale.US is used so English day and month names parse whatever the device language.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		Date date = null;
		try {
			date = sdf.parse(dateString);
		}
		catch (Exception e) {
			LogUtils.e(TAG, "convertRFC1123ToDate Exception : ", e);
		}

		return date;
	}

	public synchronized static Date convertStringToDate(String dateString, String format){
		// Uses the default locale. Any parse failure is logged and returns null.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		Date date = null;

		try {
			date = simpleDateFormat.parse(dateString);
		}catch (Exception e){
			LogUtils.e(TAG, "convertStringToDate Exception : ", e);
		}

		return date;
	}

	public synchronized static String convertDateFormat(Date date, String format){
		// Unlike the parse helpers, nothing is caught here: a null date or a bad pattern throws to
		// the caller.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(date);
	}

	public static String UrlEncode(String value){
		String result = null;
		try
		{
			// Uses form encoding, so "a b&c" becomes "a+b%26c".
			result = URLEncoder.encode(value, "utf-8");
		}
		catch(UnsupportedEncodingException e)
		{
			LogUtils.e(TAG, "UrlEncode UnsupportedEncodingException : ", e);
		}

		return result;
	}

	public static String toHmacSHA256(String text, String token) {
		String signature = null;

		try {
			// The token's UTF-8 bytes form the key. The text is encoded as ASCII, so any non-ASCII
			// character in it becomes '?' before signing.
			SecretKeySpec signingKey = new SecretKeySpec(token.getBytes("UTF-8"), "HmacSHA256");

			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(signingKey);

			byte[] rawHmac = mac.doFinal(text.getBytes("ASCII"));

			StringBuffer hexBuffer = new StringBuffer();
			String temp;
			// Convert raw bytes to Hex
			for (int i = 0; i < rawHmac.length; i++) {
				// toHexString drops the leading zero, so 0x0A gives "a" and a 0 is put in front.
				// The signature is 64 lowercase hex characters.
				temp = Integer.toHexString(rawHmac[i] & 0xFF);
				if (temp.length() == 1) {
					hexBuffer.append('0');
				}

				hexBuffer.append(temp);
			}

			signature = hexBuffer.toString().toLowerCase();
		} catch (UnsupportedEncodingException e) {
			LogUtils.e(TAG, "UnsupportedEncodingException", e);
		} catch (InvalidKeyException e) {
			LogUtils.e(TAG, "InvalidKeyException", e);
		} catch (NoSuchAlgorithmException e) {
			LogUtils.e(TAG, "NoSuchAlgorithmException", e);
		}

		return signature;
	}

	public static String getDeviceModel(){
		return android.os.Build.MODEL;
	}

	public static String getRealPathFromUri(Context context, Uri contentUri) {
		Cursor cursor = null;
		String filePath = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Calling loadInBackground directly runs the query on the calling thread.
			cursor = new CursorLoader(context, contentUri, null, null, null, null).loadInBackground();
		} else {
			cursor = context.getContentResolver().query(contentUri, null, null, null, null);
		}
		if (cursor != null) {
			try {
				// Reads the MediaStore DATA column of the first row. A missing column or an empty
				// cursor throws, which is logged and gives null. The cursor is closed whenever one
				// was returned.
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				filePath = cursor.getString(column_index);
			} catch (Exception e) {
				LogUtils.e(TAG, "Cursor Exception: ", e);
			} finally {
				cursor.close();
			}
		}
		return filePath;
	}

	public static String getMimeType(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (!TextUtils.isEmpty(extension)) {
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return "application/octet-stream";
	}

	public static String convertCurrencySymbolWithAmount(String iso3Code, String amount) {

		// amount must be an integer string counted in millionths of the currency unit; a decimal
		// string makes Long.parseLong throw.
		BigDecimal bigAmount = new BigDecimal(amount);
		BigDecimal bigDenominator = new BigDecimal(String.valueOf(1000000));    //단위 통일을 강제 함.
		BigDecimal result;

		//금액이 백만 단위 일때는 소숫점 제거
		if (Long.parseLong(amount) % 1000000 == 0) {
			// Rounding mode 0 is ROUND_UP. Whole units keep scale 0, so "3000000" becomes 3. Other
			// amounts keep two places, rounded away from zero: "2500000" becomes 2.50 and
			// "1234567" becomes 1.24.
			result = bigAmount.divide(bigDenominator, 0);
		} else {
			result = bigAmount.divide(bigDenominator, 2, 0);
		}

		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
		nf.setCurrency(Currency.getInstance(iso3Code));
		// The minimum fraction digits follow the scale, so whole amounts print without decimals.
		// The symbol and grouping follow the device locale.
		nf.setMinimumFractionDigits(result.scale());

		return nf.format(result);
	}

	/**
	 * 네트워크 사업자 코드의 앞 세 자리(MCC)를 반환합니다.
	 */
	public static String getMobileCountryCode(Context context){
		if(context == null) {
			LogUtils.d(TAG, "Context cannot not be null.");
			return null;
		}

		String mcc = null;
		try {
			final TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager == null) return null;

			// Returns null when the SIM is absent or its state is unknown.
			int simState = manager.getSimState();
			if(simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
				return null;
			}

			String networkOperator = manager.getNetworkOperator();
			if(!TextUtils.isEmpty(networkOperator)){
				// The operator string starts with the MCC digits, so "12345" gives "123". An empty
				// operator string is returned as it is, not as null.
				mcc = networkOperator.substring(0, 3);
			} else{
				mcc = networkOperator;
			}
			LogUtils.d(TAG, "getMobileCountryCode : %s", mcc);
		} catch (Exception e) {
			LogUtils.e(TAG, "getMobileCountryCode Exception : ", e);
		}

		return mcc;
	}

	public static String getSimCountryCode(Context context) {

		if (context == null) {
			LogUtils.d(TAG, "Context cannot not be null.");
			return null;
		}

		String countryISO = null;
		try {
			final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				// Upper-cases the SIM's country ISO, so "us" becomes "US". Unlike getCountryCode,
				// there is no SIM-state check and no locale fallback. An exception is logged and
				// gives null.
				countryISO = manager.getSimCountryIso().toUpperCase();
				LogUtils.d(TAG, "getSimCountryCode : %s", countryISO);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "getSimCountryCode Exception : ", e);
		}
		return countryISO;
	}

	public static String getDeviceLanguageCode() {
		// Returns Locale.toString of the system configuration, which is language plus country,
		// such as "ko_KR", not a language code alone.
		return Resources.getSystem().getConfiguration().locale.toString();
	}

	public static String getHost(String url) {
		String host;
		try {
			URL object = new URL(url);
			host = object.getHost();
		} catch (MalformedURLException e) {
			LogUtils.d(TAG, "getHost Exception : %s", e.getMessage());
			host = null;
		}
		return host;
	}
	
	public static String getNetworkOperatorName(Context context) {
		if(context == null)	{
			LogUtils.d(TAG, "Context cannot not be null.");
			return null;
		}
		
		String networkOperatorName = null;
		try {
			final TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        	if (manager == null) return null;

			networkOperatorName = manager.getNetworkOperatorName();
        } catch (Exception e) {
	        LogUtils.e(TAG, "getNetworkOperatorName Exception : ", e);
        } 

		// A non-null operator name is trimmed; null passes through unchanged.
		return networkOperatorName != null ? networkOperatorName.trim() : networkOperatorName;
	}
}
