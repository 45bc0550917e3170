/*
 * Tests the push and local-notification calls of NcPushUnity through a UnityHost that starts a
 * fresh SDK before each test and stops it after. Results are read from three places: the JSON
 * after the first space of the last UnityPlayer message, Robolectric's shadow AlarmManager and
 * NotificationManager, and the backend's list of received requests. Device-token calls need a
 * guest login first. Lines starting with "@" are host directives: "@background", "@wait", "@gcm"
 * and "@tap" set the app state, let time pass, deliver a GCM message and tap a notification.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sybenex.android.mop.utils.ResourceUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import host.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import standin.backend.Backend;

/** The push and local notification jobs, run as the example runs them (example/calls-push.txt). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Interval call template: 60 seconds, notification id 7, an icon name. The %s is filled with
     * the members of the options object, and "" leaves options empty.
     */
    private static final String INTERVAL = "NcPushUnity.registerLocalNotificationWithInterval [\"Game\", \"OnLocal\", \"1\", "
            + "\"{\\\"Params\\\":{\\\"intervalSeconds\\\":60,\\\"notificationId\\\":7,\\\"title\\\":\\\"Energy\\\",\\\"message\\\":\\\"Full\\\","
            + "\\\"iconName\\\":\\\"ncmop_ic_notification\\\",\\\"options\\\":{%s}}}\"]";
    /**
     * A GCM message line: the sender id, then the payload. Its notification_id "20" is the id the
     * notification is posted and tapped under. Tests replace the sender id or insert a
     * landing_url.
     */
    private static final String GCM = "@gcm 123456789012 {\"title\":\"Event\",\"message\":\"Started\",\"icon\":\"ncmop_ic_notification\","
            + "\"notification_id\":\"20\",\"push_id\":\"P-1\",\"extra_data\":\"event\"}";

    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        host.startSdk();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private Object run(String line) throws Exception {
        return host.runLine(line);
    }

    private Backend backend() throws Exception {
        return host.backend();
    }

    private void login() throws Exception {
        run("NcAuthUnity.loginViaGuest [\"Game\", \"OnLogin\", \"0\"]");
    }

    /** The reply to the last call, as JSON. */
    private static JSONObject reply() throws Exception {
        // Throws if no message has been sent yet, because the index becomes -1.
        String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        return new JSONObject(last.substring(last.indexOf(' ') + 1));
    }

    private static int error() throws Exception {
        return reply().getJSONObject("error").getInt("error");
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    private void register(String id) throws Exception {
        // The id is the third call argument, so repeated calls can be told apart. The lang option
        // "en" is read back later through getDeviceTokenInfo.
        run("NcPushUnity.registerDeviceToken [\"Game\", \"OnRegister\", \"" + id + "\", \"{\\\"Params\\\":{\\\"options\\\":{\\\"lang\\\":\\\"en\\\"}}}\"]");
    }

    private JSONObject info() throws Exception {
        run("NcPushUnity.getDeviceTokenInfo [\"Game\", \"OnInfo\", \"9\"]");
        return reply();
    }

    @Test
    public void registerDeviceTokenKeepsTheTokenOfTheSenderId() throws Exception {
        login();
        // getDeviceToken returns its value directly from the run, not as a message. Before any
        // registration that value is an empty string.
        assertEquals("", run("NcPushUnity.getDeviceToken []"));
        register("2");
        assertTrue(reply().getBoolean("result"));
        String token = (String) run("NcPushUnity.getDeviceToken []");
        // The stored token embeds the sender id from the manifest meta-data, the same id the GCM
        // line uses.
        assertTrue(token.contains(":123456789012:"));
        assertEquals(token, info().getJSONObject("data").getString("device_token"));
    }

    @Test
    public void registeringAnAlreadyRegisteredTokenIsRefused() throws Exception {
        login();
        register("2");
        register("3");
        // A second registration after a successful one is answered with an error, not a new token.
        assertEquals(NcError.Error.ALREADY_REGISTERED_DEVICE_TOKEN.getErrorCode(), error());
    }

    @Test
    public void deviceTokenInfoGivesTheOptions() throws Exception {
        login();
        register("2");
        JSONObject data = info().getJSONObject("data");
        assertEquals("GCM", data.getString("push_provider_code"));
        assertEquals("en", data.getJSONObject("options").getString("lang"));
    }

    @Test
    public void updateDeviceTokenOptionsChangesThemOnTheServer() throws Exception {
        login();
        register("2");
        run("NcPushUnity.updateDeviceTokenOptions [\"Game\", \"OnUpdate\", \"3\", \"{\\\"Params\\\":{\\\"options\\\":{\\\"lang\\\":\\\"ko\\\"}}}\"]");
        assertTrue(reply().getBoolean("result"));
        assertEquals("ko", info().getJSONObject("data").getJSONObject("options").getString("lang"));
    }

    @Test
    public void unregisterDeviceTokenDropsItHereAndOnTheServer() throws Exception {
        login();
        register("2");
        run("NcPushUnity.unregisterDeviceToken [\"Game\", \"OnUnregister\", \"3\"]");
        assertTrue(reply().getBoolean("result"));
        assertEquals("", run("NcPushUnity.getDeviceToken []"));
        // With the token dropped locally, the info call now replies with an error object and no
        // data.
        assertEquals(4412, info().getJSONObject("error").getInt("error"));

        // Once more: the server refuses, and that is what the game hears.
        run("NcPushUnity.unregisterDeviceToken [\"Game\", \"OnUnregister\", \"4\"]");
        // The second unregister reaches the server and is refused. The game receives an error
        // tagged with the unregister domain.
        assertEquals(NcError.Domain.UNREGISTER_DEVICE_TOKEN.getDomainCode(), reply().getJSONObject("error").getInt("domain"));
    }

    @Test
    public void deviceTokenJobsNeedASenderIdAndASession() throws Exception {
        // No login yet, so the call fails on the session even though a sender id is configured.
        register("2");
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error());
        // Removes the sender-id meta-data from the app's package info. After login, the only thing
        // still missing is the sender id.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.remove("com.sybenex.android.mop.GcmSenderId");
        login();
        register("3");
        assertEquals(NcError.Error.EMPTY_SENDER_ID.getErrorCode(), error());
    }

    @Test
    public void localNotificationAfterAnIntervalIsPostedOnItsChannel() throws Exception {
        // Background state matters here. In the foreground, a local notification is shown only
        // when its options ask for it.
        run("@background");
        long before = System.currentTimeMillis();
        run(String.format(INTERVAL, ""));
        assertTrue(reply().getBoolean("result"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The trigger must be at least 60000 ms after the call. The extra 10000 ms allows for time
        // spent during the call.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() < before + 70000);
        // An interval of 0 marks a one-shot alarm.
        assertEquals(0, alarm.getIntervalMs());

        run("@wait 60");
        Notification posted = shadowOf(notifications()).getNotification(7);
        assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("sybenex", posted.getChannelId());
        // The small icon must be the drawable id that iconName resolves to through ResourceUtils.
        assertEquals(ResourceUtils.getDrawableResId(app(), "ncmop_ic_notification"), posted.getSmallIcon().getResId());

        // repeating every 25 days: an interval past what int milliseconds hold
        run(String.format(INTERVAL, "\\\"repeat\\\":\\\"true\\\",\\\"repeat_interval\\\":\\\"2160000\\\""));
        // 2160000 seconds times 1000 is 2160000000 ms. That is above Integer.MAX_VALUE
        // (2147483647), so the interval must stay a long all the way to the alarm.
        assertEquals(2160000000L, alarms().peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void localNotificationAtATimeFiresOnceOrRepeatsByItsUnit() throws Exception {
        // The three slots are the call's id argument, the notificationId and the members of the
        // options object.
        String calendar = "NcPushUnity.registerLocalNotificationWithCalendar [\"Game\", \"OnLocal\", \"%s\", "
                + "\"{\\\"Params\\\":{\\\"scheduledTime\\\":\\\"2030-01-01T09:00:00Z\\\",\\\"notificationId\\\":%s,\\\"title\\\":\\\"Daily\\\","
                + "\\\"message\\\":\\\"Reward\\\",\\\"iconName\\\":\\\"ncmop_ic_notification\\\",\\\"options\\\":{%s}}}\"]";
        run(String.format(calendar, "1", "8", ""));
        // Id 9 repeats daily. Id 8, registered just before it, has no repeat options and fires
        // once.
        run(String.format(calendar, "2", "9", "\\\"repeat\\\":\\\"true\\\",\\\"repeat_unit\\\":\\\"day\\\""));
        assertTrue(reply().getBoolean("result"));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        long repeating = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            if (alarm.getIntervalMs() == 0) {
                // The one-shot alarm triggers at exactly the epoch milliseconds of scheduledTime.
                assertEquals(1893488400000L, alarm.getTriggerAtMs());
            } else {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
                // The daily alarm is not set at scheduledTime. It falls somewhere in the coming
                // day, and the 60000 ms lower slack lets the trigger be rounded down to the
                // minute.
                assertTrue(alarm.getTriggerAtMs() > repeating - 60000 && alarm.getTriggerAtMs() <= repeating + AlarmManager.INTERVAL_DAY);
                assertEquals(0, alarm.getTriggerAtMs() % 60000);
            }
        }
    }

    @Test
    public void unregisterLocalNotificationCancelsItsAlarm() throws Exception {
        run(String.format(INTERVAL, ""));
        run("NcPushUnity.unregisterLocalNotification [\"Game\", \"OnCancel\", \"2\", \"{\\\"Params\\\":{\\\"notificationId\\\":7}}\"]");
        assertTrue(reply().getBoolean("result"));
        // After cancelling id 7, no alarm at all is left scheduled.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void inTheForegroundOnlyANotificationThatAsksIsShown() throws Exception {
        // No "@background" line, so the app is in the foreground and the first notification is not
        // posted.
        run(String.format(INTERVAL, ""));
        run("@wait 60");
        assertNull(shadowOf(notifications()).getNotification(7));
        // The same id, 7, is registered again with foreground "true", and this time it is posted.
        run(String.format(INTERVAL, "\\\"foreground\\\":\\\"true\\\""));
        run("@wait 60");
        assertNotNull(shadowOf(notifications()).getNotification(7));
    }

    @Test
    public void gcmMessageIsShownOnlyFromTheSenderId() throws Exception {
        run("@background");
        // A message from a sender id other than the configured one posts nothing.
        run(GCM.replace("123456789012", "999"));
        assertEquals(0, notifications().getActiveNotifications().length);
        run(GCM);
        Notification posted = shadowOf(notifications()).getNotification(20);
        assertEquals("Started", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void tapOpensTheGameWithTheNotificationOnce() throws Exception {
        run("@background");
        run(GCM);
        run("@tap 20");
        // Tapping notification 20 stores its payload for the game, without the title, message or
        // icon.
        assertEquals("{\"push_id\":\"P-1\",\"notification_id\":\"20\",\"type\":\"GCM\",\"extra_data\":\"event\"}",
                run("NcPushUnity.getNotification []"));
        // The stored notification is handed out once. A second read gives an empty object.
        assertEquals("{}", run("NcPushUnity.getNotification []"));
    }

    @Test
    public void tapWhoseLinkNoAppOpensOpensTheGame() throws Exception {
        // With activity checks on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent. The "nosuchapp" link therefore cannot open, and the tap has to fall
        // back to the game.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        run("@background");
        run(GCM.replace("\"extra_data\"", "\"landing_url\":\"nosuchapp://event\",\"extra_data\""));
        run("@tap 20");
        assertEquals("{\"push_id\":\"P-1\",\"notification_id\":\"20\",\"type\":\"GCM\",\"extra_data\":\"event\"}",
                run("NcPushUnity.getNotification []"));
    }

    @Test
    public void sendPushMessageReachesTheServer() throws Exception {
        login();
        run("NcPushUnity.sendPushMessage [\"\", \"hello\", true]");
        // The send completes after run returns, so this loop polls the received list up to 100
        // times 50 ms, about five seconds.
        for (int i = 0; i < 100 && !backend().received.contains("POST /users/v1.0/user/device/message"); i++) {
            Thread.sleep(50);
        }
        assertTrue(backend().received.contains("POST /users/v1.0/user/device/message"));
    }
}
