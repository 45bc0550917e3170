package com.facebook.c;

/**
 * Stand-in for the Facebook SDK's LoginBehavior, under the name the code imports (c.e).
 */
public enum e {
    NATIVE_WITH_FALLBACK
}
