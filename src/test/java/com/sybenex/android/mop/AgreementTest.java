/*
 * Drives the agreement dialog through the NcMobileSdkUnity.showAgreement bridge call and reads the
 * JSON replies with run and lastReply from WebUtilTestBase. One test checks the dialog's layout
 * and that checked rows turn into push options. The other checks that closing the dialog is a user
 * cancel and that an unknown display type is refused.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest extends WebUtilTestBase {

    private void show(int displayType) throws Exception {
        // The escaped quotes nest the Params JSON, which holds displayType and the terms and
        // privacy URLs, as a string inside the argument array, after object, callback and callback
        // id "3".
        run("@nowait NcMobileSdkUnity.showAgreement [\"Game\", \"OnAgreement\", \"3\", \"{\\\"Params\\\":{\\\"displayType\\\":"
                + displayType + ",\\\"urls\\\":{\\\"terms\\\":\\\"${server}/web/terms\\\",\\\"privacy\\\":\\\"${server}/web/privacy\\\"}}}\"]");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures real text, so the long label wraps
    public void checkedRowsBecomeThePushOptions() throws Exception {
        show(1);
        // drawn as wide as the screen, not wrapped to its close button
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels,
                host.topDialog().getWindow().getDecorView().getWidth());
        // the two-line "agree to all" button stands level with "start" and whole in its row
        View all = host.findView("btn_agreement_and_start");
        assertEquals(host.findView("btn_start").getTop(), all.getTop());
        assertTrue(all.getBottom() <= ((View) all.getParent()).getHeight());
        run("@click chk_agreement_0");
        run("@click chk_agreement_1");
        run("@click btn_start");
        // With rows 0 and 1 checked, the reply reports ad push on and night push off, and both
        // values come back as the strings "1" and "0", not booleans.
        JSONObject push = lastReply().getJSONObject("data").getJSONObject("push_options");
        assertEquals("1", push.getString("ad_push_enable"));
        assertEquals("0", push.getString("night_push_enable"));
    }

    @Test
    public void closingIsUserCancelAndUnknownTypeIsInvalid() throws Exception {
        show(3);
        run("@click btn_agreement_close");
        JSONObject error = lastReply().getJSONObject("error");
        assertEquals(NcError.Domain.SHOW_AGREEMENT.getDomainCode(), error.getInt("domain"));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error.getInt("error"));

        // displayType 0 is refused with INVALID_PARAMETER, while displayType 3 above opened a
        // dialog.
        show(0);
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), lastReply().getJSONObject("error").getInt("error"));
    }
}
