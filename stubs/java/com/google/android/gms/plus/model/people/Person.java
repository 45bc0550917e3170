package com.google.android.gms.plus.model.people;

/**
 * Stand-in for the Google+ API's Person: getId().
 */
public interface Person {
    String getId();
}
