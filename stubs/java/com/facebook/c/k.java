package com.facebook.c;

/**
 * Stand-in for the Facebook SDK's LoginResult, under the name the code imports (c.k).
 * a() is getAccessToken.
 */
public class k {

    private final com.facebook.a_2 accessToken;

    k(com.facebook.a_2 accessToken) {
        this.accessToken = accessToken;
    }

    public com.facebook.a_2 a() {
        return accessToken;
    }
}
