/*
 * Schedules local notifications through AlarmManager and turns alarm or push payload Bundles into
 * posted system notifications. Registration packs the title, message, icon and selected options
 * into a Bundle, wraps it in a broadcast PendingIntent for NcAlarmReceiver keyed by the
 * notification id, and schedules it as one-shot or repeating. showNotification reads such a Bundle
 * back into a NotificationData, checks visibility rules and required fields, then builds the
 * notification. When an image URL is present, GeneratePictureStyleNotification downloads the
 * picture off the main thread before posting. A single instance is shared via get(), which also
 * creates the notification channel on Android O and later.
 */
package com.sybenex.android.mop;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * 푸시 & 로컬 노티피케이션 매니저 클래스.<br>
 * 푸시 & 로컬 노티피케이션 기능과 관련된 메소드를 포함하는 클래스.
 */
class NotificationManager extends BaseManager {
    private static final String TAG = NotificationManager.class.getSimpleName();

    /**
     * Bundle keys shared by the registration methods, getPayloadFromOptions and
     * generateNotificationData; the values are always stored as strings, so flags are compared
     * against "true" and numbers are parsed.
     */
    static final String KEY_NOTIFICATION_ID = "notification_id";
    static final String KEY_TITLE = "title";
    static final String KEY_MESSAGE = "message";
    static final String KEY_ICON = "icon";
    static final String KEY_REPEAT = "repeat";
    static final String KEY_REPEAT_INTERVAL = "repeat_interval";
    static final String KEY_REPEAT_UNIT = "repeat_unit";
    static final String KEY_LARGE_ICON = "large_icon";
    static final String KEY_TICKER = "ticker";
    static final String KEY_COLOR = "color";
    static final String KEY_FOREGROUND = "foreground";
    static final String KEY_BIG_TEXT = "big_text";
    static final String KEY_PUSH_ID = "push_id";
    static final String KEY_EXTRA_DATA = "extra_data";
    static final String KEY_IMAGE_URL = "image_url";

    /**
     * Durations in seconds, not milliseconds; callers multiply by 1000 before passing them to
     * AlarmManager, so DAY becomes 86,400,000 ms.
     */
    static final long SECOND = 1;
    static final long MINUTE = SECOND * 60;
    static final long HOUR = MINUTE * 60;
    static final long DAY = HOUR * 24;
    static final long WEEK = DAY * 7;

    /**
     * Fixed id used for push notifications on Android M and lower, so each new push replaces the
     * previous one and the messages are stacked into one inbox-style notification.
     */
    static final int GCM_NOTIFICATION_ID = Integer.MIN_VALUE;

    /**
     * Used as both the channel id and its visible name, and set on every builder on Android O and
     * later.
     */
    private static final String PRIMARY_CHANNEL_ID = "sybenex";

    /**
     * Volatile so the double-checked locking in get() publishes a fully constructed instance to
     * other threads.
     */
    private static volatile NotificationManager instance;
    /**
     * Holds the context passed on the first get() call only; contexts given to later calls are not
     * stored here.
     */
    private static Context mContext;

