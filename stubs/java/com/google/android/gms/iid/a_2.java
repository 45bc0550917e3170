package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID, under the name the code imports (a_2).
 * c(Context) is getInstance, a() getId, b(entity, scope, extras) getToken and a(entity, scope)
 * deleteToken. The id is stable for the device (made from ANDROID_ID); a token is made for each
 * sender id on first request and kept until it is deleted.
 */
public class a_2 {

    private static a_2 instance;

    private final String mId;
    private final Map<String, String> mTokens = new HashMap<>();

    private a_2(String id) {
        mId = id;
    }

    public static synchronized a_2 c(Context context) {
        if (instance == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            instance = new a_2(UUID.nameUUIDFromBytes(("iid:" + androidId).getBytes()).toString());
        }
        return instance;
    }

    public String a() {
        return mId;
    }

    public synchronized String b(String entity, String scope, Bundle extras) throws IOException {
        if (entity == null || entity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = entity + "/" + scope;
        String token = mTokens.get(key);
        if (token == null) {
            token = mId + ":" + entity + ":" + UUID.randomUUID();
            mTokens.put(key, token);
        }
        return token;
    }

    public synchronized void a(String entity, String scope) throws IOException {
        if (entity == null || entity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        mTokens.remove(entity + "/" + scope);
    }
}
