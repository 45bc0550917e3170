/*
 * When an alarm broadcast arrives, shows a notification built from the intent's "data" bundle. The
 * work runs off the main thread through goAsync and an AsyncTask. Before showing the notification
 * it sets the SDK's application context, and it logs the bundle contents when logging is enabled.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sybenex.android.mop.utils.LogUtils;

/**
 * 알람 수신 시 알림을 표시하는 리시버
 */
public class NcAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = NcAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns, until finish is called at the
        // end of the background work.
        final PendingResult result = goAsync();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                LogUtils.d(TAG, "Alarm onReceive");

                // NcMobileSdk가 초기화되지 않았을 수 있으므로 컨텍스트를 설정한다.
                NcMobileSdk.setApplicationContext(context);

                Bundle bundleExtra = intent.getBundleExtra("data");
                if (bundleExtra != null && NcEnvironment.get().getCurrentEnableLog()) {
                    StringBuilder data = new StringBuilder();
                    // Each entry is written as "key=value, " and String.valueOf turns a null value
                    // into "null".
                    for (String k : bundleExtra.keySet()) {
                        data.append(String.format("%s=%s, ", k, String.valueOf(bundleExtra.get(k))));
                    }
                    LogUtils.d(TAG, String.format("received data [%s]", data.toString()));
                }

                // The bundle is passed on as read, including when it is null.
                NcPush.showNotification(context, 2, bundleExtra);

                result.setResultCode(Activity.RESULT_OK);
                result.finish();
                return null;
            }
        }.execute();
    }
}
