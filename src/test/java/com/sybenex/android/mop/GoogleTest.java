/*
 * Runs Google sign-in, Play Games sign-in, token, achievement and leaderboard bridge lines through
 * a fresh UnityHost for each test, and checks the JSON replies that land in UnityPlayer.messages.
 * Setup first puts a device account and a success connection state into static fields, then starts
 * the SDK and NcGoogleSdk. Results are read back from the accounts and sessions in host.backend(),
 * from GoogleSignInAccount.verify, and from b_2.g and b_2.i. Tests that need a failure overwrite
 * the static fields after setup.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.f;
import com.google.android.gms.games.b_2;
import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.unity3d.player.UnityPlayer;

import host.UnityHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google sign-in, Play Games, achievement and leaderboard jobs through their Unity bridges. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTest {

    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        // These static values are read by later calls. They are set before startSdk and initialize
        // so that every test starts with a signed-in device account and a success state, and tests
        // that need a failure overwrite them before their first call.
        GoogleSignInAccount.deviceAccount = "player@gmail.test";
        f.deviceState = ConnectionResult.SUCCESS;
        host.startSdk();
        host.runLine("com.sybenex.android.mop.NcGoogleSdk.initialize []");
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Runs one bridge line and parses the newest UnityPlayer message, after its first space, as
     * the reply. The assertion fails when the line added no message, so a reply left over from an
     * earlier line is never accepted as this one.
     */
    private JSONObject call(String line) throws Exception {
        int before = UnityPlayer.messages.size();
        host.runLine(line);
        String message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertTrue("no reply to " + line, UnityPlayer.messages.size() > before);
        return new JSONObject(message.substring(message.indexOf(' ') + 1));
    }

    /**
     * Reads the numeric code under error.error, which the tests compare with NcError.Error codes.
     */
    private static int error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getInt("error");
    }

    @Test
    public void playGamesLoginMakesASessionForThePlayer() throws Exception {
        JSONObject login = call("NcGoogleAuthUnity.loginViaGooglePlayGame [\"Game\", \"OnLogin\", \"1\"]");
        // The game_account_id in the reply must name a backend account whose google provider is
        // the device account set in start().
        String gameAccountId = login.getJSONObject("data").getString("game_account_id");
        assertEquals("player@gmail.test", host.backend().findAccount(gameAccountId).providers.get("google"));
        // The state call answers 1 after a Play Games login and 0 after its logout, as
        // logoutsEndTheSignIns shows.
        assertEquals(1, call("NcGoogleAuthUnity.getGooglePlayGameLoginState [\"Game\", \"OnState\", \"2\"]").getJSONObject("data").getInt("result"));
    }

    @Test
    public void googleSignInLoginMakesASession() throws Exception {
        JSONObject login = call("NcGoogleAuthUnity.loginViaGoogle [\"Game\", \"OnLogin\", \"1\"]");
        assertTrue(login.getBoolean("result"));
        assertEquals("google", host.backend().sessions.values().iterator().next().providerCode);
    }

    @Test
    public void loginDialogGoogleButtonReachesTheModule() throws Exception {
        // Marked @nowait because the dialog's reply comes only after a button is pressed. @click
        // google_login presses it, and waitForReply then collects the OnShowLogin reply.
        host.runLine("@nowait NcAuthUnity.showLogin [\"Game\", \"OnShowLogin\", \"1\", \"{\\\"Params\\\":{\\\"cancelable\\\":true,\\\"loginTypes\\\":[\\\"google\\\"]}}\"]");
        host.runLine("@click google_login");
        host.waitForReply("Game", "OnShowLogin", 0);
        assertEquals("google", host.backend().sessions.values().iterator().next().providerCode);
    }

    @Test
    public void tokensOnlyAreIssuedForThePlayer() throws Exception {
        // The Play Games auth code and the loginGoogle id token both verify back to the device
        // account. The two authn token calls are checked only for an authn_token key.
        String code = call("NcGoogleAuthUnity.loginGooglePlayGame [\"Game\", \"OnCode\", \"1\"]").getJSONObject("data").getString("google_auth_code");
        assertEquals("player@gmail.test", GoogleSignInAccount.verify(code));
        String idToken = call("NcGoogleAuthUnity.loginGoogle [\"Game\", \"OnIdToken\", \"2\"]").getJSONObject("data").getString("google_id_token");
        assertEquals("player@gmail.test", GoogleSignInAccount.verify(idToken));
        assertTrue(call("NcGoogleAuthUnity.getGooglePlayGameAuthnToken [\"Game\", \"OnToken\", \"3\"]").getJSONObject("data").has("authn_token"));
        assertTrue(call("NcGoogleAuthUnity.getGoogleAuthnToken [\"Game\", \"OnToken\", \"4\"]").getJSONObject("data").has("authn_token"));
    }

    @Test
    public void achievementsAndLeaderboardsNeedPlayGamesSignIn() throws Exception {
        // Logging out of Play Games first makes the unlock below run signed out, so it is refused
        // with NOT_LOGGED_IN.
        call("NcGoogleAuthUnity.logoutGooglePlayGame [\"Game\", \"OnLogout\", \"0\"]");
        JSONObject refused = call("NcGoogleAchievementUnity.unlockAchievement [\"Game\", \"OnUnlock\", \"1\", \"{\\\"Params\\\":{\\\"achievementId\\\":\\\"first_win\\\"}}\"]");
        assertEquals(NcError.Error.NOT_LOGGED_IN.getErrorCode(), error(refused));

        call("NcGoogleAuthUnity.loginGooglePlayGame [\"Game\", \"OnCode\", \"2\"]");
        assertTrue(call("NcGoogleAchievementUnity.unlockAchievement [\"Game\", \"OnUnlock\", \"3\", \"{\\\"Params\\\":{\\\"achievementId\\\":\\\"first_win\\\"}}\"]").getBoolean("result"));
        call("NcGoogleAchievementUnity.increaseStep [\"Game\", \"OnStep\", \"4\", \"{\\\"Params\\\":{\\\"achievementId\\\":\\\"ten_wins\\\",\\\"steps\\\":3}}\"]");
        call("NcGoogleLeaderboardUnity.submitScore [\"Game\", \"OnScore\", \"5\", \"{\\\"Params\\\":{\\\"leaderboardId\\\":\\\"high\\\",\\\"score\\\":4200}}\"]");
        // The test expects -1 for the unlocked first_win, the 3 steps sent for ten_wins, and 4200
        // as a Long for the high leaderboard.
        assertEquals(Integer.valueOf(-1), b_2.g.state.get("first_win"));
        assertEquals(Integer.valueOf(3), b_2.g.state.get("ten_wins"));
        assertEquals(Long.valueOf(4200), b_2.i.best.get("high"));
        assertTrue(call("NcGoogleAchievementUnity.showAchievements [\"Game\", \"OnShow\", \"6\", \"{\\\"Params\\\":{}}\"]").getBoolean("result"));
        assertTrue(call("NcGoogleLeaderboardUnity.showLeaderboard [\"Game\", \"OnShow\", \"7\", \"{\\\"Params\\\":{\\\"leaderboardId\\\":\\\"high\\\"}}\"]").getBoolean("result"));
        assertTrue(call("NcGoogleLeaderboardUnity.showLeaderboards [\"Game\", \"OnShow\", \"8\", \"{\\\"Params\\\":{}}\"]").getBoolean("result"));
    }

    @Test
    public void logoutsEndTheSignIns() throws Exception {
        call("NcGoogleAuthUnity.loginGooglePlayGame [\"Game\", \"OnCode\", \"1\"]");
        assertTrue(call("NcGoogleAuthUnity.logoutGooglePlayGame [\"Game\", \"OnLogout\", \"2\"]").getBoolean("result"));
        assertEquals(0, call("NcGoogleAuthUnity.getGooglePlayGameLoginState [\"Game\", \"OnState\", \"3\"]").getJSONObject("data").getInt("result"));

        String idToken = call("NcGoogleAuthUnity.loginGoogle [\"Game\", \"OnIdToken\", \"4\"]").getJSONObject("data").getString("google_id_token");
        assertTrue(call("NcGoogleAuthUnity.logoutGoogle [\"Game\", \"OnLogout\", \"5\"]").getBoolean("result"));
        // The id token issued before logoutGoogle no longer verifies, so verify returns null.
        assertEquals(null, GoogleSignInAccount.verify(idToken));
    }

    @Test
    public void cancelledSignInIsUserCanceled() throws Exception {
        GoogleSignInAccount.deviceAccount = null;
        JSONObject reply = call("NcGoogleAuthUnity.loginViaGoogle [\"Game\", \"OnLogin\", \"1\"]");
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(reply));
    }

    @Test
    public void failedSignInForAnAssociationReachesItsListener() throws Exception {
        GoogleSignInAccount.deviceAccount = null;
        // The one-element array lets the anonymous listener hand back its response, since it can
        // capture only effectively final locals.
        final HttpResponse[] failed = new HttpResponse[1];
        // Invokes the Google auth module callback directly, with the associate-account action and
        // client login behaviour, so the outcome arrives at this listener.
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).callback(
                Constants.MODULE_GOOGLE_AUTH_ASSOCIATE_ACCOUNT, host.topActivity(), new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        failed[0] = response;
                    }
                }, Constants.LOGIN_BEHAVIOR_CLIENT);
        // Calls settle(50) on the host up to 100 times, stopping as soon as onError has stored a
        // response.
        for (int i = 0; i < 100 && failed[0] == null; i++) {
            host.settle(50);
        }
        // Without a device account this path reports GOOGLE_LOGIN_FAIL, while loginViaGoogle in
        // cancelledSignInIsUserCanceled reports USER_CANCELED.
        assertEquals(NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(), failed[0].getError().getInt("error"));
    }

    @Test
    public void missingPlayServicesAreReported() throws Exception {
        // A state of 1 instead of ConnectionResult.SUCCESS is what turns the Play Games login into
        // GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.
        f.deviceState = 1;
        JSONObject reply = call("NcGoogleAuthUnity.loginGooglePlayGame [\"Game\", \"OnCode\", \"1\"]");
        assertEquals(NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getErrorCode(), error(reply));
    }
}
