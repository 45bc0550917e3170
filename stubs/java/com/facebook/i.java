package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

import standin.facebook.Facebook;

/**
 * Stand-in for the Facebook SDK's FacebookSdk, under the name the code imports (i).
 * a(Context) is sdkInitialize, a(boolean) setIsDebugEnabled, g() getSdkVersion, i()
 * getApplicationId (the stand-in's test app), a(p) / b(p) add / removeLoggingBehavior.
 */
public final class i {

    private static boolean debugEnabled;
    private static final Set<p> loggingBehaviors = EnumSet.noneOf(p.class);

    public static void a(Context context) {
        if (context == null) {
            throw new FacebookException("context is null");
        }
    }

    public static void a(boolean enabled) {
        debugEnabled = enabled;
    }

    public static String g() {
        return "stand-in";
    }

    public static String i() {
        return Facebook.appId();
    }

    public static synchronized void a(p behavior) {
        loggingBehaviors.add(behavior);
    }

    public static synchronized void b(p behavior) {
        loggingBehaviors.remove(behavior);
    }
}
