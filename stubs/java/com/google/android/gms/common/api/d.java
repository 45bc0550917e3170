package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.b_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient (d): e() is connect, g() disconnect,
 * j() isConnected, k() isConnecting; a_2 is its Builder. Connecting answers on the main thread:
 * connected, or SIGN_IN_REQUIRED for a client with the Play Games API while the device's player
 * has not signed in to Play Games.
 */
public class d extends GoogleApiClient {

    public interface b {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface c {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<b> mConnectionCallbacks;
    private final List<c> mFailedListeners;
    private final List<Api<?>> mApis;
    private boolean mConnected;
    private boolean mConnecting;

    d(List<b> connectionCallbacks, List<c> failedListeners, List<Api<?>> apis) {
        mConnectionCallbacks = connectionCallbacks;
        mFailedListeners = failedListeners;
        mApis = apis;
    }

    /**
     * Connecting fails only when the Games API was added while the player is not signed in to Play
     * Games; no other failure is ever reported, and g() just clears the flag without any callback.
     */
    public void e() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mConnecting = false;
                if (mApis.contains(b_2.d) && !b_2.isSignedIn()) {
                    for (c listener : mFailedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                    return;
                }
                mConnected = true;
                for (b callback : mConnectionCallbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void g() {
        mConnected = false;
    }

    public boolean j() {
        return mConnected;
    }

    public boolean k() {
        return mConnecting;
    }

    public static final class a_2 {
        private final List<b> mConnectionCallbacks = new ArrayList<>();
        private final List<c> mFailedListeners = new ArrayList<>();
        private final List<Api<?>> mApis = new ArrayList<>();

        public a_2(Context context) {
        }

        public a_2 a(b callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public a_2 a(c listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public a_2 a(Api<?> api) {
            mApis.add(api);
            return this;
        }

        /**
         * The options, and any Scope given below, are dropped, so they never change how connecting
         * turns out.
         */
        public <O> a_2 a(Api<O> api, O options) {
            mApis.add(api);
            return this;
        }

        public a_2 a(Scope scope) {
            return this;
        }

        public d b() {
            return new d(mConnectionCallbacks, mFailedListeners, mApis);
        }
    }
}
