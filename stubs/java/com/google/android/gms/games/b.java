package com.google.android.gms.games;

/**
 * Stand-in for the Play Games class whose presence BaseManager checks (by this name) to know that
 * Play Games is in the app.
 */
public class b {
}
