/*
 * Tests the runtime-permission check both through the Unity bridge call and through the SDK's
 * direct callback method. The user's answer is given by a "@permit" line, and the test then reads
 * the "data" object of the last reply. The cases are a grant, a permission already held, a denial,
 * a request made from inside another request's callback, and a call with no permission list.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest extends WebUtilTestBase {

    private JSONObject ask(String permission, String answer) throws Exception {
        // The permission list is JSON inside a JSON string argument, which is why the quotes are
        // escaped three deep.
        run("@nowait NcMobileSdkUnity.checkRuntimePermissions [\"Game\", \"OnPermissions\", \"5\", "
                + "\"{\\\"Params\\\":{\\\"permissions\\\":[\\\"" + permission + "\\\"]}}\"]");
        if (answer != null) {
            run("@permit " + answer);
        }
        return lastReply().getJSONObject("data");
    }

    @Test
    public void missingPermissionIsAskedForAndThenHeld() throws Exception {
        JSONObject data = ask("android.permission.CAMERA", "yes");
        assertTrue(data.getBoolean("is_granted_all"));
        assertEquals("android.permission.CAMERA", data.getJSONArray("details").getJSONObject(0).getString("permission"));

        // Held now: answered at once, without asking the user again.
        assertTrue(ask("android.permission.CAMERA", null).getBoolean("is_granted_all"));
    }

    @Test
    public void requestMadeFromAnAnswerGetsItsOwnAnswer() throws Exception {
        NcResult[] second = new NcResult[1];
        // The RECORD_AUDIO request starts only inside the CAMERA callback, so it is pending only
        // after the first answer has been given.
        NcMobileSdk.checkRuntimePermission(UnityPlayer.currentActivity, "android.permission.CAMERA", first ->
                NcMobileSdk.checkRuntimePermission(UnityPlayer.currentActivity, "android.permission.RECORD_AUDIO", result -> second[0] = result));
        settle(200);
        // The first answer, "yes", goes to CAMERA. The second answer, "no", goes to the nested
        // RECORD_AUDIO request.
        run("@permit yes");
        run("@permit no");
        // A denial still comes back as a succeeded result with data, not as an error. The message
        // shows the whole result if this fails.
        assertTrue(second[0].toJsonString(), second[0].isSucceed());
        assertFalse(second[0].getData().getBoolean("is_granted_all"));
    }

    @Test
    public void deniedPermissionIsReportedNotGranted() throws Exception {
        JSONObject data = ask("android.permission.RECORD_AUDIO", "no");
        assertFalse(data.getBoolean("is_granted_all"));
        assertFalse(data.getJSONArray("details").getJSONObject(0).getBoolean("is_granted"));
    }

    @Test
    public void missingPermissionListIsAnInvalidParameter() throws Exception {
        // "Params" has no "permissions" key, so the reply carries an error object instead of data.
        run("NcMobileSdkUnity.checkRuntimePermissions [\"Game\", \"OnPermissions\", \"6\", \"{\\\"Params\\\":{}}\"]");
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), lastReply().getJSONObject("error").getInt("error"));
    }
}
