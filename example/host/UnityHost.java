package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.backend.Backend;

/**
 * The example: does the Unity host's part for the SDK's bridges, and no more.
 * It starts the stand-in backend on 127.0.0.1, makes a live Activity UnityPlayer.currentActivity,
 * reads the calls file (system property "calls", default example/calls.txt) and runs each line:
 * <pre>
 *   NcXxxUnity.method [json array of arguments]   call a bridge method; a returned value is printed
 *   &#64;nowait NcXxxUnity.method [...]               the same, without waiting for a reply
 *   &#64;click idName                                  click a view of the shown dialog or activity
 *   &#64;back                                          press back on the top dialog or activity
 *   &#64;type idName text                              type text into a text field of the shown dialog or activity
 *   &#64;tap idName x y                                tap a view at x, y (fractions of its width and height), then draw it as the screen would
 *   &#64;open url                                      open a URL in the top web view, as a link on its page would
 *   # comment
 * </pre>
 * ${server} stands for the stand-in's base URL (${serverBase64}: the same in Base64), ${appSignature}
 * for the private key of an RSA key pair made at start. After each call it launches the activities and runs the services that the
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
    private Backend backend;
    private Map<String, String> variables;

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
    }

    public Backend backend() {
        return backend;
    }

    /** Runs one line of a calls file and returns what the bridge method returned, if anything. */
    public Object runLine(String line) throws Exception {
        System.out.println("> " + line);
        boolean wait = true;
        if (line.startsWith("@nowait ")) {
            wait = false;
            line = line.substring(8).trim();
        }
        if (line.startsWith("@click ")) {
            click(line.substring(7).trim());
            settle(SETTLE_MS);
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
        if (line.startsWith("@tap ")) {
            String[] idAndPoint = line.substring(5).trim().split("\\s+");
            tap(idAndPoint[0], Float.parseFloat(idAndPoint[1]), Float.parseFloat(idAndPoint[2]));
            settle(SETTLE_MS);
            return null;
        }
        if (line.startsWith("@open ")) {
            open(line.substring(6).trim());
            settle(SETTLE_MS);
            return null;
        }
        if (line.equals("@back")) {
            back();
            settle(SETTLE_MS);
            return null;
        }
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        String json = space < 0 ? "[]" : line.substring(space + 1).trim();
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            json = json.replace("${" + variable.getKey() + "}", variable.getValue());
        }
        JSONArray args = new JSONArray(json);
        int dot = target.lastIndexOf('.');
        Class<?> bridge = Class.forName("com.sybenex.android.mop.unity." + target.substring(0, dot));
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
            } else {
                throw new IllegalArgumentException("cannot pass " + arg + " as " + type.getName());
            }
        }
        return values;
    }

    /** Idles until a message for object.callback arrives after index before, or the timeout. */
    public void waitForReply(String object, String callback, int before) {
        long end = SystemClock.uptimeMillis() + REPLY_TIMEOUT_MS;
        long realEnd = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (System.currentTimeMillis() < realEnd && SystemClock.uptimeMillis() < end + REPLY_TIMEOUT_MS) {
            pump();
            synchronized (UnityPlayer.messages) {
                for (int i = before; i < UnityPlayer.messages.size(); i++) {
                    if (UnityPlayer.messages.get(i).startsWith(object + "." + callback + " ")) {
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
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activities.add(Robolectric.buildActivity(type, intent).setup());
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

    /** The view with this id name in the shown dialog, else in the top activity. */
    public View findView(String idName) {
        Activity top = topActivity();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        return top.findViewById(id);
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
    public void open(String url) {
        long end = System.currentTimeMillis() + VIEW_TIMEOUT_MS;
        WebView webView;
        while ((webView = topWebView()) == null && System.currentTimeMillis() < end) {
            pump();
            sleep(20);
        }
        if (webView == null) {
            System.out.println("(no web view)");
            return;
        }
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
    }

    /** The top web view of the shown dialogs, else of the top activity; null when there is none. */
    private WebView topWebView() {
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            topActivity().onBackPressed();
        }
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
