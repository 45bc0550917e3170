package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the configuration server (configuration_server_url), seeded from
 * stubs/data/config.json (or -Dbackend.config=FILE).
 * New protocol (ConfigManager): each app gets a random 16-character key, sent RSA-encrypted with
 * the test public key "public_key" (its private half is in the native stand-in
 * stubs/native/ncmobilesdk_base.c); "policy" and the "maintenance" entry of the app version go out
 * AES-encrypted with that key (the key is also the IV).
 * Old protocol (ConfigurationManager): the MAC whitelist check from "whitelist"; its storage-bucket
 * objects come from ServicesRoutes (stubs/data/services.json). "${server}" in the data stands for
 * this server's URL.
 */
public class ConfigRoutes {

    /** The maintenance error for an app version the server does not know (ConfigManager's not found). */
    static final int NOT_EXISTED_VERSION = 13001;

    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static void register(final Backend b) {
        final JSONObject data = Backend.data("config");
        final Map<String, String> keys = new HashMap<>();
        final SecureRandom random = new SecureRandom();

        b.on("GET", "/MobileAppConfigSdk/app/key", call -> {
            String appId = required(call, "app_id");
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(data.getString("public_key"))));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            String key = keys.computeIfAbsent(appId, id -> randomKey(random));
            return new JSONObject().put("value",
                    Base64.getEncoder().encodeToString(rsa.doFinal(key.getBytes(StandardCharsets.UTF_8))));
        });

        b.on("GET", "/MobileAppConfigSdk/app/policy", call -> {
            String key = keys.computeIfAbsent(required(call, "app_id"), id -> randomKey(random));
            required(call, "app_version");
            return new JSONObject().put("value", encrypt(key, withServer(b, data.getJSONObject("policy"))));
        });

        b.on("POST", "/MobileAppConfigSdk/app/policy/maintenance", call -> {
            String key = keys.computeIfAbsent(required(call, "app_id"), id -> randomKey(random));
            JSONObject entry = data.getJSONObject("maintenance").optJSONObject(call.param("app_version"));
            if (entry == null) {
                throw new Backend.Fail(NOT_EXISTED_VERSION, "ERR_NOT_EXISTED_VERSION");
            }
            JSONObject info = new JSONObject().put("service_status", entry.getInt("service_status"));
            JSONObject messages = entry.optJSONObject("message");
            if (messages != null) {
                info.put("message", messages.optString(call.param("language_code"), messages.optString("en_US")));
            }
            info.putOpt("landing_url", entry.optString("landing_url", null));
            return new JSONObject().put("value", encrypt(key, info.toString()));
        });

        b.on("POST", "/mobile_config/v1\\.0/whitelist/check", call -> {
            required(call, "app_id");
            JSONArray whitelist = data.optJSONArray("whitelist");
            String checkValue = call.params.optString("check_value");
            boolean listed = false;
            for (int i = 0; whitelist != null && i < whitelist.length(); i++) {
                listed |= whitelist.getString(i).equalsIgnoreCase(checkValue);
            }
            return new JSONObject().put("whitelist_flag", listed ? "1" : "0");
        });
    }

    private static String required(Backend.Call call, String name) {
        String value = call.param(name);
        if (value == null || value.isEmpty()) {
            throw new Backend.Fail(Backend.INVALID_PARAMETER, name + " is required");
        }
        return value;
    }

    private static String withServer(Backend b, JSONObject object) {
        return object.toString().replace("${server}", b.url());
    }

    private static String randomKey(SecureRandom random) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    private static String encrypt(String key, String json) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        return Base64.getEncoder().encodeToString(aes.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }
}
