package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.gcm.a_2;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.backend.Backend;

/**
 * The example: does the Unity host's part for the SDK's bridges, and no more.
 * It starts the stand-in backend on 127.0.0.1, makes a live Activity UnityPlayer.currentActivity,
 * reads the calls file (system property "calls", default example/calls.txt) and runs each line:
 * <pre>
 *   NcXxxUnity.method [json array of arguments]   call a bridge method; a returned value is printed
 *   a.b.Class.method [...]                         the same for a static method of a class of the SDK's package;
 *                                                  a callback is passed as "Object.method", which gets its result
 *   &#64;nowait NcXxxUnity.method [...]               the same, without waiting for a reply
 *   &#64;click idName                                  click a view of the shown dialog or activity
 *   &#64;back                                          press back on the top dialog or activity
 *   &#64;web {"field":"value",...}                     be the browser of the top activity's WebView: fetch
 *                                                  its last loaded page, post its form with these fields
 *                                                  and hand a redirect to the WebView's client
 *   &#64;background / &#64;foreground                     the user leaves the app / comes back to it
 *   &#64;wait SECONDS                                  time passes: alarms due within SECONDS fire
 *   &#64;gcm FROM {json}                               a GCM message from sender FROM reaches the app
 *   &#64;notifications                                 print the posted notifications
 *   &#64;tap ID                                        tap the posted notification ID
 *   &#64;open [url]                                    a link in the top web view (of the shown dialogs, else of the
 *                                                  top activity): hands url to its WebViewClient as a page would, and
 *                                                  loads it if the client does not take it; with no url, follows the
 *                                                  redirect of the page it loaded
 *   &#64;permit yes|no                                 the user allows or denies the last runtime permission request
 *   &#64;pick path                                     the user picks this file in the app started for a result
 *   &#64;type idName text                              type text into a text field of the shown dialog or activity
 *   &#64;touch idName x y                              touch a view at x, y (fractions of its width and height), then draw it as the screen would
 *   &#64;reply                                         wait for a reply to what the line before started
 *   # comment
 * </pre>
 * ${server} stands for the stand-in's base URL (${serverBase64}: the same in Base64), ${appSignature}
 * for the private key of an RSA key pair made at start, ${KEY} for the value of KEY in the data of
 * the latest reply that had one. After each call it launches the activities and runs the services that the
 * call started, as Android would, and idles the main looper until the call's replies have come or
 * a timeout passes. Each UnitySendMessage is printed as one line "object.method json".
 * Run: mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    private static final long REPLY_TIMEOUT_MS = 15000;
    /** How long a user's action waits for its view to be shown (a call that shows it may still be running). */
    private static final long VIEW_TIMEOUT_MS = 5000;
    private static final long SETTLE_MS = 200;

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<Intent> forResult = new ArrayList<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private Backend backend;
    private Map<String, String> variables;
    private int mark;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty() || calls.startsWith("$")) {
            calls = "example/calls.txt";
        }
        start();
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                runLine(line);
            }
        }
    }

    @After
    public void stop() {
        if (backend != null) {
            backend.stop();
        }
    }

    /** Starts the stand-in backend and the game's Activity. */
    public void start() throws Exception {
        backend = Backend.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        variables = Map.of(
                "server", backend.url(),
                "serverBase64", Base64.encodeToString(backend.url().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                "appSignature", Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP));
        // A device has an ANDROID_ID; Robolectric's starts with none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5eed0a1b2c3d4e5f");
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        activities.add(game);
        UnityPlayer.currentActivity = game.get();
        // The game's activity is the app's launcher, as a Unity game's player activity is.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(game.get().getComponentName(), launcher);
    }

    /**
     * start(), then the game's usual first calls: initialize with the test key and point api_url and
     * login_web_url at the stand-in. Messages of earlier runs are dropped.
     */
    public void startSdk() throws Exception {
        UnityPlayer.messages.clear();
        start();
        runLine("NcMobileSdkUnity.initialize [\"GAME-APP-1\", \"${appSignature}\", \"1.0.0\"]");
        runLine("NcMobileSdkUnity.setEnvironment [\"{\\\"api_url\\\":\\\"${server}\\\",\\\"login_web_url\\\":\\\"${server}\\\"}\"]");
    }

    /** The latest message to object.callback, as JSON; AssertionError when there is none. */
    public JSONObject reply(String object, String callback) throws JSONException {
        String prefix = object + "." + callback + " ";
        synchronized (UnityPlayer.messages) {
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                if (UnityPlayer.messages.get(i).startsWith(prefix)) {
                    return new JSONObject(UnityPlayer.messages.get(i).substring(prefix.length()));
                }
            }
        }
        throw new AssertionError("no reply to " + prefix);
    }

    public Backend backend() {
        return backend;
    }

    /** Runs one line of a calls file and returns what the bridge method returned, if anything. */
    public Object runLine(String line) throws Exception {
        System.out.println("> " + line);
        boolean wait = true;
        if (line.equals("@reply")) {
            waitForReply("", "", mark);
            return null;
        }
        mark = UnityPlayer.messages.size();
        if (line.startsWith("@nowait ")) {
            wait = false;
            line = line.substring(8).trim();
        }
        if (line.startsWith("@click ")) {
            click(line.substring(7).trim());
            settle(SETTLE_MS);
            return null;
        }
        if (line.startsWith("@web")) {
            if (web(new JSONObject(line.length() > 4 ? line.substring(4).trim() : "{}"))) {
                waitForReply("", "", mark);
            } else {
                settle(SETTLE_MS);
            }
            return null;
        }
        if (line.startsWith("@type ")) {
            String[] idAndText = line.substring(6).trim().split(" ", 2);
            View field = awaitView(idAndText[0]);
            if (field instanceof TextView) {
                ((TextView) field).setText(idAndText.length > 1 ? idAndText[1] : "");
            } else {
                System.out.println("(no text field " + idAndText[0] + ")");
            }
            settle(SETTLE_MS);
            return null;
        }
        if (line.startsWith("@touch ")) {
            String[] idAndPoint = line.substring(7).trim().split("\\s+");
            tap(idAndPoint[0], Float.parseFloat(idAndPoint[1]), Float.parseFloat(idAndPoint[2]));
            settle(SETTLE_MS);
            return null;
        }
        if (line.equals("@back")) {
            back();
            settle(SETTLE_MS);
            return null;
        }
        if (line.startsWith("@") && runDeviceAction(line)) {
            settle(SETTLE_MS);
            return null;
        }
        if (line.equals("@open") || line.startsWith("@open ")) {
            open(line.substring(5).trim());
            settle(SETTLE_MS);
            printPage();
            return null;
        }
        if (line.startsWith("@permit ")) {
            permit(line.substring(8).trim().equals("yes"));
            settle(SETTLE_MS);
            return null;
        }
        if (line.startsWith("@pick ")) {
            pick(line.substring(6).trim());
            settle(SETTLE_MS);
            printPage();
            return null;
        }
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        String json = space < 0 ? "[]" : line.substring(space + 1).trim();
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            json = json.replace("${" + variable.getKey() + "}", variable.getValue());
        }
        synchronized (UnityPlayer.messages) {
            for (int i = UnityPlayer.messages.size() - 1; i >= 0 && json.contains("${"); i--) {
                String message = UnityPlayer.messages.get(i);
                message = message.substring(message.indexOf(' ') + 1);
                JSONObject data = message.startsWith("{") ? new JSONObject(message).optJSONObject("data") : null;
                for (String key : data == null ? new ArrayList<String>() : Backend.keys(data)) {
                    json = json.replace("${" + key + "}", data.get(key).toString());
                }
            }
        }
        JSONArray args = new JSONArray(json);
        int dot = target.lastIndexOf('.');
        String className = target.substring(0, dot);
        if (className.contains(".") && !className.startsWith("com.sybenex.android.mop.")) {
            // What the game calls is the SDK; a test's switches (PaidStore) stay out of reach.
            throw new IllegalArgumentException("not a class of the SDK: " + className);
        }
        Class<?> bridge = Class.forName(className.contains(".") ? className : "com.sybenex.android.mop.unity." + className);
        Method method = find(bridge, target.substring(dot + 1), args.length());
        Object[] values = convert(method.getParameterTypes(), args);

        int before = UnityPlayer.messages.size();
        Object returned = method.invoke(null, values);
        if (method.getReturnType() != void.class) {
            System.out.println("= " + returned);
        }
        // A bridge that answers takes (objectName, callbackName, ...): the build keeps parameter names.
        boolean replies = method.getReturnType() == void.class && values.length >= 2
                && method.getParameters()[1].getName().toLowerCase().contains("callback");
        if (wait && replies) {
            waitForReply((String) values[0], (String) values[1], before);
        } else if (method.getReturnType() == void.class) {
            settle(SETTLE_MS);
        } else {
            pump();
        }
        return returned;
    }

    private static Method find(Class<?> bridge, String name, int count) throws NoSuchMethodException {
        for (Method method : bridge.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count
                    && Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        throw new NoSuchMethodException(bridge.getSimpleName() + "." + name + " with " + count + " arguments");
    }

    private static Object[] convert(Class<?>[] types, JSONArray args) throws Exception {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            Class<?> type = types[i];
            if (arg == JSONObject.NULL) {
                values[i] = null;
            } else if (type == String.class) {
                values[i] = arg.toString();
            } else if (type == int.class || type == Integer.class) {
                values[i] = args.getInt(i);
            } else if (type == long.class || type == Long.class) {
                values[i] = args.getLong(i);
            } else if (type == float.class || type == Float.class) {
                values[i] = (float) args.getDouble(i);
            } else if (type == double.class || type == Double.class) {
                values[i] = args.getDouble(i);
            } else if (type == boolean.class || type == Boolean.class) {
                values[i] = args.getBoolean(i);
            } else if (type == String[].class) {
                JSONArray array = args.getJSONArray(i);
                String[] strings = new String[array.length()];
                for (int j = 0; j < strings.length; j++) {
                    strings[j] = array.getString(j);
                }
                values[i] = strings;
            } else if (type == NcCallback.class) {
                // "Object.method": the game's Java code answers Unity with the result, as a bridge does.
                String[] target = arg.toString().split("\\.", 2);
                values[i] = (NcCallback) result -> UnityUtils.sendMessage(target[0], target[1], result);
            } else {
                throw new IllegalArgumentException("cannot pass " + arg + " as " + type.getName());
            }
        }
        return values;
    }

    /** Idles until a message for object.callback ("" and "": any message) arrives after index before, or the timeout. */
    public void waitForReply(String object, String callback, int before) {
        long end = SystemClock.uptimeMillis() + REPLY_TIMEOUT_MS;
        long realEnd = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (System.currentTimeMillis() < realEnd && SystemClock.uptimeMillis() < end + REPLY_TIMEOUT_MS) {
            pump();
            synchronized (UnityPlayer.messages) {
                for (int i = before; i < UnityPlayer.messages.size(); i++) {
                    if (object.isEmpty() || UnityPlayer.messages.get(i).startsWith(object + "." + callback + " ")) {
                        settle(SETTLE_MS);
                        return;
                    }
                }
            }
            sleep(20);
        }
        System.out.println("(no reply within " + REPLY_TIMEOUT_MS + " ms)");
    }

    /** Idles the main looper, with the activities and services that it starts, for a while. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            pump();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        pump();
    }

    /** One round of what Android would do: run due work, start what was started, end what finished. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult request;
            while ((request = shadowOf(application).getNextStartedActivityForResult()) != null) {
                if (request.requestCode >= 0) {
                    forResult.add(request.intent);
                }
            }
            launch(intent);
        }
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            runService(intent);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
                Activity caller = callers.remove(activity);
                if (caller != null) {
                    shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("(started outside the app: " + intent + ")");
            return;
        }
        if (intent.getComponent().equals(activities.get(0).get().getComponentName())) {
            // The running game activity gets the intent, and keeps it as Unity's player activity does.
            activities.get(0).get().setIntent(intent);
            activities.get(0).newIntent(intent);
            setInBackground(false);
            return;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity caller = topActivity();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            activities.add(controller);
            if (forResult.remove(intent)) {
                // Started for a result: it goes back to the activity that was on top.
                callers.put(controller.get(), caller);
            }
            controller.setup();
        } catch (ClassNotFoundException e) {
            System.out.println("(no activity " + intent.getComponent().getClassName() + ")");
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<? extends android.app.Service>) type, intent).create().startCommand(0, 1);
            }
        } catch (Exception e) {
            System.out.println("(service " + intent.getComponent() + " failed: " + e + ")");
        }
    }

    /** The actions of the device and its user: @background, @foreground, @wait, @gcm, @notifications, @tap. */
    private boolean runDeviceAction(String line) throws Exception {
        String[] parts = line.split(" ", 3);
        Application application = RuntimeEnvironment.getApplication();
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        switch (parts[0]) {
            case "@background":
            case "@foreground":
                setInBackground(parts[0].equals("@background"));
                return true;
            case "@wait":
                ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
                long until = System.currentTimeMillis() + Long.parseLong(parts[1]) * 1000;
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    if (alarm.getTriggerAtMs() <= until) {
                        alarms.fireAlarm(alarm);
                    }
                }
                // The receivers run on the main looper and may go on in an AsyncTask: let both finish.
                pump();
                CountDownLatch done = new CountDownLatch(1);
                AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
                done.await(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                return true;
            case "@gcm":
                Bundle data = new Bundle();
                JSONObject json = new JSONObject(parts.length > 2 ? parts[2] : "{}");
                for (String key : Backend.keys(json)) {
                    data.putString(key, json.getString(key));
                }
                Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(application.getPackageName());
                ResolveInfo listener = application.getPackageManager().resolveService(receive, 0);
                Class<? extends a_2> type = Class.forName(listener.serviceInfo.name).asSubclass(a_2.class);
                Robolectric.buildService(type).create().get().onMessageReceived(parts[1], data);
                return true;
            case "@notifications":
                for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                    Bundle extras = posted.getNotification().extras;
                    System.out.println("(notification " + posted.getId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + extras.getCharSequence(Notification.EXTRA_TEXT) + ")");
                }
                return true;
            case "@tap":
                Notification tapped = shadowOf(notifications).getNotification(Integer.parseInt(parts[1]));
                if (tapped == null) {
                    System.out.println("(no notification " + parts[1] + ")");
                } else {
                    tapped.contentIntent.send();
                }
                return true;
            default:
                return false;
        }
    }

    /** Marks the app's process as in the background (the user left it) or in the foreground. */
    public void setInBackground(boolean background) {
        Application application = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                application.getPackageName(), android.os.Process.myPid(), new String[]{application.getPackageName()});
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(application.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /** The view with this id name in the shown dialogs (newest first), else in the top activity. */
    public View findView(String idName) {
        Activity top = topActivity();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i).findViewById(id);
            }
        }
        return top.findViewById(id);
    }

    /** The newest dialog still showing, or null. */
    public Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The view with this id name once it is shown, idling for at most VIEW_TIMEOUT_MS; else null. */
    public View awaitView(String idName) {
        long end = System.currentTimeMillis() + VIEW_TIMEOUT_MS;
        View view;
        while ((view = findView(idName)) == null && System.currentTimeMillis() < end) {
            pump();
            sleep(20);
        }
        return view;
    }

    public void click(String idName) {
        View view = awaitView(idName);
        if (view == null) {
            System.out.println("(no view " + idName + ")");
            return;
        }
        view.performClick();
    }

    /** Taps a view at a point given in fractions of its size, then draws it, as the screen would after a touch. */
    public void tap(String idName, float x, float y) {
        View view = awaitView(idName);
        if (view == null) {
            System.out.println("(no view " + idName + ")");
            return;
        }
        long now = SystemClock.uptimeMillis();
        float px = view.getWidth() * x;
        float py = view.getHeight() * y;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px, py, 0));
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888)));
    }

    /** Opens a URL in the top web view as a link on its page would: its WebViewClient may take it. */
    /** The top web view of the shown dialogs, else of the top activity; null when there is none. */
    public WebView webView() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            WebView webView = dialogs.get(i).isShowing() ? topWebView(dialogs.get(i).getWindow().getDecorView()) : null;
            if (webView != null) {
                return webView;
            }
        }
        return topWebView(topActivity().getWindow().getDecorView());
    }

    /** The web view drawn last, so on top, under this view; null when there is none. */
    private static WebView topWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        WebView found = null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView child = topWebView(group.getChildAt(i));
                found = child != null ? child : found;
            }
        }
        return found;
    }

    public void back() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            topActivity().onBackPressed();
        }
    }

    /**
     * Does what a browser does for the WebView of the top activity, which Robolectric does not
     * load: fetches its last loaded URL, posts the page's form with its hidden inputs and these
     * fields, and gives a redirect to the WebView's client (loading it when the client leaves it).
     * Returns whether a redirect was handed on.
     */
    public boolean web(JSONObject fields) throws Exception {
        WebView view = webView();
        if (view == null) {
            System.out.println("(no web view)");
            return false;
        }
        URL page = new URL(shadowOf(view).getLastLoadedUrl());
        HttpURLConnection get = (HttpURLConnection) page.openConnection();
        String html = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(html);
        if (!form.find()) {
            System.out.println("(no form on " + page + ")");
            return false;
        }
        Map<String, String> values = new LinkedHashMap<>();
        Matcher input = Pattern.compile("<input[^>]*>").matcher(html);
        while (input.find()) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(input.group());
            Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(input.group());
            if (name.find()) {
                values.put(name.group(1), value.find() ? value.group(1).replace("&quot;", "\"").replace("&amp;", "&") : "");
            }
        }
        for (String key : Backend.keys(fields)) {
            values.put(key, fields.getString(key));
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(value.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(value.getValue(), StandardCharsets.UTF_8));
        }
        URL action = new URL(page, form.group(1).replace("&amp;", "&"));
        HttpURLConnection post = (HttpURLConnection) action.openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        String location = post.getHeaderField("Location");
        System.out.println("(web: POST " + action.getPath() + " -> " + post.getResponseCode() + (location == null ? "" : " " + location) + ")");
        if (location == null) {
            return false;
        }
        if (!view.getWebViewClient().shouldOverrideUrlLoading(view, location)) {
            view.loadUrl(location);
        }
        return true;
    }

    /** A link in the top web view; an empty url follows the loaded page's redirect, if any. */
    public void open(String url) throws Exception {
        long end = System.currentTimeMillis() + VIEW_TIMEOUT_MS;
        WebView webView;
        while ((webView = webView()) == null && System.currentTimeMillis() < end) {
            pump();
            sleep(20);
        }
        if (webView == null) {
            System.out.println("(no web view)");
            return;
        }
        if (url.isEmpty()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            url = connection.getHeaderField("Location");
            connection.disconnect();
            if (url == null) {
                System.out.println("(page " + status + ")");
                return;
            }
        }
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            url = url.replace("${" + variable.getKey() + "}", variable.getValue());
        }
        WebViewClient client = shadowOf(webView).getWebViewClient();
        boolean handled = client != null && client.shouldOverrideUrlLoading(webView, url);
        if (!handled) {
            webView.loadUrl(url);
        }
        System.out.println("(link " + url + (handled ? ")" : " loaded)"));
    }

    /** Prints what the top web view, if any, loaded last. */
    public void printPage() {
        WebView webView = webView();
        if (webView != null) {
            System.out.println("(web view: " + shadowOf(webView).getLastLoadedUrl() + ")");
        }
    }

    /** The user's answer to the top activity's last runtime permission request. */
    public void permit(boolean allow) {
        Activity top = topActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null) {
            System.out.println("(no permission request)");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The user picks a file in the app (a gallery) that the top activity started for a result. */
    public void pick(String path) {
        Activity top = topActivity();
        if (forResult.isEmpty()) {
            System.out.println("(nothing started for a result)");
            return;
        }
        Intent started = forResult.remove(forResult.size() - 1);
        final String file = new File(path).getAbsolutePath();
        Uri uri = Uri.parse("content://media/external/images/media/1");
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri u, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[]{file});
                return cursor;
            }

            @Override
            public String getType(Uri u) {
                return null;
            }

            @Override
            public Uri insert(Uri u, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri u, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri u, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        shadowOf(top).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
    }

    public Activity topActivity() {
        return activities.get(activities.size() - 1).get();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
