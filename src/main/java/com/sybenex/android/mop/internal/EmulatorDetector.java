/*
 * Reports which emulator, if any, the app runs on by matching lowercased Build fields against
 * fixed substrings. The rules run in a fixed order and the first match wins, so a device matching
 * several rules reports the earliest one. A null field is treated as an empty string.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.os.Build;

/**
 * Summary - 빌드 정보로 안드로이드 에뮬레이터를 찾는다. 찾지 못하면 detect()는 null.
 */
public class EmulatorDetector {

    public enum EmulatorType {
        GENYMOTION("Genymotion"),
        ANDROID_SDK("Android SDK"),
        BLUESTACKS("BlueStacks"),
        NOX("Nox"),
        ANDY("Andy");

        private final String mEmulatorName;

        EmulatorType(String emulatorName) {
            mEmulatorName = emulatorName;
        }

        public String getEmulatorName() {
            return mEmulatorName;
        }
    }

    /**
     * context is not used; each call returns a new detector.
     */
    public static EmulatorDetector get(Context context) {
        return new EmulatorDetector();
    }

    public EmulatorType detect() {
        String manufacturer = lower(Build.MANUFACTURER);
        String product = lower(Build.PRODUCT);
        String hardware = lower(Build.HARDWARE);
        String fingerprint = lower(Build.FINGERPRINT);

        if (manufacturer.contains("genymotion") || product.contains("vbox86p")) {
            return EmulatorType.GENYMOTION;
        }
        if (manufacturer.contains("bluestacks") || hardware.contains("bst")) {
            return EmulatorType.BLUESTACKS;
        }
        if (hardware.contains("nox") || product.contains("nox")) {
            return EmulatorType.NOX;
        }
        if (product.contains("andy") || hardware.contains("andy")) {
            return EmulatorType.ANDY;
        }
        // This rule is checked last, so a device that also matches an earlier rule reports that
        // rule's type. For example, hardware "nox" with a fingerprint starting "generic" gives
        // NOX.
        if (hardware.equals("goldfish") || hardware.equals("ranchu")
                || product.startsWith("sdk") || fingerprint.startsWith("generic")) {
            return EmulatorType.ANDROID_SDK;
        }
        return null;
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase();
    }
}
