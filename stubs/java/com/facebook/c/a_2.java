package com.facebook.c;

/**
 * Stand-in for the Facebook SDK's DefaultAudience, under the name the code imports (c.a_2).
 */
public enum a_2 {
    FRIENDS
}
