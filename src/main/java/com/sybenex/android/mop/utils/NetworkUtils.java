/*
 * Reports the current connection type by asking NcDeviceUtils about Wi-Fi first and mobile second,
 * so a device with both reports TYPE_WIFI, and a device with neither reports TYPE_NOT_CONNECTED.
 */
package com.sybenex.android.mop.utils;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Summary - 현재 연결된 네트워크 종류 (Wi-Fi, 모바일, 연결 없음)
 */
public class NetworkUtils {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
    public static final int TYPE_MOBILE = 2;

    public static int getConnectivityState(Context context) {
        if (NcDeviceUtils.isAvailableWifiNetwork(context)) {
            return TYPE_WIFI;
        }
        if (NcDeviceUtils.isAvailableMobileNetwork(context)) {
            return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }
}
