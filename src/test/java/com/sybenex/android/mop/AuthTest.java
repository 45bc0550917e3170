/*
 * Exercises login, session, account, user and friend calls through the Unity bridge classes, with
 * a fresh UnityHost SDK started before each test and stopped after it. call builds the argument
 * array, and reply runs the line and parses the newest message UnityPlayer received, or returns
 * null if no message arrived. data and error assert the reply's result flag before unwrapping it.
 * Tests also reach into host.backend() to issue tokens, clear sessions or tokens, and count the
 * requests it received.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

import host.UnityHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.Backend;

/** Login, session, account, user and friends jobs through the Unity bridges, as calls-auth.txt runs them. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * The error code expected whenever the user closes or backs out of a login page or dialog; it
     * is compared as a literal rather than through NcError.
     */
    private static final int USER_CANCELED = 100108;
    private static final String TESTER = "{\"login_name\":\"tester\",\"password\":\"secret\"}";

    /**
     * JUnit creates a new instance for each test, so each test gets its own host and no host state
     * carries over between tests.
     */
    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        host.startSdk();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Runs a line; the last reply it brought, or null. */
    private JSONObject reply(String line) throws Exception {
        // Only a change in the message count marks a reply, so the newest message is taken as the
        // one this line caused.
        int before = UnityPlayer.messages.size();
        host.runLine(line);
        if (UnityPlayer.messages.size() == before) {
            return null;
        }
        String message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        // A message has the form "Object.Callback json", as the "Game.OnEvent {...}" assertion in
        // CampaignTest shows, so everything after the first space is the JSON body.
        return new JSONObject(message.substring(message.indexOf(' ') + 1));
    }

    /** Calls a bridge method (objectName, callbackName, callbackId[, {"Params":params}]). */
    private JSONObject call(String method, JSONObject params) throws Exception {
        // Object "Game", callback "On" and callback id "1" are fixed, and the Params object is
        // appended as a JSON string, not as a nested object.
        JSONArray args = new JSONArray().put("Game").put("On").put("1");
        if (params != null) {
            args.put(new JSONObject().put("Params", params).toString());
        }
        return reply(method + " " + args);
    }

    /**
     * Arguments alternate key and value, so params("pageIndex", 1, "pageSize", 2) gives
     * {"pageIndex":1,"pageSize":2}. An odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException.
     */
    private static JSONObject params(Object... keysAndValues) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static int error(JSONObject reply) throws Exception {
        // The reply text is the assertion message, so a failing test prints the whole reply.
        assertFalse(reply.toString(), reply.getBoolean("result"));
        return reply.getJSONObject("error").getInt("error");
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("result"));
        // optJSONObject returns null when data is missing or not an object, so callers that chain
        // getString onto it would then fail with a NullPointerException.
        return reply.optJSONObject("data");
    }

    private String guest() throws Exception {
        // Logs in as a guest and returns the new game account id; data fails the test first if the
        // login did not succeed.
        return data(call("NcAuthUnity.loginViaGuest", null)).getString("game_account_id");
    }

    /** An authn token for the seed account tester (GA1), as the PlayNC login page issues one. */
    private String testerToken() {
        Backend backend = host.backend();
        // Asks the backend for a token directly, so tests that need a logged-in tester skip the
        // @web page flow.
        return backend.issueAuthnToken(backend.findAccount("GA1"), "plaync");
    }

    private JSONObject loginTester() throws Exception {
        // Returns the raw reply rather than data(...), so each caller decides whether to assert
        // success.
        return call("NcAuthUnity.login", params("authnToken", testerToken(), "authProviderCode", "plaync"));
    }

    @Test
    public void guestLoginKeepsIdsAndProviderCode() throws Exception {
        String gameAccountId = guest();
        // runLine returns the value of a synchronous getter directly, here a string compared with
        // the id from the login reply.
        assertEquals(gameAccountId, host.runLine("NcUserUnity.getGameAccountId []"));
        assertEquals(host.backend().findAccount(gameAccountId).userId, host.runLine("NcUserUnity.getUserId []"));
        assertEquals("guest", host.runLine("NcAuthUnity.getLastLoggedInAuthProviderCode []"));
    }

    @Test
    public void tokenLoginWithAnSsoToken() throws Exception {
        String gameAccountId = data(loginTester()).getString("game_account_id");
        String token = data(call("NcAuthUnity.getAuthnToken", params("targetAppId", "GAME-APP-1"))).getString("authn_token");
        JSONObject login = data(reply("NcAuthUnity.tokenLogin " + new JSONArray().put("Game").put("On").put(token)));
        assertEquals(gameAccountId, login.getString("game_account_id"));
        // The token login adds a second session next to the tester's first, so the backend holds
        // 2.
        assertEquals(2, host.backend().sessions.size());
    }

    @Test
    public void loginWithTokenAndProviderCode() throws Exception {
        JSONObject login = data(loginTester());
        assertEquals("GA1", login.getString("game_account_id"));
        assertEquals("tester", login.getString("login_name"));
    }

    @Test
    public void loginByProviderCodeGuest() throws Exception {
        JSONObject login = data(call("NcAuthUnity.loginViaAuthProviderCode", params("authProviderCode", "guest")));
        assertEquals(login.getString("game_account_id"), host.runLine("NcUserUnity.getGameAccountId []"));
    }

    @Test
    public void logoutAllEndsTheSession() throws Exception {
        guest();
        data(call("NcAuthUnity.logoutAll", null));
        // After logoutAll the getter returns an empty string, not null, and the backend holds no
        // sessions.
        assertEquals("", host.runLine("NcUserUnity.getGameAccountId []"));
        assertTrue(host.backend().sessions.isEmpty());
    }

    @Test
    public void guestTokenIsReusedUntilRemoved() throws Exception {
        String first = guest();
        call("NcAuthUnity.logout", null);
        // A guest who logged out gets the same game account on the next guest login because the
        // guest token is kept; only after removeGuestToken does a guest login give a different
        // account.
        assertEquals(first, guest());
        call("NcAuthUnity.logout", null);
        assertEquals(true, host.runLine("NcAuthUnity.removeGuestToken []"));
        assertNotEquals(first, guest());
    }

    @Test
    public void createSessionThenUpdateSessionOnce() throws Exception {
        String gameAccountId = guest();
        // createSession answers with GA1 but leaves the current game account id as the guest's, so
        // the new session stays pending until updateSession.
        JSONObject created = data(call("NcAuthUnity.createSession", params("authnToken", testerToken(), "authProviderCode", "plaync")));
        assertEquals("GA1", created.getString("game_account_id"));
        assertEquals(gameAccountId, host.runLine("NcUserUnity.getGameAccountId []"));

        assertEquals("GA1", data(call("NcAuthUnity.updateSession", params("gameAccountId", "GA1"))).getString("game_account_id"));
        assertEquals("GA1", host.runLine("NcUserUnity.getGameAccountId []"));
        // A second update with the same id fails with 100209, so updateSession succeeds only once
        // after createSession.
        assertEquals(100209, error(call("NcAuthUnity.updateSession", params("gameAccountId", "GA1"))));
    }

    @Test
    public void moveGameAccountIdToThePendingSession() throws Exception {
        String gameAccountId = guest();
        call("NcAuthUnity.createSession", params("authnToken", testerToken(), "authProviderCode", "plaync"));
        // moveGameAccountId answers with the guest's id, and a later verifySession reports that id
        // together with the login name tester.
        JSONObject moved = data(call("NcAuthUnity.moveGameAccountId", params("targetGameAccountId", "GA1")));
        assertEquals(gameAccountId, moved.getString("game_account_id"));
        JSONObject verified = data(call("NcAuthUnity.verifySession", null));
        assertEquals(gameAccountId, verified.getString("game_account_id"));
        assertEquals("tester", verified.getString("login_name"));
    }

    @Test
    public void loginForTransferAccountThenTransfer() throws Exception {
        String gameAccountId = guest();
        // The call is sent with @nowait, and its reply only arrives when credentials are submitted
        // through "@web" on the next line.
        host.runLine("@nowait NcAuthUnity.loginForTransferAccount [\"Game\", \"On\", \"1\", \"{\\\"Params\\\":{\\\"targetAuthProviderCode\\\":\\\"plaync\\\"}}\"]");
        assertEquals("GA1", data(reply("@web " + TESTER)).getString("game_account_id"));
        JSONObject moved = data(call("NcAuthUnity.transferAccount", params("targetGameAccountId", "GA1")));
        assertEquals(gameAccountId, moved.getString("game_account_id"));
    }

    @Test
    public void transferCodeMovesTheGuestsGameAccount() throws Exception {
        String gameAccountId = guest();
        // A fresh guest's movable state is 1, and it becomes 0 once tester is logged in below.
        assertEquals(1, data(call("NcAuthUnity.getGameAccountIdMovableState", null)).getInt("result"));
        String code = data(call("NcAuthUnity.createTransferCode", null)).getString("transfer_code");
        assertEquals(gameAccountId, data(call("NcAuthUnity.getGameAccountInfoByTransferCode", params("transferCode", code))).getString("game_account_id"));

        loginTester();
        assertEquals(0, data(call("NcAuthUnity.getGameAccountIdMovableState", null)).getInt("result"));
        assertEquals(gameAccountId, data(call("NcAuthUnity.moveGameAccountIdByTransferCode", params("transferCode", code))).getString("game_account_id"));
        assertEquals(gameAccountId, host.runLine("NcUserUnity.getGameAccountId []"));
        // A transfer code works only once; using it again gives 404.
        assertEquals(404, error(call("NcAuthUnity.moveGameAccountIdByTransferCode", params("transferCode", code))));
    }

    @Test
    public void playncWebLoginMakesASession() throws Exception {
        host.runLine("@nowait NcAuthUnity.loginViaPlaync [\"Game\", \"On\", \"1\"]");
        assertEquals("GA1", data(reply("@web " + TESTER)).getString("game_account_id"));
        assertEquals("plaync", host.runLine("NcAuthUnity.getLastLoggedInAuthProviderCode []"));
    }

    @Test
    public void playncWebLoginTokenOnlyAfterAWrongPassword() throws Exception {
        host.runLine("@nowait NcAuthUnity.loginPlaync [\"Game\", \"On\", \"1\"]");
        // A wrong password brings no reply, so the page stays open for another attempt.
        assertNull(reply("@web {\"login_name\":\"tester\",\"password\":\"wrong\"}"));
        String token = data(reply("@web " + TESTER)).getString("plaync_authn_token");
        assertNotNull(host.backend().authnTokens.get(token));
        // The backend keeps the returned token, but no game account is set, because this call
        // hands back only a token.
        assertEquals("", host.runLine("NcUserUnity.getGameAccountId []"));
    }

    @Test
    public void closingTheLoginPageCancels() throws Exception {
        host.runLine("@nowait NcAuthUnity.loginPlaync [\"Game\", \"On\", \"1\"]");
        assertEquals(USER_CANCELED, error(reply("@click close")));
        host.runLine("@nowait NcAuthUnity.loginViaPlaync [\"Game\", \"On\", \"1\"]");
        assertEquals(USER_CANCELED, error(reply("@back")));
        // the page closes itself, or hands back no token
        host.runLine("@nowait NcAuthUnity.loginPlaync [\"Game\", \"On\", \"1\"]");
        assertEquals(USER_CANCELED, error(reply("@open ncmop://close")));
        host.runLine("@nowait NcAuthUnity.loginViaPlaync [\"Game\", \"On\", \"1\"]");
        assertEquals(USER_CANCELED, error(reply("@open ncmop://login_token?authn_token=")));
    }

    @Test
    public void loginDialogLogsInAsGuestOrCancels() throws Exception {
        host.runLine("@nowait NcAuthUnity.showLogin [\"Game\", \"On\", \"1\", \"{\\\"Params\\\":{\\\"cancelable\\\":true,\\\"loginTypes\\\":[\\\"plaync\\\",\\\"guest\\\"]}}\"]");
        assertTrue(data(reply("@click guest_login")).has("game_account_id"));
        // A successful guest login also closes the dialog, so topDialog is null.
        assertNull(host.topDialog());

        host.runLine("@nowait NcAuthUnity.showLogin [\"Game\", \"On\", \"1\", \"{\\\"Params\\\":{\\\"cancelable\\\":true,\\\"loginTypes\\\":[\\\"guest\\\"]}}\"]");
        assertEquals(USER_CANCELED, error(reply("@click ncmop_btn_close")));
        host.runLine("@nowait NcAuthUnity.showLogin [\"Game\", \"On\", \"1\", \"{\\\"Params\\\":{\\\"cancelable\\\":true,\\\"loginTypes\\\":[\\\"guest\\\"]}}\"]");
        assertEquals(USER_CANCELED, error(reply("@back")));
    }

    @Test
    public void loginDialogThroughPlayncPage() throws Exception {
        host.runLine("@nowait NcAuthUnity.showLogin [\"Game\", \"On\", \"1\", \"{\\\"Params\\\":{\\\"cancelable\\\":true,\\\"loginTypes\\\":[\\\"plaync\\\"]}}\"]");
        host.runLine("@click plaync_login");
        assertEquals("GA1", data(reply("@web " + TESTER)).getString("game_account_id"));
    }

    @Test
    public void loginDialogGoesOnAfterThePlayncPageClosesItself() throws Exception {
        host.runLine("@nowait NcAuthUnity.showLogin [\"Game\", \"On\", \"1\", \"{\\\"Params\\\":{\\\"cancelable\\\":true,\\\"loginTypes\\\":[\\\"plaync\\\",\\\"guest\\\"]}}\"]");
        host.runLine("@click plaync_login");
        // Inside the login dialog, the page closing itself sends no reply; the dialog stays open
        // and a guest login still works.
        assertNull(reply("@open ncmop://close"));
        assertTrue(data(reply("@click guest_login")).has("game_account_id"));
    }

    @Test
    public void notCancelableLoginDialogIgnoresBack() throws Exception {
        host.runLine("@nowait NcAuthUnity.showLogin [\"Game\", \"On\", \"1\", \"{\\\"Params\\\":{\\\"cancelable\\\":false,\\\"loginTypes\\\":[\\\"guest\\\"]}}\"]");
        // With cancelable false, back sends nothing and the dialog still accepts a guest login
        // afterwards.
        assertNull(reply("@back"));
        assertTrue(data(reply("@click guest_login")).has("game_account_id"));
    }

    @Test
    public void loginDialogShowsAFailureAndStaysOpen() throws Exception {
        guest();
        call("NcAuthUnity.logout", null);
        // With the tokens cleared, the kept guest token is unknown, so the dialog shows an alert
        // with error 3002 and sends no reply. Back dismisses the alert, and a retry then creates a
        // new guest.
        host.backend().authnTokens.clear();
        host.runLine("@nowait NcAuthUnity.showLogin [\"Game\", \"On\", \"1\", \"{\\\"Params\\\":{\\\"cancelable\\\":true,\\\"loginTypes\\\":[\\\"guest\\\"]}}\"]");
        assertNull(reply("@click guest_login"));
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The account was not found. (3002)", shadowOf(failure).getMessage().toString());
        host.runLine("@back");
        assertTrue(data(reply("@click guest_login")).has("game_account_id"));
    }

    @Test
    public void loginDialogRefusesUnknownTypes() throws Exception {
        // An unknown login type, here "twitter", is refused with 100107.
        assertEquals(100107, error(call("NcAuthUnity.showLogin", params("cancelable", true, "loginTypes", new JSONArray().put("twitter")))));
    }

    @Test
    public void refusedGuestTokenIsForgotten() throws Exception {
        String first = guest();
        call("NcAuthUnity.logout", null);
        host.backend().authnTokens.clear();
        // The refused guest token gives 3002 and is forgotten, so the next guest login makes a
        // different account.
        assertEquals(3002, error(call("NcAuthUnity.loginViaGuest", null)));
        assertNotEquals(first, guest());
    }

    @Test
    public void sessionErrorLogsOutAndNoSessionFailsLocally() throws Exception {
        guest();
        host.backend().sessions.clear();
        // With sessions cleared, the backend refuses verifySession with 3101, and the SDK logs out
        // locally, so the getter returns an empty string.
        assertEquals(3101, error(call("NcAuthUnity.verifySession", null)));
        assertEquals("", host.runLine("NcUserUnity.getGameAccountId []"));

        int received = host.backend().received.size();
        int noSession = error(call("NcFriendUnity.getPlayncFriends", params("pageIndex", 1, "pageSize", 2)));
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), noSession);
        // The backend's request count is unchanged, so INVALID_SESSION came from the SDK without
        // any request being sent.
        assertEquals(received, host.backend().received.size());
    }

    @Test
    public void linkedAccountsAndProviderCodes() throws Exception {
        guest();
        JSONObject info = data(call("NcUserUnity.getAssociatedAccountInfo", null));
        assertEquals("guest", info.getJSONArray("accounts").getJSONObject(0).getString("auth_provider_code"));
        JSONObject providers = data(call("NcUserUnity.getAssociatedAuthProviders", params("authProviderCode", "guest")));
        assertEquals("[\"guest\"]", providers.getJSONArray("auth_providers").toString());
        // An empty Params object lists every linked provider, here still only guest.
        JSONObject all = data(call("NcUserUnity.getAssociatedAuthProviders", new JSONObject()));
        assertEquals("[\"guest\"]", all.getJSONArray("auth_providers").toString());
    }

    @Test
    public void profileImageSetThenGet() throws Exception {
        String gameAccountId = guest();
        data(call("NcUserUnity.setMyProfileImage", params("imageType", "avatar", "imageKey", "knight-01", "extraData", params("frame", "gold"))));
        JSONObject image = data(call("NcUserUnity.getProfileImage", params("gameAccountId", gameAccountId, "extraData", params("size", "small"))));
        assertEquals("gold", image.getString("frame"));
        // The image URL ends with the image key and carries the extraData entry as a query
        // parameter.
        assertTrue(image.getString("image_url").endsWith("/images/knight-01?size=small"));
        // JSONObject.NULL is accepted for extraData, and GA1, which has no image set, gives 404.
        assertEquals(404, error(call("NcUserUnity.getProfileImage", params("gameAccountId", "GA1", "extraData", JSONObject.NULL))));
    }

    @Test
    public void accountsOfAGameCode() throws Exception {
        loginTester();
        JSONArray accounts = data(call("NcUserUnity.getAccountsByGameCode", params("gameCode", "L2M"))).getJSONArray("accounts");
        // tester has two accounts for game code L2M, and L2M-GA11 comes first.
        assertEquals(2, accounts.length());
        assertEquals("L2M-GA11", accounts.getJSONObject(0).getString("game_account_id"));
    }

    @Test
    public void playncFriendsPaged() throws Exception {
        loginTester();
        JSONObject first = data(call("NcFriendUnity.getPlayncFriends", params("pageIndex", 1, "pageSize", 2)));
        // Three friends in pages of two: the first page holds two, and the second page starts with
        // Carol.
        assertEquals(3, first.getInt("total_count"));
        assertEquals(2, first.getJSONArray("game_friends").length());
        JSONObject second = data(call("NcFriendUnity.getPlayncFriends", params("pageIndex", 2, "pageSize", 2)));
        assertEquals("Carol", second.getJSONArray("game_friends").getJSONObject(0).getString("friend_user_alias"));
    }
}
