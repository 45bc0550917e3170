package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends WebUtilTestBase {

    /**
     * Robolectric's shadow records javascript: URLs too, which is how the upload reply is seen
     * later.
     */
    private String page() throws Exception {
        WebView webView = host.webView();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void openWebViewSignsInThenHandsCustomValuesOnAndCloses() throws Exception {
        // Signing in first gives authRequired a session whose token goes into the SSO address.
        login();
        run("@nowait NcMobileSdkUnity.setOnWebViewEventListener [\"Game\", \"OnWebViewEvent\"]");
        run("@nowait NcMobileSdkUnity.openWebView [\"Game\", \"OnWebView\", \"7\", "
                + "\"{\\\"Params\\\":{\\\"url\\\":\\\"${server}/web/mypage\\\",\\\"authRequired\\\":true}}\"]");
        // The first load is the SSO address with the app id and an authn token, not the requested
        // page.
        assertTrue(page(), page().contains("/login/sso?app_id=GAME-APP-1&authn_token=AT-"));

        run("@open");
        // Once the SSO page has loaded, the view moves on to the page that was asked for.
        assertTrue(page(), page().endsWith("/web/mypage"));

        run("@open ncmop://custom_value?values=gift-9");
        // custom_value goes to the event listener registered above, not to the OnWebView callback.
        assertEquals("Game.OnWebViewEvent {\"event\":\"custom_value\",\"values\":\"gift-9\"}", lastMessage());

        run("@open ncmop://alert?title=Notice&content=Maintenance%20at%209");
        Dialog alert = host.topDialog();
        // The alert content arrives URL-encoded, and %20 is decoded to a space.
        assertEquals("Maintenance at 9", ((TextView) host.findView("dialog_message")).getText().toString());
        // drawn as wide as the screen, not wrapped to its close button
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels,
                alert.getWindow().getDecorView().getWidth());
        run("@click btn_confirm");
        assertFalse(alert.isShowing());

        run("@open ncmop://close");
        // Closing answers the openWebView call with result true and its callback id 7.
        assertEquals("Game.OnWebView {\"result\":true,\"_callbackId\":\"7\"}", lastMessage());
    }

    @Test
    public void pageLogoutEndsTheSessionAndTellsTheWebLogoutCallback() throws Exception {
        login();
        run("com.sybenex.android.mop.NcAuth.registerWebLogoutCallback [\"Game.OnWebLogout\"]");
        run("@nowait NcMobileSdkUnity.openWebView [\"Game\", \"OnWebView\", \"6\", "
                + "\"{\\\"Params\\\":{\\\"url\\\":\\\"${server}/web/mypage\\\",\\\"authRequired\\\":true}}\"]");
        run("@open");
        run("@open ncmop://logout");
        assertEquals("Game.OnWebLogout {\"result\":true}", lastMessage());
        // After a page logout the game account id is empty and no session is stored.
        assertEquals("", run("NcUserUnity.getGameAccountId []"));
        assertNull(NcPreference.getSession());
        // The callback registry is not reset by the base class, so the registration is removed
        // here to keep it from reaching later tests.
        CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.WebLogout);
    }

    @Test
    public void fileChooserUploadsThePickedImageAndHandsTheReplyToThePage() throws Exception {
        run("@nowait NcMobileSdkUnity.openWebView [\"Game\", \"OnWebView\", \"8\", "
                + "\"{\\\"Params\\\":{\\\"url\\\":\\\"${server}/web/inquiry\\\",\\\"authRequired\\\":false}}\"]");
        // The command asks for a PNG image of at most 1048576 bytes (1024 × 1024);
        // service_parameter is URL-encoded JSON naming the upload address.
        run("@open ncmop://open_finder?type=image&service_type=inquiry&size=1048576&extensions=png"
                + "&service_parameter=%7B%22uploadUrl%22%3A%22${server}%2Fweb%2Fupload%22%7D");
        run("@permit yes");
        run("@pick src/main/res/drawable/ncmop_img_agreement_link.png");
        // The wait lets the picked file upload and the reply reach the page.
        settle(500);

        String page = page();
        assertTrue(page, page.startsWith("javascript:setUploadedFileInfo(\""));
        String quoted = page.substring(page.indexOf('(') + 1, page.lastIndexOf(')'));
        // The argument is a quoted script string; wrapping it in brackets lets JSONArray unescape
        // it, and the resulting text is then parsed as JSON.
        JSONObject reply = new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
        // successed is the string "true", not a boolean.
        assertEquals("true", reply.getString("successed"));
        assertEquals("ncmop_img_agreement_link.png", reply.getString("file_name"));
        assertTrue(backend().received.contains("POST /web/upload"));
    }

    @Test
    public void ssoWithoutSessionClosesTheWebView() throws Exception {
        run("@nowait NcMobileSdkUnity.openWebView [\"Game\", \"OnWebView\", \"9\", "
                + "\"{\\\"Params\\\":{\\\"url\\\":\\\"${server}/web/mypage\\\",\\\"authRequired\\\":true}}\"]");
        settle(500);
        assertEquals("Game.OnWebView {\"result\":true,\"_callbackId\":\"9\"}", lastMessage());
        // With no session, the view closes with result true before any SSO request reaches the
        // backend.
        assertTrue(!backend().received.contains("GET /login/sso"));
    }
}
