package com.facebook;

/**
 * Stand-in for the Facebook SDK's LoggingBehavior, under the name the code imports (p).
 */
public enum p {
    APP_EVENTS
}
