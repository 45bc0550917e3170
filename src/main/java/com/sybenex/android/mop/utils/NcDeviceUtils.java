/*
 * Answers device and app questions: whether a network is reachable through ConnectivityManager, OS
 * and hardware details from Build, and package metadata from PackageManager, plus the SDK's fixed
 * version string. The network checks build on each other: overall availability means mobile or
 * Wi-Fi, and mobile also counts a connected WiMAX network. The package lookups return a fallback
 * value (-1, "-" or 0) instead of throwing when the app's package cannot be read.
 */
package com.sybenex.android.mop.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sybenex.android.mop.NcEnvironment;

public class NcDeviceUtils {
    private static final String TAG = "NcDeviceUtils";

    public static boolean isAvailableNetwork(Context context) {
        // True if either check passes; each check fetches the ConnectivityManager again, so one
        // call can query it up to three times.
        return isAvailableMobileNetwork(context) || isAvailableWifiNetwork(context);
    }

    public static boolean isAvailableMobileNetwork(Context context) {
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (con == null) {
            return false;
        }

        NetworkInfo mobile = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Falls back to the WiMAX check when the mobile network is missing or not connected.
        return (mobile != null && mobile.isConnected()) || isAvailableWibroNetwork(context);
    }

    public static boolean isAvailableWifiNetwork(Context context) {
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (con == null) {
            return false;
        }

        NetworkInfo connect = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return connect != null && connect.isConnected();
    }

    public static boolean isAvailableWibroNetwork(Context context) {
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (con == null) {
            return false;
        }

        // getNetworkInfo can return null for a type the device lacks; isConnected then throws, and
        // the catch turns any such exception into false after a warning.
        try {
            NetworkInfo connect = con.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            return connect.isConnected();
        } catch (Exception e) {
            Log.w(TAG, "Exception : ConnectivityManager.TYPE_WIMAX is not support.");
        }
        return false;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Returns -1 when the app's own package cannot be found.
     */
    public static int getAppVersionCode(Context context) {
        int version = -1;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException : ", e);
        }

        return version;
    }

    /**
     * Returns "-" for a null context, a null or empty versionName, or any lookup failure, so the
     * result is never null.
     */
    public static String getAppVersionName(Context context) {
        String version = "-";
        if (context == null) {
            return version;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            if (!TextUtils.isEmpty(packageInfo.versionName)) {
                version = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException : ", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception : ", e);
        }

        return version;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getTargetSdkVersion(Context context) {
        int targetSdkVersion = 0;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        return targetSdkVersion;
    }

    /**
     * True for a build marked debuggable in its manifest or when SDK logging is turned on at run
     * time.
     */
    public static boolean isDebugMode(Context c) {
        return isManifestDebuggable(c) || NcEnvironment.get().getCurrentEnableLog();
    }

    public static boolean isManifestDebuggable(Context c) {
        boolean isDebuggable = false;
        int intFlags = c.getApplicationInfo().flags;
        // Masks out every flag except FLAG_DEBUGGABLE; any nonzero result means the app is
        // debuggable.
        intFlags &= ApplicationInfo.FLAG_DEBUGGABLE;
        if (intFlags != 0) {
            isDebuggable = true;
        }

        return isDebuggable;
    }

    public static String getLibVersion() {
        return "1.42.1";
    }
}
