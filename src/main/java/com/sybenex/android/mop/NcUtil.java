/*
 * Provides static device helpers: model name, Advertising ID, local GMT offset text and an
 * emulator check. The Advertising ID is fetched on a background AsyncTask and handed back through
 * the callback, while the other helpers return their value directly. Both the emulator check and
 * the private name lookup read the same NcPreference value.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * MOP Utility 기능을 제공한다.
 */
public class NcUtil {
    private static final String TAG = "NcUtil";

    /**
     * 기기 모델 이름
     *
     * @return 모델 이름
     */
    public static String getDeviceModelName() {
        try {
            return Build.MODEL;
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
            return null;
        }
    }

    /**
     * 사용자 Android Advertising ID 반환
     * 가져오지 못하면 빈 문자열을 반환한다.
     *
     * @param context   Context
     * @param callback  결과를 받을 콜백
     * <ul>
     *     <li><b>result.data{@code .adid}: </b> Advertising ID(string)</li>
     * </ul>
     */
    public static void getAdvertisingId(final Context context, final NcCallback callback) {
        Validate validate = new Validate(TAG, "getAdvertisingId", false);
        // Validation runs before the task is created, so a failed check returns without starting
        // any background lookup.
        if (!validate.isValid(callback, NcError.Domain.UTIL_GET_ADVERTISING_ID)) {
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // This call runs in doInBackground, so it runs off the main thread.
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (idInfo == null) {
                        return "";
                    }

                    String adid = idInfo.getId();
                    return adid == null ? "" : adid;
                } catch (IOException e) {
                    LogUtils.w(TAG, "IOException : ", e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    LogUtils.w(TAG, "GooglePlayServicesNotAvailableException : ", e);
                } catch (GooglePlayServicesRepairableException e) {
                    LogUtils.w(TAG, "GooglePlayServicesRepairableException : ", e);
                } catch (Exception e) {
                    LogUtils.w(TAG, "Exception : ", e);
                }

                // Every failure path, whether a caught exception, a null Info or a null ID, ends
                // in an empty string, so the callback is always built as a success whose adid may
                // be "".
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                // onPostExecute runs on the main thread; with a null callback the fetched ID is
                // simply discarded.
                if (callback != null) {
                    NcJSONObject data = new NcJSONObject();
                    data.put("adid", s);
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }
        }.execute();
    }

    /**
     * 현재 Client의 TimeZone(GMT) offset을 얻는다.
     *
     * @return GMT offset (예: "-08:00")
     */
    public static String getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        // The offset is taken for the current instant, so it includes any daylight-saving shift in
        // effect now.
        int offset = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());

        String timeZoneOffset = (offset >= 0) ? "+" : "-";
        // Hours and minutes are made positive separately because the sign is already prefixed;
        // e.g. -12600000 ms gives hours -3 and minutes -210 % 60 = -30, producing "-03:30", and
        // 19800000 ms gives "+05:30".
        timeZoneOffset += String.format("%02d:%02d", Math.abs(offset / (1000 * 60 * 60)), Math.abs((offset / (1000 * 60)) % 60));

        LogUtils.d(TAG, "getTimeZoneOffset{timeZoneOffset=%s}", timeZoneOffset);

        return timeZoneOffset;
    }

    /**
     * 안드로이드 emulator 체크
     *
     * @return emulator 이름이 있으면 true
     */
    public static boolean checkAndroidEmulator() {
        LogUtils.d(TAG, "checkAndroidEmulator");
        // No detection happens here; the result is true whenever NcPreference holds a non-null
        // emulator name.
        return NcPreference.getAndroidEmulatorName() != null;
    }

    private static String getAndroidEmulatorName() {
        LogUtils.d(TAG, "getAndroidEmulatorName");
        return NcPreference.getAndroidEmulatorName();
    }

}
