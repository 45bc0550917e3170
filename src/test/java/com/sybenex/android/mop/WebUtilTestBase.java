package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.LogSaveHandler;
import com.unity3d.player.UnityPlayer;

import host.UnityHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;

import standin.backend.Backend;

/**
 * Starts the example's UnityHost with the SDK
 * initialized and pointed at the stand-in, for the web view, permission, agreement, utility and
 * logger tests. The SDK's process-wide singletons are reset, since the sandbox outlives a test.
 */
abstract class WebUtilTestBase {

    protected final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        setStatic(LogSaveHandler.class, "mInstance", null);
        setStatic(MapManager.class, "instance", null);
        setStatic(MapManager.class, "sendLatency", false);
        host.startSdk();
        run("NcMobileSdkUnity.setEnvironment [\"{\\\"latency_server_url\\\":\\\"${server}/latency\\\"}\"]");
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected Object run(String line) throws Exception {
        return host.runLine(line);
    }

    protected Backend backend() throws Exception {
        return host.backend();
    }

    protected void settle(long millis) throws Exception {
        host.settle(millis);
    }

    /** The last message Unity got, as "object.method", with its JSON. */
    protected String lastMessage() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    protected JSONObject lastReply() throws Exception {
        String last = lastMessage();
        return new JSONObject(last.substring(last.indexOf(' ') + 1));
    }

    protected JSONObject login() throws Exception {
        run("NcAuthUnity.loginViaGuest [\"Game\", \"OnLogin\", \"0\"]");
        return lastReply();
    }
}
