/*
 * Tests campaign display through NcCampaignUnity on the backend's campaigns, using call, login,
 * lastReply, awaitLog and host from ServicesTestBase. The placement decides the form: "shop"
 * returns native data, while "lobby" and "event" open web campaign views that tests drive with
 * @open links and @click buttons. The checks cover app-token requests, custom-value events sent to
 * Unity, view and click logs, margins, prefetched placements and the don't-show-again box.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.unity3d.player.UnityPlayer;

import com.sybenex.android.mop.api.NcJSONObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Campaign jobs K1–K4 through NcCampaignUnity, on the stand-in's campaigns. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest extends ServicesTestBase {

    /**
     * This one bridge method either shows a web campaign or returns native campaign data,
     * depending on the placement.
     */
    private static final String SHOW = "NcCampaignUnity.showWebTypeCampaignOrGetNativeTypeCampaignData";

    @Test
    public void clientPlacementReturnsItsDataWithAnAppToken() throws Exception {
        JSONObject data = call(SHOW, "OnCampaign", "{\"placement\":\"shop\"}").getJSONObject("data");
        assertEquals("client", data.getString("display"));
        assertEquals("sale", data.getJSONArray("campaigns").getJSONObject(0).getString("id"));
        // The backend records each request as a "METHOD path" string, so this confirms a token was
        // requested at that path.
        assertTrue(host.backend().received.contains("POST /oauth2/v1.0/token"));
    }

    @Test
    public void clientPlacementShownThroughACampaignCallbackHandsOnEachNativeCampaignThenCompletes() throws Exception {
        final List<String> shown = new ArrayList<>();
        final List<String> completed = new ArrayList<>();
        // Calls CampaignHandler directly instead of the bridge, so native campaigns reach
        // showNativeCampaign and the end of the show reaches onComplete.
        CampaignHandler.makeHandler(host.topActivity(), "shop", new NcCampaign.NcCampaignCallback() {
            @Override
            public void showNativeCampaign(NcJSONObject campaign) {
                shown.add(campaign.optString("id"));
            }

            @Override
            public void onComplete(NcJSONObject error) {
                completed.add(String.valueOf(error));
            }
        }).startCampaign();
        // Waits for up to 100 rounds of 50 ms settling, about five seconds, and stops as soon as
        // onComplete has run.
        for (int i = 0; i < 100 && completed.isEmpty(); i++) {
            host.settle(50);
        }
        assertEquals(Arrays.asList("sale"), shown);
        // String.valueOf of a null error gives "null", so this asserts that onComplete received no
        // error.
        assertEquals(Arrays.asList("null"), completed);
    }

    @Test
    public void webCampaignPassesCustomValuesAndLogsEachView() throws Exception {
        host.runLine("@nowait NcCampaignUnity.setOnWebViewEventListener [\"Game\", \"OnEvent\"]");
        host.runLine("@nowait " + SHOW + " [\"Game\", \"OnCampaign\", \"1\", \"{\\\"Params\\\":{\\\"placement\\\":\\\"lobby\\\"}}\"]");
        host.runLine("@open ncmop://custom_value?values=gift_box_01&wv_close=yes");
        // The custom value reaches the listener registered with setOnWebViewEventListener as an
        // event on its own callback, and it is the first message Unity received.
        assertEquals("Game.OnEvent {\"event\":\"custom_value\",\"values\":\"gift_box_01\"}", UnityPlayer.messages.get(0));
        awaitLog("view_spring");

        // A value in JSON reaches Unity as a string inside valid JSON.
        host.runLine("@open ncmop://custom_value?values=%7B%22item%22%3A%22gift%22%7D");
        String event = UnityPlayer.messages.get(1);
        // A URL-encoded JSON value arrives decoded but stays a string field, not a nested object.
        assertEquals("{\"item\":\"gift\"}", new JSONObject(event.substring(event.indexOf(' ') + 1)).getString("values"));

        host.runLine("@click ncmop_campaign_close");
        // Closing the web campaign replies with empty data, and the log for the other campaign
        // carries a non-negative view duration.
        assertEquals("{}", lastReply().getJSONObject("data").toString());
        assertTrue(awaitLog("view_summer").getJSONObject("custom").getJSONObject("evt").getLong("duration") >= 0);
    }

    @Test
    public void aspectFitMarginsFollowTheirOwnRates() throws Exception {
        host.runLine("@nowait " + SHOW + " [\"Game\", \"OnCampaign\", \"5\", \"{\\\"Params\\\":{\\\"placement\\\":\\\"event\\\"}}\"]");
        View campaign = (View) host.awaitView("ncmop_campaign_webview").getParent();
        // 160x160 on a 320x470 screen: a fifth of the free height above, half of the free width left
        assertEquals(310, campaign.getPaddingTop() + campaign.getPaddingBottom(), 1);
        assertEquals(62, campaign.getPaddingTop(), 1);
        assertEquals(80, campaign.getPaddingLeft());
        assertEquals(80, campaign.getPaddingRight());
    }

    @Test
    public void prefetchedPlacementsServeLaterShowsAndClicksAreLogged() throws Exception {
        login();
        JSONObject data = call("NcCampaignUnity.prefetchCampaigns", "OnPrefetch", "{\"placements\":[\"lobby\"]}").getJSONObject("data");
        assertEquals("lobby", data.getJSONArray("placement_infos").getJSONObject(0).getString("placement"));
        // The request count is saved so the loop below can check that the later show fetched no
        // campaigns.
        int requests = host.backend().received.size();

        host.runLine("@nowait " + SHOW + " [\"Game\", \"OnCampaign\", \"2\", \"{\\\"Params\\\":{\\\"placement\\\":\\\"lobby\\\"}}\"]");
        // action_code 1 with campaign_close_all=yes ends the show with a success reply and logs a
        // click.
        host.runLine("@open ncmop://campaign_action?action_code=1&return_url=https%3A%2F%2Fcampaign.example%2Fmore&campaign_close_all=yes");
        assertTrue(lastReply().getBoolean("result"));
        awaitLog("click_spring");
        for (String request : host.backend().received.subList(requests, host.backend().received.size())) {
            assertFalse(request, request.startsWith("GET /campaigns"));
        }
    }

    @Test
    public void marketActionOnADeviceWithoutAStoreStillClosesTheCampaign() throws Exception {
        // checkActivities(true) makes Robolectric fail startActivity when no activity handles the
        // intent; the market link still ends the show with a successful reply for callback 6.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.runLine("@nowait " + SHOW + " [\"Game\", \"OnCampaign\", \"6\", \"{\\\"Params\\\":{\\\"placement\\\":\\\"lobby\\\"}}\"]");
        host.runLine("@open ncmop://campaign_action?action_code=2&return_url=market%3A%2F%2Fdetails%3Fid%3Dcom.example.game&campaign_close_all=yes");
        assertEquals("6", lastReply().getString("_callbackId"));
        assertTrue(lastReply().getBoolean("result"));
    }

    @Test
    public void checkedDontShowAgainLeavesTheCampaignOutOfTheNextShow() throws Exception {
        host.runLine("@nowait " + SHOW + " [\"Game\", \"OnCampaign\", \"3\", \"{\\\"Params\\\":{\\\"placement\\\":\\\"lobby\\\"}}\"]");
        // Checking the box keeps this campaign out of later shows, so the next show of lobby has
        // only "summer" left.
        host.runLine("@click ncmop_campaign_check_n_date");
        host.runLine("@click ncmop_campaign_close");
        assertTrue(lastReply().getBoolean("result"));

        // Only "summer" is shown now, so one close ends the show.
        UnityPlayer.messages.clear();
        host.runLine("@nowait " + SHOW + " [\"Game\", \"OnCampaign\", \"4\", \"{\\\"Params\\\":{\\\"placement\\\":\\\"lobby\\\"}}\"]");
        host.runLine("@click ncmop_campaign_close");
        assertEquals("4", lastReply().getString("_callbackId"));
    }
}
