package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in backend: secondary (device) authentication under /secondary_auth and /device_auth, and
 * backup authentication under /backup_auth. A device registers with the signatures the SDK makes
 * (HMAC of each raw value with the initialization vector issued here); the stand-in never sees the
 * raw values, so it keeps those signatures and checks each later round against
 * HMAC(kept signature, HMAC(nonce, nonce_key)), the nonce chain starting at the vector. Device,
 * secondary-auth session and backup token ids are numbered per stand-in (DEV1, SAS1, BT1, ...), so
 * a calls file can name them. Seed data (stubs/data/secauth.json): the signature ids to ask for
 * and the backup auth types, each with its parameters and the one that is its secret.
 */
public class SecAuthRoutes {

    /**
     * An unknown device, or signatures none of which match it: SecondaryAuthManager drops its
     * device id when verify;finish answers this.
     */
    static final int INVALID_DEVICE = 9004;
    /** Some, not all, of the signatures match the device. */
    static final int NEED_FACTOR_UPDATE = 9005;
    static final int TOKEN_INVALID = 3303;
    static final int INVALID_PASSWORD = 11;

    static class Device {
        final String id;
        final Backend.Account account;
        final String iv = UUID.randomUUID().toString().replace("-", "");
        final Map<Integer, String> signatures = new LinkedHashMap<>();
        String description;
        String nonce = iv;
        String nonceKey;
        boolean registered;

        Device(String id, Backend.Account account) {
            this.id = id;
            this.account = account;
        }
    }

