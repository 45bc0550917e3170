/*
 * Checks that NcMobileSdk.initialize, given a Robolectric activity set as
 * UnityPlayer.currentActivity, marks the SDK as initialized, and that the Unity bridge then
 * reports the app id and version that were passed in.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sybenex.android.mop.unity.NcMobileSdkUnity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void initializeThenBridgeAnswersThroughUnityActivity() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        NcMobileSdk.initialize(UnityPlayer.currentActivity, "APP-ID", "c2lnbmF0dXJl", "1.0.3");

        assertTrue(NcMobileSdk.isInitialized());
        assertEquals("APP-ID", NcMobileSdkUnity.getAppId());
        assertEquals("1.0.3", NcMobileSdkUnity.getAppVersion());
    }
}
