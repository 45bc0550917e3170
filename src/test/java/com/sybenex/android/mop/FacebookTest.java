/*
 * Tests the Facebook jobs through the NcFacebookAuthUnity, NcFacebookUserUnity,
 * NcFacebookFriendUnity, NcFacebookShareUnity and NcFacebookAppEventLoggerUnity bridges, plus
 * NcAuthUnity. A UnityHost starts the SDK and its backend for each test. setUp initializes
 * NcFacebookSdk once the host is started, and tearDown clears the facebook.login property and
 * stops the host. call runs one bridge line with the callback Game.On and parses the newest Unity
 * message. data and error assert the result flag and unwrap the data or the error code. Tests
 * check backend accounts and received requests, Facebook.userOf, Facebook.events, and whether an
 * NcActivity is left on top.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import host.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.Backend;
import standin.facebook.Facebook;

/** The Facebook jobs through the NcFacebook*Unity bridges, on the Facebook SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own host.
     */
    private final UnityHost host = new UnityHost();

    private void run(String line) throws Exception {
        host.runLine(line);
    }

    private Backend backend() {
        return host.backend();
    }

    @Before
    public void setUp() throws Exception {
        com.facebook.a_2.a((com.facebook.a_2) null);
        host.startSdk();
        // Every test starts with the SDK running and the Facebook module initialized through the
        // bridge, with an empty argument list.
        run("com.sybenex.android.mop.NcFacebookSdk.initialize []");
    }

    @After
    public void tearDown() throws Exception {
        // Only the cancelled-login test sets this property, and it is cleared so later tests log
        // in normally.
        System.clearProperty("facebook.login");
        host.stop();
    }

    /** Runs a bridge call "Bridge.method" with callback name "On" and the given params; returns its reply. */
    private JSONObject call(String target, String params) throws Exception {
        // Builds a line such as NcX.y ["Game", "On", "1", "{}"]. JSONObject.quote turns params
        // into a single JSON string argument, and null params leaves the fourth argument out.
        run(target + " [\"Game\", \"On\", \"1\"" + (params == null ? "" : ", " + JSONObject.quote(params)) + "]");
        // The reply is taken as the newest message. The prefix check makes a message for any other
        // callback fail the test.
        String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertTrue(last, last.startsWith("Game.On "));
        return new JSONObject(last.substring("Game.On ".length()));
    }

    private JSONObject loginFacebook() throws Exception {
        return call("NcFacebookAuthUnity.loginFacebook", null);
    }

    private JSONObject loginViaFacebook() throws Exception {
        return call("NcFacebookAuthUnity.loginViaFacebook", null);
    }

    private static int error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("result"));
        return reply.getJSONObject("error").getInt("error");
    }

    /**
     * optJSONObject returns null when a successful reply has no data object.
     */
    private static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("result"));
        return reply.optJSONObject("data");
    }

    /**
     * An NcActivity still on top means a login screen was left open.
     */
    private boolean ncActivityOpen() throws Exception {
        return host.topActivity() instanceof NcActivity;
    }

    @Test
    public void loginViaFacebookMakesASessionForTheFacebookUser() throws Exception {
        // The account created by the login carries Facebook user 10001, its id is saved in
        // NcPreference, and no NcActivity is left open.
        JSONObject data = data(loginViaFacebook());

        Backend.Account account = backend().findAccount(data.getString("game_account_id"));
        assertEquals("10001", account.providers.get("facebook"));
        assertEquals(account.gameAccountId, NcPreference.getGameAccountId());
        assertFalse(ncActivityOpen());
    }

    @Test
    public void loginViaAuthProviderCodeFacebookReachesTheModule() throws Exception {
        // The generic provider-code login with "facebook" creates the same Facebook-linked
        // account.
        JSONObject data = data(call("NcAuthUnity.loginViaAuthProviderCode", "{\"Params\":{\"authProviderCode\":\"facebook\"}}"));

        assertEquals("10001", backend().findAccount(data.getString("game_account_id")).providers.get("facebook"));
    }

    @Test
    public void loginFacebookGivesATokenWithoutASession() throws Exception {
        // loginFacebook only returns a token for user 10001. It does not post the session token
        // request.
        String token = data(loginFacebook()).getString("facebook_access_token");

        assertEquals("10001", Facebook.userOf(token));
        assertFalse(backend().received.contains("POST /sessions/v1.0/sessions;token"));
    }

    @Test
    public void linkFacebookLinksTheGuestAccount() throws Exception {
        // A guest login comes first, so linking adds Facebook user 10001 to the guest account
        // saved in NcPreference.
        call("NcAuthUnity.loginViaGuest", null);

        JSONObject data = data(call("NcFacebookAuthUnity.linkFacebook", null));

        assertEquals("10001", data.getString("facebook_user_id"));
        Backend.Account guest = backend().findAccount(NcPreference.getGameAccountId());
        assertEquals("10001", guest.providers.get("facebook"));
    }

    @Test
    public void logoutFacebookClearsTheToken() throws Exception {
        loginFacebook();

        data(call("NcFacebookAuthUnity.logoutFacebook", null));

        assertNull(com.facebook.a_2.a());
    }

    @Test
    public void accessTokenIsTheCachedToken() throws Exception {
        String token = data(loginFacebook()).getString("facebook_access_token");

        // getFacebookAccessToken returns the same token the earlier login gave.
        assertEquals(token, data(call("NcFacebookAuthUnity.getFacebookAccessToken", null)).getString("facebook_access_token"));
    }

    @Test
    public void authnTokenIsTheCachedToken() throws Exception {
        String token = data(loginFacebook()).getString("facebook_access_token");

        // getFacebookAuthnToken also returns the login's token, under the key authn_token.
        assertEquals(token, data(call("NcFacebookAuthUnity.getFacebookAuthnToken", null)).getString("authn_token"));
    }

    @Test
    public void loginStateIsOneWhenLoggedIn() throws Exception {
        loginFacebook();

        assertEquals(1, data(call("NcFacebookAuthUnity.getFacebookLoginState", null)).getInt("result"));
    }

    @Test
    public void addPublishPermissionsLogsInAgain() throws Exception {
        String before = data(loginFacebook()).getString("facebook_access_token");

        // Adding publish permissions logs in again and replies with a new token, different from
        // the first.
        JSONObject data = data(call("NcFacebookAuthUnity.addFacebookPublishPermissions", "{\"Params\":{\"publishPermissions\":[\"publish_actions\"]}}"));

        assertEquals("10001", data.getString("facebook_user_id"));
        assertEquals(com.facebook.a_2.a().b(), data.getString("facebook_access_token"));
        assertFalse(before.equals(data.getString("facebook_access_token")));
    }

    @Test
    public void revokedTokenIsRefusedByTheBackendWhichLogsOut() throws Exception {
        loginViaFacebook();
        String token = com.facebook.a_2.a().b();

        // After revoking, the token no longer resolves to a user. The next friends call fails with
        // backend error 4071.
        data(call("NcFacebookAuthUnity.revokeFacebookAllPermissions", "{}"));
        assertNull(Facebook.userOf(token));

        assertEquals(4071, error(call("NcFacebookFriendUnity.getFacebookFriends", "{\"Params\":{\"pageIndex\":1,\"pageSize\":10}}")));
        assertNull(com.facebook.a_2.a());
    }

    @Test
    public void userIdIsTheFacebookUser() throws Exception {
        loginFacebook();

        assertEquals("10001", data(call("NcFacebookUserUnity.getFacebookUserId", null)).getString("facebook_user_id"));
    }

    @Test
    public void friendsWhoPlayArePaged() throws Exception {
        loginViaFacebook();

        // With two friends who play, pageIndex 2 and pageSize 1 give the second friend, GA10003.
        JSONObject data = data(call("NcFacebookFriendUnity.getFacebookFriends", "{\"Params\":{\"pageIndex\":2,\"pageSize\":1}}"));

        assertEquals(2, data.getInt("total_count"));
        assertEquals(1, data.getJSONArray("game_friends").length());
        JSONObject friend = data.getJSONArray("game_friends").getJSONObject(0);
        assertEquals("GA10003", friend.getString("game_account_id"));
        assertEquals("Bob Player", friend.getString("external_friend_user_alias"));
    }

    @Test
    public void inviteSendsToTheFilteredFriends() throws Exception {
        loginViaFacebook();

        // The AppUsers filter sends the invitation to users 10002 and 10003, and the screen is
        // closed afterwards.
        JSONObject data = data(call("NcFacebookFriendUnity.showFacebookFriendsForInvitation", "{\"Params\":{\"filter\":\"AppUsers\"}}"));

        assertNotNull(data.getString("request_id"));
        assertEquals("[\"10002\",\"10003\"]", data.getJSONArray("to").toString());
        assertFalse(ncActivityOpen());
    }

    @Test
    public void shareLinkGivesAPostId() throws Exception {
        loginFacebook();

        JSONObject data = data(call("NcFacebookShareUnity.showFacebookShareLink", "{\"Params\":{\"contentUrl\":\"https://example.com/game\",\"dialogMode\":\"feed\"}}"));

        // The post id starts with the sharing user's id, 10001, followed by an underscore.
        assertTrue(data.getString("post_id").startsWith("10001_"));
    }

    @Test
    public void activateAndDeactivateAppReachTheLogger() throws Exception {
        run("NcFacebookAppEventLoggerUnity.activateApp []");
        run("NcFacebookAppEventLoggerUnity.deactivateApp []");

        List<String> events = Facebook.events;
        // The two calls must be the last two events, in order, each logged with the same number.
        assertEquals("activateApp 100200300400500", events.get(events.size() - 2));
        assertEquals("deactivateApp 100200300400500", events.get(events.size() - 1));
    }

    @Test
    public void logEventWithoutValueToSumLogsNoValue() throws Exception {
        // With no valueToSum, the logged event has only its name and the parameter Bundle.
        data(call("NcFacebookAppEventLoggerUnity.logEvent", "{\"Params\":{\"eventName\":\"level_up\",\"parameters\":{\"mode\":\"hard\"}}}"));

        assertEquals("level_up Bundle[{mode=hard}]", Facebook.events.get(Facebook.events.size() - 1));
    }

    @Test
    public void logPurchaseLogsAmountAndCurrency() throws Exception {
        data(call("NcFacebookAppEventLoggerUnity.logPurchase", "{\"Params\":{\"purchaseAmount\":1.99,\"currencyCode\":\"USD\"}}"));

        // A purchase is logged as its amount, its currency, and null where no parameters were
        // given.
        assertEquals("purchase 1.99 USD null", Facebook.events.get(Facebook.events.size() - 1));
    }

    // Error paths

    @Test
    public void withoutFacebookLoginTheTokenJobsAnswerNotLoggedIn() throws Exception {
        int notLoggedIn = NcError.Error.NOT_LOGGED_IN.getErrorCode();
        // Without any Facebook login, the login state is 0 and each token, user, revoke and share
        // job fails with NOT_LOGGED_IN.
        assertEquals(0, data(call("NcFacebookAuthUnity.getFacebookLoginState", null)).getInt("result"));
        assertEquals(notLoggedIn, error(call("NcFacebookAuthUnity.getFacebookAccessToken", null)));
        assertEquals(notLoggedIn, error(call("NcFacebookAuthUnity.getFacebookAuthnToken", null)));
        assertEquals(notLoggedIn, error(call("NcFacebookUserUnity.getFacebookUserId", null)));
        assertEquals(notLoggedIn, error(call("NcFacebookAuthUnity.revokeFacebookAllPermissions", "{}")));
        assertEquals(notLoggedIn, error(call("NcFacebookShareUnity.showFacebookShareLink", "{\"Params\":{\"contentUrl\":\"https://example.com\",\"dialogMode\":\"web\"}}")));
    }

    @Test
    public void withoutFacebookTokenFriendsJobsEndWithInvalidSession() throws Exception {
        // A guest session exists but no Facebook token does, so the invitation job fails with
        // INVALID_SESSION and a message naming the null token.
        call("NcAuthUnity.loginViaGuest", null);

        JSONObject reply = call("NcFacebookFriendUnity.showFacebookFriendsForInvitation", "{\"Params\":{}}");

        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error(reply));
        assertEquals("facebook_access_token is null.", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void cancelledLoginAnswersUserCanceledAndClosesTheScreen() throws Exception {
        // With facebook.login set to cancel, login fails with USER_CANCELED, sends no session
        // request, and closes its screen.
        System.setProperty("facebook.login", "cancel");

        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(loginViaFacebook()));
        assertNull(com.facebook.a_2.a());
        assertFalse(backend().received.contains("POST /sessions/v1.0/sessions;token"));
        assertFalse(ncActivityOpen());
    }

    @Test
    public void eventParameterOfWrongTypeIsRefused() throws Exception {
        int before = Facebook.events.size();

        // An array-valued event parameter is refused with INVALID_PARAMETER, and no event is
        // logged.
        JSONObject reply = call("NcFacebookAppEventLoggerUnity.logEvent", "{\"Params\":{\"eventName\":\"level_up\",\"parameters\":{\"tags\":[\"a\",\"b\"]}}}");

        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(reply));
        assertEquals(before, Facebook.events.size());
    }

    @Test
    public void missingUnityParamsAreAnsweredNotCrashed() throws Exception {
        loginFacebook();
        // An empty Params object still succeeds. Params that are not JSON are answered with an
        // error under ADD_FACEBOOK_PUBLISH_PERMISSIONS rather than crashing.
        data(call("NcFacebookAuthUnity.addFacebookPublishPermissions", "{\"Params\":{}}"));
        JSONObject reply = call("NcFacebookAuthUnity.addFacebookPublishPermissions", "not json");
        assertEquals(NcError.Domain.ADD_FACEBOOK_PUBLISH_PERMISSIONS.getDomainCode(), reply.getJSONObject("error").getInt("domain"));
        // A share without dialogMode and a purchase without purchaseAmount are each refused with
        // INVALID_PARAMETER.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(),
                error(call("NcFacebookShareUnity.showFacebookShareLink", "{\"Params\":{\"contentUrl\":\"https://example.com\"}}")));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(),
                error(call("NcFacebookAppEventLoggerUnity.logPurchase", "{\"Params\":{\"currencyCode\":\"USD\"}}")));
    }
}
