/*
 * Tests the backup authentication calls made through NcBackupAuthUnity against the host's backend.
 * call sends a bridge line whose callback name is "On" plus the method name, then reads the reply
 * by object and callback. Most tests log in as a guest first. registerPin runs the two-step PIN
 * registration that a later authentication needs.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import host.UnityHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Backup authentication jobs through NcBackupAuthUnity and BackupAuthManager, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupAuthTest {

    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        host.startSdk();
    }

    @After
    public void stop() {
        host.stop();
    }

    private JSONObject call(String method, String params) throws Exception {
        // A separate callback per method lets host.reply find the answer to this call even after
        // other replies have arrived.
        String callback = "On" + method;
        host.runLine("NcBackupAuthUnity." + method + " [\"Game\", \"" + callback + "\", \"1\""
                + (params == null ? "" : ", " + JSONObject.quote("{\"Params\":" + params + "}")) + "]");
        return host.reply("Game", callback);
    }

    private void login() throws Exception {
        host.runLine("NcAuthUnity.loginViaGuest [\"Game\", \"OnLogin\", \"1\"]");
    }

    private void registerPin() throws Exception {
        // Registration is start then finish: start returns token BT1, and finish passes it back as
        // "session" along with the same PIN. The tokens are expected as BT1 and then BT2, so BT1
        // assumes registration is the first token issued in the test.
        assertEquals("BT1", call("startBackupAuthRegistration", "{\"authType\":\"pin\",\"authParams\":{\"pin\":\"2468\"}}")
                .getJSONObject("data").getString("token"));
        assertTrue(call("finishBackupAuthRegistration", "{\"authType\":\"pin\",\"authParams\":{\"pin\":\"2468\"},\"session\":\"BT1\"}")
                .getJSONObject("data").getBoolean("registered"));
    }

    @Test
    public void getAuthTypesListsTheTypes() throws Exception {
        login();
        JSONObject type = call("getAuthTypes", null).getJSONObject("data").getJSONArray("auth_types").getJSONObject(0);
        assertEquals("pin", type.getString("auth_type"));
        assertFalse(type.getBoolean("registered"));
    }

    @Test
    public void getAuthTypeInfoTellsTheParameters() throws Exception {
        login();
        JSONObject info = call("getAuthTypeInfo", "{\"authType\":\"question\"}").getJSONObject("data");
        // The question type's second parameter is "answer", and an unknown type gives 404.
        assertEquals("answer", info.getJSONArray("params").getString(1));
        assertEquals(404, call("getAuthTypeInfo", "{\"authType\":\"none\"}").getJSONObject("error").getInt("error"));
    }

    @Test
    public void registrationStartsAndFinishesWithTheToken() throws Exception {
        login();
        registerPin();
        assertTrue(call("getAuthTypeInfo", "{\"authType\":\"pin\"}").getJSONObject("data").getBoolean("registered"));
    }

    @Test
    public void authenticationGivesTheAccount() throws Exception {
        login();
        registerPin();
        // The authentication start issues the next token, BT2; finish passes it as the session
        // with empty authParams and gets the logged-in game account back.
        assertEquals("BT2", call("startBackupAuthAuthentication", "{\"authType\":\"pin\",\"authParams\":{\"pin\":\"2468\"}}")
                .getJSONObject("data").getString("token"));
        JSONObject data = call("finishBackupAuthAuthentication", "{\"authType\":\"pin\",\"authParams\":{},\"session\":\"BT2\"}")
                .getJSONObject("data");
        assertEquals(NcPreference.getGameAccountId(), data.getString("game_account_id"));
    }

    @Test
    public void withoutSessionNothingIsSent() throws Exception {
        // There is no login, so getAuthTypes fails with INVALID_SESSION, and the error carries
        // that call's own domain.
        JSONObject error = call("getAuthTypes", null).getJSONObject("error");
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error.getInt("error"));
        assertEquals(NcError.Domain.BACKUP_AUTH_GET_AUTH_TYPES.getDomainCode(), error.getInt("domain"));
    }

    @Test
    public void refusedVerificationAndTokens() throws Exception {
        login();
        String start = "{\"authType\":\"pin\",\"authParams\":{\"pin\":\"2468\"}}";
        // Authenticating before any PIN is registered gives 404, and after registration a wrong
        // PIN gives INVALID_PASSWORD.
        assertEquals(404, call("startBackupAuthAuthentication", start).getJSONObject("error").getInt("error"));
        registerPin();
        assertEquals(NcError.NP.INVALID_PASSWORD, call("startBackupAuthAuthentication",
                "{\"authType\":\"pin\",\"authParams\":{\"pin\":\"1357\"}}").getJSONObject("error").getInt("error"));
        // BT1 was issued for registration, so using it to finish an authentication is refused with
        // TOKEN_INVALID.
        assertEquals(NcError.NP.TOKEN_INVALID, call("finishBackupAuthAuthentication",
                "{\"authType\":\"pin\",\"authParams\":{},\"session\":\"BT1\"}").getJSONObject("error").getInt("error"));
    }
}
