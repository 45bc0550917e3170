/*
 * Handles notification taps. Each intent carries its data as a Bundle under bundle_extra_data, and
 * the intent action marks that bundle as Local or GCM. A GCM message with a push_id first queues a
 * push log through MapManager. The service then tries three steps in order: open landing_url with
 * a VIEW intent, start an activity for the click_action string, and finally start the app's
 * launcher activity. The last two paths copy only push_id, notification_id, type and extra_data,
 * as strings. Every failure inside handleMessage is logged and swallowed.
 */
package com.sybenex.android.mop;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

public class NcMopIntentService extends IntentService {
    private static final String TAG = NcMopIntentService.class.getSimpleName();

    public static final String ACTION_LOCAL_NOTIFICATION = "com.sybenex.android.mop.ACTION_LOCAL_NOTIFICATION";
    public static final String ACTION_GCM_RECEIVE = "com.sybenex.android.mop.ACTION_GCM_RECEIVE";
    private static final String TYPE_LOCAL = "Local";
    private static final String TYPE_GCM = "GCM";

    private static final String KEY_TYPE = "type";
    public static final String BUNDLE_EXTRA_DATA = "bundle_extra_data";
    private static final String KEY_EXTRA_DATA = "extra_data";

    private static final String KEY_LANDING_URL = "landing_url";
    private static final String KEY_CLICK_ACTION = "click_action";
    private static final String KEY_PUSH_ID = "push_id";
    private static final String KEY_NOTIFICATION_ID = "notification_id";

    public NcMopIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.d(TAG, "onHandleIntent : " + intent.getAction() + " / " + intent.toString());

        String action = intent.getAction();

        NcMobileSdk.setApplicationContext(getApplicationContext());
        // On API level 23 and below, receiving a GCM message clears the stored GCM messages
        // through NcPreference before handling; other levels skip this.
        if (TextUtils.equals(action, ACTION_GCM_RECEIVE) && Build.VERSION.SDK_INT <= 23) {
            NcPreference.removeGcmMessages();
        }

        handleMessage(intent);
    }

    private void handleMessage(final Intent intent) {

        try {
            String action = intent.getAction();
            // If the intent has no bundle under this key, putString throws NullPointerException,
            // the outer catch logs it, and nothing is launched.
            Bundle extras = intent.getBundleExtra(BUNDLE_EXTRA_DATA);
            // Any action other than ACTION_LOCAL_NOTIFICATION, including null, is tagged GCM. The
            // type is written into the bundle so it is later forwarded as the type extra.
            extras.putString(KEY_TYPE, TextUtils.equals(action, ACTION_LOCAL_NOTIFICATION) ? TYPE_LOCAL : TYPE_GCM);

            String pushId = extras.getString(KEY_PUSH_ID);
            if (TextUtils.equals(extras.getString(KEY_TYPE), TYPE_GCM)
                    && !TextUtils.isEmpty(pushId)) {
                // GCM Message 에 push_id 가 존재하는 경우, Log 를 Queueing 하고 intent 처리.
                MapManager.get().queuePushLog(extras.getString(KEY_PUSH_ID));
            }

            String landingUrl = extras.getString(KEY_LANDING_URL);
            // Stays false when landing_url is empty or no activity handles it, and that selects
            // the click_action fallback.
            boolean launched = false;
            if (!TextUtils.isEmpty(landingUrl)) {
                // landing_url 이 존재하는 경우 deep link 를 수행.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // from service
                try {
                    startActivity(viewIntent);
                    launched = true;
                } catch (ActivityNotFoundException e) {
                    LogUtils.w(TAG, "ActivityNotFoundException : ", e);
                }
            }
            if (!launched) {
                // landing_url 이 존재하지 않거나 deep link 가 실패한 경우 click_action 을 수행.
                String clickAction = extras.getString(KEY_CLICK_ACTION);
                if (!TextUtils.isEmpty(clickAction)) {
                    // click_action 이 존재하는 경우, 해당 intent 를 동작.
                    // click_action 을 통한 intent 동작이 실패하는 경우 LauncherActivity 를 실행.
                    Intent clickActionIntent = new Intent(clickAction);
                    // For example, a click_action string with no matching activity makes
                    // startActivityWithExtraData return false, so the launcher activity starts
                    // with the same extras.
                    if (!startActivityWithExtraData(clickActionIntent, extras)) {
                        startLauncherActivity(extras);
                    }
                } else {
                    // landing_url 과 click_action 이 존재하지 않는 경우 LaunchActivity 를 실행.
                    startLauncherActivity(extras);
                }
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
    }

    /**
     * Returns false when the package manager has no launch intent for this package; handleMessage
     * ignores the result either way.
     */
    private boolean startLauncherActivity(Bundle extras) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            return startActivityWithExtraData(launchIntent, extras);
        }
        return false;
    }

    /**
     * Copies the four known keys, adds the flags and reports whether startActivity worked. Only
     * ActivityNotFoundException becomes false; any other exception reaches the catch in
     * handleMessage.
     */
    private boolean startActivityWithExtraData(Intent intent, Bundle extras) {
        if (intent != null) {
            sendActivityDataset(intent, extras, KEY_PUSH_ID);
            sendActivityDataset(intent, extras, KEY_NOTIFICATION_ID);
            sendActivityDataset(intent, extras, KEY_TYPE);
            sendActivityDataset(intent, extras, KEY_EXTRA_DATA);
            // CLEAR_TOP with SINGLE_TOP makes an existing instance of the target activity in the
            // task receive the intent through onNewIntent, and clears activities above it, instead
            // of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK // from service
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                LogUtils.w(TAG, "ActivityNotFoundException : ", e);
                return false;
            }
        }
        return false;
    }

    /**
     * The value is read with getString, so a key holding a non-String value counts as absent, and
     * an empty string is also not copied.
     */
    private void sendActivityDataset(Intent intent, Bundle extras, String key) {
        if (!TextUtils.isEmpty(extras.getString(key))) {
            intent.putExtra(key, extras.getString(key));
        }
    }
}
