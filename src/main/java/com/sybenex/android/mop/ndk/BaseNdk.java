/*
 * Loads native library ncmobilesdk_base at class initialization and exposes one native string
 * getter.
 */
package com.sybenex.android.mop.ndk;

public class BaseNdk {
    static {
        System.loadLibrary("ncmobilesdk_base");
    }

    public static native String getConfigPrivateKey();
}