    static void register(final Backend b) {
        final JSONObject seed = Backend.data("secauth");
        final JSONArray signatureIds = seed.optJSONArray("signature_ids");
        final Map<String, Device> devices = new LinkedHashMap<>();
        /* secondary-auth session id → [account, audience_app_id, device id that verified it] */
        final Map<String, Object[]> authSessions = new LinkedHashMap<>();
        /* device_auth token → device id */
        final Map<String, String> unregisterTokens = new LinkedHashMap<>();
        /* game account id + "/" + auth type → registered parameters */
        final Map<String, JSONObject> backups = new LinkedHashMap<>();
        /* backup token → [account, auth type, step, parameters] */
        final Map<String, Object[]> backupTokens = new LinkedHashMap<>();
        final int[] counters = new int[3];

        b.on("POST", "/secondary_auth/v1\\.0/my/devices/register;start", call -> {
            Backend.Session session = b.session(call);
            if (call.params.optString("device_type").isEmpty() || call.params.optString("token").isEmpty()) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "device_type and token are required");
            }
            Device device = new Device("DEV" + ++counters[0], session.account);
            devices.put(device.id, device);
            return new JSONObject().put("device_id", device.id).put("initialization_vector", device.iv)
                    .put("signature_ids", signatureIds);
        });

        b.on("POST", "/secondary_auth/v1\\.0/my/devices/([^/;]+)/register;finish", call -> {
            Backend.Session session = b.session(call);
            Device device = devices.get(call.match.group(1));
            if (device == null || device.registered || device.account != session.account) {
                throw new Backend.Fail(INVALID_DEVICE, "no registration started for this device");
            }
            JSONArray sent = call.params.optJSONArray("signatures");
            for (int i = 0; i < signatureIds.length(); i++) {
                String value = signature(sent, signatureIds.getInt(i));
                if (value.isEmpty()) {
                    throw new Backend.Fail(Backend.INVALID_PARAMETER, "signature " + signatureIds.getInt(i) + " is missing");
                }
                device.signatures.put(signatureIds.getInt(i), value);
            }
            device.description = call.params.optString("description");
            device.registered = true;
            return new JSONObject().put("device_id", device.id);
        });

        b.on("POST", "/secondary_auth/v1\\.0/my/devices/([^/;]+)/verify;start", call -> {
            Device device = owned(b, call, devices);
            authSession(b, call, authSessions);
            return nonceKey(device);
        });

        b.on("POST", "/secondary_auth/v1\\.0/my/devices/([^/;]+)/verify;finish", call -> {
            Device device = owned(b, call, devices);
            Object[] authSession = authSession(b, call, authSessions);
            verify(device, call.params.optJSONArray("signatures"));
            authSession[2] = device.id;
            return new JSONObject();
        });

        b.on("POST", "/device_auth/v1\\.0/my/devices/([^/;]+)/auth;start", call -> nonceKey(owned(b, call, devices)));

        b.on("POST", "/device_auth/v1\\.0/my/devices/([^/;]+)/auth;finish", call -> {
            Device device = owned(b, call, devices);
            verify(device, call.params.optJSONArray("signatures"));
            String token = UUID.randomUUID().toString();
            unregisterTokens.put(token, device.id);
            return new JSONObject().put("token", token);
        });

        b.on("DELETE", "/secondary_auth/v1\\.0/my/devices/([^/;]+)/unregister", call -> {
            Device device = owned(b, call, devices);
            if (!device.id.equals(unregisterTokens.remove(call.params.optString("token")))) {
                throw new Backend.Fail(TOKEN_INVALID, "token was not issued to this device");
            }
            JSONArray ids = call.params.optJSONArray("device_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Device gone = devices.get(ids.optString(i));
                if (gone == null || !gone.registered || gone.account != device.account) {
                    throw new Backend.Fail(INVALID_DEVICE, "no device " + ids.optString(i));
                }
            }
            for (int i = 0; ids != null && i < ids.length(); i++) {
                devices.remove(ids.optString(i));
            }
            return new JSONObject();
        });

        b.on("GET", "/device_auth/v1\\.0/my/devices", call -> {
            Backend.Session session = b.session(call);
            JSONArray list = new JSONArray();
            for (Device device : devices.values()) {
                if (device.registered && device.account == session.account) {
                    list.put(new JSONObject().put("device_id", device.id).put("description", device.description));
                }
            }
            return new JSONObject().put("devices", list);
        });

        b.on("PUT", "/device_auth/v1\\.0/my/devices/([^/;]+)/description", call -> {
            Device device = owned(b, call, devices);
            device.description = call.params.optString("description");
            return new JSONObject().put("device_id", device.id).put("description", device.description);
        });

        b.on("POST", "/secondary_auth/v1\\.0/my/auth;start", call -> {
            Backend.Session session = b.session(call);
            String audience = call.params.optString("audience_app_id");
            if (audience.isEmpty()) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "audience_app_id is required");
            }
            String id = "SAS" + ++counters[1];
            authSessions.put(id, new Object[]{session.account, audience, null});
            return new JSONObject().put("session_id", id).put("audience_app_id", audience);
        });

        b.on("POST", "/secondary_auth/v1\\.0/my/auth;finish", call -> {
            Object[] authSession = authSession(b, call, authSessions);
            if (authSession[2] == null) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "no device has verified this session");
            }
            authSessions.remove(call.params.optString("session_id"));
            return new JSONObject().put("session_id", call.params.optString("session_id"))
                    .put("audience_app_id", authSession[1]).put("device_id", authSession[2]);
        });

        b.on("GET", "/backup_auth/v1\\.0/my/auth_types", call -> {
            Backend.Session session = b.session(call);
            JSONArray types = seed.optJSONArray("backup_auth_types");
            JSONArray list = new JSONArray();
            for (int i = 0; i < types.length(); i++) {
                String type = types.getJSONObject(i).getString("auth_type");
                list.put(new JSONObject().put("auth_type", type).put("name", types.getJSONObject(i).optString("name"))
                        .put("registered", backups.containsKey(session.account.gameAccountId + "/" + type)));
            }
            return new JSONObject().put("auth_types", list);
        });

        b.on("GET", "/backup_auth/v1\\.0/my/auth_types/([^/;]+)/info", call -> {
            Backend.Session session = b.session(call);
            JSONObject type = backupType(seed, call.match.group(1));
            JSONObject registered = backups.get(session.account.gameAccountId + "/" + call.match.group(1));
            JSONObject info = new JSONObject().put("auth_type", call.match.group(1)).put("name", type.optString("name"))
                    .put("params", type.getJSONArray("params")).put("registered", registered != null);
            if (registered != null) {
                JSONObject shown = new JSONObject(registered.toString());
                shown.remove(type.getString("secret"));
                info.put("registered_params", shown);
            }
            return info;
        });

        b.on("POST", "/backup_auth/v1\\.0/my/auth_types/([^/;]+)/register;start", call -> {
            Backend.Session session = b.session(call);
            JSONObject type = backupType(seed, call.match.group(1));
            JSONObject params = new JSONObject();
            for (int i = 0; i < type.getJSONArray("params").length(); i++) {
                String name = type.getJSONArray("params").getString(i);
                if (call.params.optString(name).isEmpty()) {
                    throw new Backend.Fail(Backend.INVALID_PARAMETER, name + " is required");
                }
                params.put(name, call.params.optString(name));
            }
            String token = "BT" + ++counters[2];
            backupTokens.put(token, new Object[]{session.account, call.match.group(1), "register", params});
            return new JSONObject().put("token", token);
        });

        b.on("POST", "/backup_auth/v1\\.0/my/auth_types/([^/;]+)/register;finish", call -> {
            Backend.Session session = b.session(call);
            JSONObject type = backupType(seed, call.match.group(1));
            JSONObject params = (JSONObject) backupToken(call, session, backupTokens, "register")[3];
            String secret = type.getString("secret");
            if (!params.getString(secret).equals(call.params.optString(secret))) {
                throw new Backend.Fail(INVALID_PASSWORD, secret + " does not match the one given at the start");
            }
            backups.put(session.account.gameAccountId + "/" + call.match.group(1), params);
            return new JSONObject().put("auth_type", call.match.group(1)).put("registered", true);
        });

        b.on("POST", "/backup_auth/v1\\.0/my/auth_types/([^/;]+)/auth;start", call -> {
            Backend.Session session = b.session(call);
            String secret = backupType(seed, call.match.group(1)).getString("secret");
            JSONObject registered = backups.get(session.account.gameAccountId + "/" + call.match.group(1));
            if (registered == null) {
                throw new Backend.Fail(Backend.NOT_FOUND, call.match.group(1) + " is not registered");
            }
            if (!registered.getString(secret).equals(call.params.optString(secret))) {
                throw new Backend.Fail(INVALID_PASSWORD, secret + " does not match");
            }
            String token = "BT" + ++counters[2];
            backupTokens.put(token, new Object[]{session.account, call.match.group(1), "auth", registered});
            return new JSONObject().put("token", token);
        });

        b.on("POST", "/backup_auth/v1\\.0/my/auth_types/([^/;]+)/auth;finish", call -> {
            Backend.Session session = b.session(call);
            backupToken(call, session, backupTokens, "auth");
            return new JSONObject().put("auth_type", call.match.group(1))
                    .put("game_account_id", session.account.gameAccountId);
        });
    }

    /** The registered device the path names, of the caller's account, or Fail(INVALID_DEVICE). */
    private static Device owned(Backend b, Backend.Call call, Map<String, Device> devices) {
        Backend.Session session = b.session(call);
        Device device = devices.get(call.match.group(1));
        if (device == null || !device.registered || device.account != session.account) {
            throw new Backend.Fail(INVALID_DEVICE, "no registered device " + call.match.group(1));
        }
        return device;
    }

    private static Object[] authSession(Backend b, Backend.Call call, Map<String, Object[]> authSessions) {
        Object[] authSession = authSessions.get(call.params.optString("session_id"));
        if (authSession == null || authSession[0] != b.session(call).account) {
            throw new Backend.Fail(Backend.INVALID_PARAMETER, "no secondary auth session " + call.params.optString("session_id"));
        }
        return authSession;
    }

    private static JSONObject nonceKey(Device device) throws Exception {
        device.nonceKey = UUID.randomUUID().toString().replace("-", "");
        return new JSONObject().put("nonce_key", device.nonceKey)
                .put("signature_ids", new JSONArray(device.signatures.keySet()));
    }

    /** Checks the signatures of the round begun by nonceKey, and moves the nonce chain on. */
    private static void verify(Device device, JSONArray sent) throws Exception {
        if (device.nonceKey == null) {
            throw new Backend.Fail(INVALID_DEVICE, "no verification started for " + device.id);
        }
        String next = hmac(device.nonce, device.nonceKey);
        device.nonceKey = null;
        int matched = 0;
        for (Map.Entry<Integer, String> kept : device.signatures.entrySet()) {
            matched += hmac(kept.getValue(), next).equals(signature(sent, kept.getKey())) ? 1 : 0;
        }
        if (matched == 0) {
            throw new Backend.Fail(INVALID_DEVICE, "the signatures are not those of " + device.id);
        }
        if (matched < device.signatures.size()) {
            throw new Backend.Fail(NEED_FACTOR_UPDATE, "some signatures of " + device.id + " have changed");
        }
        device.nonce = next;
    }

    private static String signature(JSONArray sent, int id) {
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject signature = sent.optJSONObject(i);
            if (signature != null && signature.optInt("signature_id") == id) {
                return signature.optString("signature_value");
            }
        }
        return "";
    }

    private static JSONObject backupType(JSONObject seed, String authType) {
        JSONArray types = seed.optJSONArray("backup_auth_types");
        for (int i = 0; types != null && i < types.length(); i++) {
            if (authType.equals(types.optJSONObject(i).optString("auth_type"))) {
                return types.optJSONObject(i);
            }
        }
        throw new Backend.Fail(Backend.NOT_FOUND, "no auth type " + authType);
    }

    /** The one-time token of this step, account and auth type, or Fail(TOKEN_INVALID). */
    private static Object[] backupToken(Backend.Call call, Backend.Session session, Map<String, Object[]> tokens, String step) {
        Object[] issued = tokens.get(call.params.optString("token"));
        if (issued == null || issued[0] != session.account || !issued[1].equals(call.match.group(1)) || !issued[2].equals(step)) {
            throw new Backend.Fail(TOKEN_INVALID, "token was not issued for this " + step + " step");
        }
        tokens.remove(call.params.optString("token"));
        return issued;
    }

    /** HMAC-SHA256 of text (ASCII) keyed with key (UTF-8), as lower-case hex. */
    static String hmac(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte x : mac.doFinal(text.getBytes(StandardCharsets.US_ASCII))) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }
}
