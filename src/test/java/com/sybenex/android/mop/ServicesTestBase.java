package com.sybenex.android.mop;

import com.unity3d.player.UnityPlayer;

import host.UnityHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;

import standin.backend.LogRoutes;
import standin.backend.ServicesRoutes;

/** Starts the example's host with the SDK pointed at the stand-in, for the services tests. */
abstract class ServicesTestBase {

    protected final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        // The managers are process-wide singletons: a prefetch cache must not outlive its test.
        Field instance = CampaignManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        host.startSdk();
    }

    @After
    public void stop() {
        host.stop();
    }

    protected ServicesRoutes state() {
        return ServicesRoutes.of(host.backend());
    }

    protected String login() throws Exception {
        return call("NcAuthUnity.loginViaGuest [\"Game\", \"OnLogin\", \"0\"]").getJSONObject("data").getString("game_account_id");
    }

    /** Runs a bridge call and returns its reply: `Bridge.method callback {params}` with object "Game". */
    protected JSONObject call(String bridgeMethod, String callback, String params) throws Exception {
        String json = JSONObject.quote("{\"Params\":" + params + "}");
        return call(bridgeMethod + " [\"Game\", \"" + callback + "\", \"id\", " + json + "]");
    }

    protected JSONObject call(String line) throws Exception {
        host.runLine(line);
        return lastReply();
    }

    protected JSONObject lastReply() throws Exception {
        String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        return new JSONObject(last.substring(last.indexOf(' ') + 1));
    }

    protected static int errorCode(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getInt("error");
    }

    /** Idles until the stand-in holds a map log entry with this custom name, or fails. */
    protected JSONObject awaitLog(String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            synchronized (LogRoutes.LOGS) {
                for (JSONObject entry : LogRoutes.LOGS) {
                    JSONObject custom = entry.optJSONObject("custom");
                    if (custom != null && name.equals(custom.optString("nm"))) {
                        return entry;
                    }
                }
            }
            host.settle(50);
        }
        throw new AssertionError("no map log " + name);
    }
}
