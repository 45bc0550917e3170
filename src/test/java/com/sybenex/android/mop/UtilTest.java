/*
 * Runs bridge lines through the host set up by WebUtilTestBase and checks either the value run
 * returns directly or the last reply sent to Unity. Tests that change process-wide state (the
 * default time zone, the log switch, the force-error switch) restore it in finally blocks, because
 * later tests in the same sandbox would otherwise see it.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilTest extends WebUtilTestBase {

    @Test
    public void advertisingIdIsTheDevicesStableId() throws Exception {
        run("NcUtilUnity.getAdvertisingId [\"Game\", \"OnAdvertisingId\", \"1\"]");
        String adid = lastReply().getJSONObject("data").getString("adid");
        // Only the length is fixed; the second call below, with another callback id, must return
        // the same text, so the id is kept rather than made per call.
        assertEquals(36, adid.length());
        run("NcUtilUnity.getAdvertisingId [\"Game\", \"OnAdvertisingId\", \"2\"]");
        assertEquals(adid, lastReply().getJSONObject("data").getString("adid"));
    }

    @Test
    public void timeZoneOffsetAndDeviceModel() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Kolkata has no daylight time, so its offset is always +05:30, written as sign,
            // two-digit hours, colon, minutes.
            assertEquals("+05:30", run("NcUtilUnity.getTimeZoneOffset []"));
            TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
            // St. John's is -03:30 in standard time and -02:30 in daylight time, so the pattern
            // accepts either; the offset is read here through the NcMobileSdkUnity name.
            assertTrue(((String) run("NcMobileSdkUnity.getTimeZoneOffset []")).matches("-0[23]:30"));
        } finally {
            TimeZone.setDefault(saved);
        }
        // ShadowBuild changes Build.MODEL for this test, and the model name is read directly from
        // NcUtil.
        ShadowBuild.setModel("Pixel 9");
        assertEquals("Pixel 9", NcUtil.getDeviceModelName());
    }

    @Test
    public void emulatorIsFoundFromTheBuildAtInitialize() throws Exception {
        // With default hardware and before initialize, no emulator is reported.
        assertFalse((Boolean) run("NcUtilUnity.checkAndroidEmulator []"));

        ShadowBuild.setHardware("ranchu");
        // The hardware is set to ranchu before initialize, so the check after it reports an
        // emulator.
        run("NcMobileSdkUnity.initialize [\"GAME-APP-1\", \"${appSignature}\", \"1.0.0\"]");
        assertTrue((Boolean) run("NcUtilUnity.checkAndroidEmulator []"));
        assertEquals("ranchu", Build.HARDWARE);
    }

    @Test
    public void forcePayCompleteErrorSwitchIsReadInDebugModeOnly() throws Exception {
        run("NcMobileSdkUnity.setForceErrorPayComplete [true]");
        run("NcMobileSdkUnity.setEnableLog [false]");
        // The switch is on, but with logging off the getter still reports false; it is honoured
        // only once logging is enabled.
        assertFalse(NcMobileSdk.isForceErrorPayComplete());
        run("NcMobileSdkUnity.setEnableLog [true]");
        try {
            assertTrue(NcMobileSdk.isForceErrorPayComplete());
        } finally {
            run("NcMobileSdkUnity.setEnableLog [false]");
            run("NcMobileSdkUnity.setForceErrorPayComplete [false]");
        }
    }
}
