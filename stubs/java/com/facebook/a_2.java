package com.facebook;

import java.util.Date;

/**
 * Stand-in for the Facebook SDK's AccessToken, under the name the code imports (a_2).
 * a() is getCurrentAccessToken, a(a_2) setCurrentAccessToken, b() getToken, i() getUserId and
 * j() isExpired.
 */
public final class a_2 {

    private static a_2 current;

    private final String token;
    private final String userId;
    private final Date expires;

    public a_2(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static synchronized a_2 a() {
        return current;
    }

    public static synchronized void a(a_2 accessToken) {
        current = accessToken;
    }

    public String b() {
        return token;
    }

    public String i() {
        return userId;
    }

    public boolean j() {
        return new Date().after(expires);
    }
}