    /**
     * Creates the default-importance channel once, when the singleton is first built; on earlier
     * versions there is nothing to set up.
     */
    private NotificationManager(Context context) {
        super();

        mContext = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(PRIMARY_CHANNEL_ID, PRIMARY_CHANNEL_ID, importance);
            mChannel.setShowBadge(true);

            getManager(context).createNotificationChannel(mChannel);
        }
    }

    /**
     * Get instance of NotificationManager.
     *
     * @param context A context object.
     * @return Instance of NotificationManager.
     */
    static NotificationManager get(Context context) {
        // Double-checked locking: the unsynchronized check keeps the common path lock-free, and
        // the second check inside the lock stops two threads from both constructing.
        if (instance == null) {
            synchronized (NotificationManager.class) {
                if (instance == null) {
                    instance = new NotificationManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * 로컬 노티피케이션 등록.<br>
     * 로컬노티피케이션은 주기적으로 알람 등록이 가능함.
     * 등록과 함께 알람 설정 및 기본메시지 설정 가능함.<br>
     * 알람 등록시 시간은 등록 시점으로부터 지정한 시간이 지난 시점부터, 주기 설정은 repeat_interval(초)로 설정하여 반복 가능.
     * 반복을 설정 할 수 없다면 지정한 시간이 지난 시점에 1회 알람이 발송됨.
     *
     * @param context        A context object.
     * @param afterSeconds   Will fire alarm after seconds.
     * @param notificationId Notification id to set.
     * @param title          Title to show.
     * @param message        Message to show.
     * @param icon           Icon to show.
     * @param options        Optional data. repeat, repeat_interval.
     * @param callback       Callback to return result.
     */
    void registerLocalNotificationWithInterval(Context context, final int afterSeconds, final int notificationId, final String title, final String message, final String icon, final Map<String, String> options, final NcCallback callback) {
        // Starts from the copied options so that repeat settings travel with the alarm and reach
        // showNotification as part of the same Bundle.
        Bundle extraData = getPayloadFromOptions(options);
        extraData.putString(KEY_NOTIFICATION_ID, String.valueOf(notificationId));
        extraData.putString(KEY_TITLE, title);
        extraData.putString(KEY_MESSAGE, message);
        extraData.putString(KEY_ICON, icon);

        Intent intent = new Intent(context, NcAlarmReceiver.class);
        intent.putExtra("data", extraData);

        // The notification id doubles as the request code, and FLAG_CANCEL_CURRENT replaces any
        // earlier PendingIntent with the same id, so registering an id again overrides its
        // previous payload and schedule.
        PendingIntent sender = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        // First fire time is now plus afterSeconds, e.g. afterSeconds 60 fires one minute after
        // registration.
        calendar.add(Calendar.SECOND, afterSeconds);

        int interval = 0;
        // A missing or non-numeric repeat_interval leaves interval at 0, which makes the alarm
        // one-shot below.
        try {
            interval = Integer.parseInt(extraData.getString(KEY_REPEAT_INTERVAL));
        } catch (Exception e) {
        }

        try {
            // Repeats only when repeat is exactly "true" and the interval is positive; e.g. repeat
            // "true", repeat_interval "3600" fires first after afterSeconds and then every
            // 3,600,000 ms. The long multiplier avoids int overflow for large intervals.
            if (TextUtils.equals(extraData.getString(KEY_REPEAT), "true") && interval > 0) {
                setRepeatingAlarm(context, calendar.getTimeInMillis(), interval * 1000L, sender);
            } else {
                setAlarm(context, calendar.getTimeInMillis(), sender);
            }
        } catch (Exception e) {
            // Any exception from AlarmManager is reported to the callback with this single
            // message, and success is then not reported.
            if (callback != null){
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.REGISTER_LOCAL_NOTIFICATION_WITH_INTERVAL, NcError.Error.UNKNOWN, "Exceeding the number of alarms that can be registered."));
            }

            return;
        }

        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * 로컬 노티피케이션 등록.<br>
     * 로컬노티피케이션은 주기적으로 알람 등록이 가능함.
     * 등록과 함께 알람 설정 및 기본메시지 설정 가능함.<br>
     * 알람 등록시 시간은 달력을 통해서 지정 가능하며, 주기 설정은 매일,매주,매시 등 주기를 설정하여 반복 가능.
     * 반복을 설정 할 수 없다면 지정한 시간이 지난 시점에 1회 알람이 발송됨.
     *
     * @param context        A context object.
     * @param calendar       Will fire alarm at time which set on calendar.
     * @param notificationId Notification id to set.
     * @param title          Title to show.
     * @param message        Message to show.
     * @param icon           Icon to show.
     * @param options        Optional data. repeat, repeat_unit.
     * @param callback       Callback to return result.
     */
    void registerLocalNotificationWithCalendar(Context context, Calendar calendar, final int notificationId, final String title, final String message, final String icon, final Map<String, String> options, final NcCallback callback) {
        Bundle extraData = getPayloadFromOptions(options);
        extraData.putString(KEY_NOTIFICATION_ID, String.valueOf(notificationId));
        extraData.putString(KEY_TITLE, title);
        extraData.putString(KEY_MESSAGE, message);
        extraData.putString(KEY_ICON, icon);

        Intent intent = new Intent(context, NcAlarmReceiver.class);
        intent.putExtra("data", extraData);

        PendingIntent sender = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Stays 0 unless a known repeat_unit is matched, and 0 selects the one-shot path below.
        long interval = 0;

        String repeat = extraData.getString(KEY_REPEAT_UNIT);
        // Starts from the current time in the caller's time zone; each unit below copies only the
        // fields it repeats on from the given calendar.
        Calendar triggerTime = Calendar.getInstance(calendar.getTimeZone());
        if (TextUtils.equals(extraData.getString(KEY_REPEAT), "true") && repeat != null) {
            // Seconds and milliseconds are zeroed on both calendars, so the caller's calendar
            // object is modified and a one-shot alarm with an unknown unit also fires on the whole
            // minute.
            triggerTime.set(Calendar.SECOND, 0);
            triggerTime.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            switch (repeat) {
                case "hour":
                    triggerTime.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    // If the computed time is already past it moves one unit forward; e.g. for
                    // "day" with calendar 08:30 and now 10:00, today 08:30 is past, so the first
                    // fire is tomorrow 08:30, then every 86,400,000 ms.
                    if (triggerTime.getTimeInMillis() < Calendar.getInstance(calendar.getTimeZone()).getTimeInMillis()) {
                        triggerTime.add(Calendar.HOUR_OF_DAY, 1);
                    }
                    interval = NotificationManager.HOUR;
                    break;
                case "day":
                    triggerTime.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    triggerTime.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));

                    if (triggerTime.getTimeInMillis() < Calendar.getInstance(calendar.getTimeZone()).getTimeInMillis()) {
                        triggerTime.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    interval = NotificationManager.DAY;
                    break;
                case "week":
                    // Sets the weekday within the current week, so a weekday earlier than today
                    // lands in the past and is pushed one week forward by the check below.
                    triggerTime.set(Calendar.DAY_OF_WEEK, calendar.get(Calendar.DAY_OF_WEEK));
                    triggerTime.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    triggerTime.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));

                    if (triggerTime.getTimeInMillis() < Calendar.getInstance(calendar.getTimeZone()).getTimeInMillis()) {
                        triggerTime.add(Calendar.WEEK_OF_YEAR, 1);
                    }
                    interval = NotificationManager.WEEK;
                    break;
                // Unknown units, including "none", only log a warning; interval stays 0 and the
                // alarm fires once at the calendar's time.
                default:
                    LogUtils.w(TAG, "Optional value repeat_unit should be \"none\", \"hour\", \"day\" or \"week\" [repeat_unit=%s]", repeat);
                    break;
            }
        }

        try {
            if (interval > 0) {
                setRepeatingAlarm(context, triggerTime.getTimeInMillis(), interval * 1000, sender);
            } else {
                // One-shot alarms use the caller's calendar as given, not triggerTime, so a past
                // time there may fire at once.
                setAlarm(context, calendar.getTimeInMillis(), sender);
            }
        } catch (Exception e){
            if (callback != null){
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.REGISTER_LOCAL_NOTIFICATION_WITH_CALENDAR, NcError.Error.UNKNOWN, "Exceeding the number of alarms that can be registered."));
            }

            return;
        }

        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * 로컬 노티피케이션 등록 해제.<br>
     *
     * @param context        A context object.
     * @param notificationId Local notification id to unregister.
     * @param callback       Callback to return result.
     */
    void unregisterLocalNotification(Context context, int notificationId, final NcCallback callback) {
        // Rebuilds a PendingIntent with the same receiver and request code; extras are not part of
        // PendingIntent matching, so this finds the one created at registration without its
        // payload.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NcAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancels both the scheduled alarm and the PendingIntent itself, so a later registration
        // with this id starts fresh. Success is reported even when no alarm existed.
        alarmManager.cancel(sender);
        sender.cancel();

        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    private void setAlarm(Context context, long triggerAtMillis, PendingIntent pendingIntent) throws Exception {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, plain set() may be batched and delayed, so setExact is used to keep the
        // requested time; RTC_WAKEUP uses wall-clock time and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    private void setRepeatingAlarm(Context context, long triggerAtMillis, long intervalMillis, PendingIntent pendingIntent) throws Exception {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Repeating alarms are scheduled with setRepeating, without the setExact path used for
        // one-shot alarms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis, pendingIntent);
    }

    /**
     * Copies only the ten listed option keys; other entries in the map are ignored, and absent
     * keys are stored as null. A null map yields an empty Bundle that callers still fill.
     */
    private Bundle getPayloadFromOptions(Map<String, String> options) {
        Bundle extraDataBundle = new Bundle();
        if (options == null) {
            return extraDataBundle;
        }

        extraDataBundle.putString(KEY_REPEAT, options.get(KEY_REPEAT));
        extraDataBundle.putString(KEY_REPEAT_INTERVAL, options.get(KEY_REPEAT_INTERVAL));
        extraDataBundle.putString(KEY_REPEAT_UNIT, options.get(KEY_REPEAT_UNIT));
        extraDataBundle.putString(KEY_LARGE_ICON, options.get(KEY_LARGE_ICON));
        extraDataBundle.putString(KEY_TICKER, options.get(KEY_TICKER));
        extraDataBundle.putString(KEY_COLOR, options.get(KEY_COLOR));
        extraDataBundle.putString(KEY_FOREGROUND, options.get(KEY_FOREGROUND));
        extraDataBundle.putString(KEY_BIG_TEXT, options.get(KEY_BIG_TEXT));
        extraDataBundle.putString(KEY_PUSH_ID, options.get(KEY_PUSH_ID));
        extraDataBundle.putString(KEY_EXTRA_DATA, options.get(KEY_EXTRA_DATA));

        return extraDataBundle;
    }

    /* Notification */
    private static class NotificationData implements Serializable {
        public PendingIntent pendingIntent;
        public Uri sound;
        public int id;
        /**
         * Stays 0 when the color string is missing or cannot be parsed by Color.parseColor.
         */
        public int color;
        public String title;
        public String message;
        public String iconResName;
        public String largeIconResName;
        public String ticker;
        public String imageUrl;

        public boolean foreground = false;
        public boolean bigText = false;
        /**
         * True only for push payloads on Android M and lower; selects the stacked inbox-style path
         * in showNotification.
         */
        public boolean isGrouped = false;
    }

    /**
     * Returns null only for a null Bundle. A missing or non-numeric notification id becomes 0, so
     * such notifications share one slot.
     */
    NotificationData generateNotificationData(Context context, String action, Bundle extraData) {
        if (extraData == null) {
            return null;
        }

        NotificationData notificationData = new NotificationData();

        // Push payloads on Android M and lower all get GCM_NOTIFICATION_ID; everything else uses
        // the id carried in the Bundle.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && TextUtils.equals(action, "com.sybenex.android.mop.ACTION_GCM_RECEIVE")) {
            notificationData.id = GCM_NOTIFICATION_ID;
            notificationData.isGrouped = true;
        } else {
            try {
                notificationData.id = Integer.parseInt(extraData.getString(KEY_NOTIFICATION_ID));
            } catch (Exception e){
                notificationData.id = 0;
            }
        }

        notificationData.title = extraData.getString(KEY_TITLE);
        notificationData.message = extraData.getString(KEY_MESSAGE);
        notificationData.iconResName = extraData.getString(KEY_ICON);
        notificationData.largeIconResName = extraData.getString(KEY_LARGE_ICON);
        notificationData.ticker = extraData.getString(KEY_TICKER);
        notificationData.foreground = TextUtils.equals(extraData.getString(KEY_FOREGROUND), "true");
        notificationData.bigText = TextUtils.equals(extraData.getString(KEY_BIG_TEXT), "true");
        notificationData.imageUrl = extraData.getString(KEY_IMAGE_URL);

        try {
            notificationData.color = Color.parseColor(extraData.getString(KEY_COLOR));
        } catch (Exception e) {

        }

        notificationData.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Tapping the notification starts NcMopIntentService with the original action and the
        // whole Bundle, so the service sees the same payload that built the notification.
        Intent newIntent = new Intent(context, NcMopIntentService.class);
        newIntent.setAction(action);
        newIntent.putExtra("bundle_extra_data", extraData);

        // The request code is the notification id, and FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing PendingIntent for that id instead of reusing stale data.
        notificationData.pendingIntent = PendingIntent.getService(context, notificationData.id, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return notificationData;
    }

    /**
     * Returns true once the notification is posted or handed to the image download, and false when
     * it is skipped or the payload is unusable.
     */
    boolean showNotification(Context context, String action, Bundle extraData) {
        NotificationData notificationData = generateNotificationData(context, action, extraData);
        if (notificationData == null) {
            LogUtils.w(TAG, "Alarm received but data is null[notificationData == null]");
            return false;
        }

        // Unless foreground is "true", nothing is shown while Utils.isAppIsInBackground reports
        // the app is not in the background.
        if (!notificationData.foreground && !Utils.isAppIsInBackground(context)) {
            return false;
        }

        if (TextUtils.isEmpty(notificationData.iconResName) || TextUtils.isEmpty(notificationData.title) || TextUtils.isEmpty(notificationData.message)) {
            LogUtils.e(TAG, "Icon resource name, title or message cannot be null or empty. Please check your parameters.");
            return false;
        }

        // The small icon must be a drawable resource; a name that resolves to 0 stops the
        // notification, unlike the large icon, which is optional.
        int smallIconResId = ResourceUtils.getDrawableResId(context, notificationData.iconResName);
        if (smallIconResId == 0) {
            LogUtils.e(TAG, "Resource of notification icon can not found. Please check file and name. It should be included in 'drawable' directory.");
            return false;
        }

        Notification.Builder builder = new Notification.Builder(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(PRIMARY_CHANNEL_ID);
        }

        builder.setSmallIcon(smallIconResId);

        if (!TextUtils.isEmpty(notificationData.largeIconResName)) {
            // The large icon is looked up first among drawables, then among mipmaps, and is
            // silently left out when neither exists.
            int largeIconResId = ResourceUtils.getDrawableResId(context, notificationData.largeIconResName);
            if (largeIconResId == 0) {
                largeIconResId = ResourceUtils.getMipmapResId(context, notificationData.largeIconResName);
            }

            if (largeIconResId != 0) {
                builder.setLargeIcon(ResourceUtils.getBitmapFromResource(context, largeIconResId));
            }
        }

        builder.setTicker(notificationData.ticker);
        builder.setContentTitle(notificationData.title);

        if (!TextUtils.isEmpty(notificationData.message)) {
            // The message is treated as HTML, so tags in it are rendered as styled text rather
            // than shown literally.
            Spanned html = Html.fromHtml(notificationData.message);
            builder.setContentText(html);

            if (notificationData.isGrouped) {
                // Each grouped message is saved first, so the list read back includes the current
                // one; with two or more stored messages, all are shown as inbox lines and the
                // count is set as the badge number.
                NcPreference.putGcmMessage(notificationData.message);

                ArrayList<String> messages = NcPreference.getGcmMessages();
                if (messages.size() > 1) {
                    Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                    inboxStyle.setBigContentTitle(notificationData.title);

                    for (String message : messages) {
                        inboxStyle.addLine(Html.fromHtml(message));
                    }

                    builder.setNumber(messages.size());
                    builder.setStyle(inboxStyle);
                } else if (notificationData.bigText) {
                    builder.setStyle(getBigTextStyle(notificationData.title, html));
                }
            } else if (notificationData.bigText) {
                builder.setStyle(getBigTextStyle(notificationData.title, html));
            }
        }

        builder.setSound(notificationData.sound);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setColor exists only from Lollipop on; with a color that failed to parse, 0 is
            // passed.
            builder.setColor(notificationData.color);
        }

        builder.setContentIntent(notificationData.pendingIntent);
        builder.setAutoCancel(true);

        if (TextUtils.isEmpty(notificationData.imageUrl)) {
            android.app.NotificationManager notificationManager = getManager(context);

            // Cancelling before notify removes any notification already shown under this id, so
            // the same id is posted again rather than updated in place.
            notificationManager.cancel(notificationData.id);
            notificationManager.notify(notificationData.id, builder.build());
        } else {
            // With an image URL the notification is posted later by the task, after the download
            // finishes, so this method returns true before anything is shown.
            new GeneratePictureStyleNotification(context, notificationData, builder).execute(notificationData.imageUrl);
        }

        return true;
    }

    private Notification.BigTextStyle getBigTextStyle(String title, Spanned spanned) {
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(spanned);

        return bigTextStyle;
    }

    private android.app.NotificationManager getManager(Context context) {
        return (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Downloads the picture on a background thread and posts the notification on the main thread
     * in onPostExecute, using the builder already configured by showNotification.
     */
    private class GeneratePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {
        private Context context;
        private Notification.Builder builder;
        private NotificationData notificationData;

        private GeneratePictureStyleNotification(Context context, NotificationData notificationData, Notification.Builder builder) {
            this.context = context;
            this.builder = builder;
            this.notificationData = notificationData;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first URL is used; with no parameters the result is null and the
            // notification is posted without a picture.
            if (params == null ||  params.length < 1) {
                return null;
            }

            InputStream in = null;
            HttpURLConnection urlConnection = null;
            Bitmap bitmap = null;

            try {
                urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                urlConnection.setDoInput(true);
                urlConnection.connect();

                in = urlConnection.getInputStream();

                // Any connection, HTTP or decoding failure is logged and leaves bitmap null, which
                // also leads to a notification without a picture.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                LogUtils.e(TAG, "GeneratePictureStyleNotification doInBackground Exception : ",e);
            } finally {
                // Closes the stream and disconnects in finally so the connection is released on
                // both success and failure.
                try {
                    if (in != null) {
                        in.close();
                    }

                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "GeneratePictureStyleNotification doInBackground Exception : ",e);
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // The foreground check is repeated because the app's state may have changed while the
            // picture was downloading.
            if (!notificationData.foreground && !Utils.isAppIsInBackground(context)) {
                return;
            }

            if (bitmap != null) {
                // The big picture style replaces any big-text or inbox style set earlier; the
                // message, parsed as HTML, becomes the summary text under the picture.
                Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
                bigPictureStyle.bigPicture(bitmap);
                bigPictureStyle.setBigContentTitle(notificationData.title);

                Spanned html = Html.fromHtml(notificationData.message);
                bigPictureStyle.setSummaryText(html);

                builder.setStyle(bigPictureStyle);
            }

            android.app.NotificationManager notificationManager = getManager(context);

            // Posted the same way as the non-image path in showNotification: cancel, then notify
            // under the same id.
            notificationManager.cancel(notificationData.id);
            notificationManager.notify(notificationData.id, builder.build());
        }
    }
    /* Notification */
}
