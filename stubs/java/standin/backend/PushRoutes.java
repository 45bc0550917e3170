package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in backend: the push device endpoints (look up, register, update, unregister a device
 * token of the session's account) and the user-defined push message. A device is kept under its
 * app, account and token, with the options it was registered or updated with.
 */
public class PushRoutes {

    /** The server's "device token not registered" error, which the SDK reads before registering. */
    public static final int NOT_REGISTERED = 4412;

    private static final String[] KEYS = {"app_id", "device_token", "push_provider_code", "user_key", "game_account_id"};

    static void register(final Backend b) {
        final Map<String, JSONObject> devices = new LinkedHashMap<>();

        b.on("GET", "/users/v1\\.0/user/devices", call -> {
            JSONObject device = devices.get(key(b, call));
            if (device == null) {
                throw new Backend.Fail(NOT_REGISTERED, "device token is not registered");
            }
            return new JSONObject().put("devices", new JSONArray().put(device));
        });

        b.on("POST", "/users/v1\\.0/user/devices", call -> {
            String key = key(b, call);
            if (devices.containsKey(key)) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "device token is already registered");
            }
            JSONObject device = new JSONObject().put("push_provider_code", call.param("push_provider_code"))
                    .put("device_token", call.param("device_token"));
            devices.put(key, options(call, device));
            return new JSONObject();
        });

        b.on("PUT", "/users/v1\\.0/user/device", call -> {
            JSONObject device = devices.get(key(b, call));
            if (device == null) {
                throw new Backend.Fail(NOT_REGISTERED, "device token is not registered");
            }
            options(call, device);
            return new JSONObject();
        });

        b.on("DELETE", "/users/v1\\.0/user/device", call -> {
            if (devices.remove(key(b, call)) == null) {
                throw new Backend.Fail(NOT_REGISTERED, "device token is not registered");
            }
            return new JSONObject();
        });

        b.on("POST", "/users/v1\\.0/user/device/message", call -> {
            b.session(call);
            String userKey = call.param("user_key");
            String gameAccountId = call.param("game_account_id");
            Backend.Account to = null;
            for (Backend.Account account : b.accounts) {
                if (account.userId.equals(userKey) || account.gameAccountId.equals(gameAccountId)) {
                    to = account;
                }
            }
            if (to == null || call.param("payload") == null) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "unknown user or no payload");
            }
            int count = 0;
            for (String key : devices.keySet()) {
                count += key.toUpperCase().startsWith((call.param("app_id") + "|" + to.gameAccountId + "|").toUpperCase()) ? 1 : 0;
            }
            return new JSONObject().put("message_type", call.param("message_type"))
                    .put("push_type", call.param("push_type")).put("device_count", count);
        });
    }

    /** app|game account|provider|token of the request, after checking that the account is the session's. */
    private static String key(Backend b, Backend.Call call) {
        Backend.Account account = b.session(call).account;
        String userKey = call.param("user_key");
        String gameAccountId = call.param("game_account_id");
        if (!account.userId.equals(userKey) && !account.gameAccountId.equals(gameAccountId)
                || call.param("app_id") == null || call.param("device_token") == null) {
            throw new Backend.Fail(Backend.INVALID_PARAMETER, "app_id, device_token and the session's account are required");
        }
        return call.param("app_id") + "|" + account.gameAccountId + "|" + call.param("push_provider_code") + "|" + call.param("device_token");
    }

    /** Puts the request's fields other than the device's keys into the device, as its options. */
    private static JSONObject options(Backend.Call call, JSONObject device) throws Exception {
        for (String name : Backend.keys(call.params)) {
            if (!java.util.Arrays.asList(KEYS).contains(name)) {
                device.put(name, call.params.get(name));
            }
        }
        return device;
    }
}
