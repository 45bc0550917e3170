package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookCallback, under the name the code imports (f).
 */
public interface f<R> {

    void onSuccess(R result);

    void onCancel();

    void onError(FacebookException error);
}
