/*
 * Tests the device-registration and secondary-authentication calls of NcSecondaryAuthUnity through
 * a UnityHost started fresh for each test. Each call's reply is read by its object and callback
 * name. The device id and the device-auth nonce and initialization vector are checked in
 * NcPreference under the logged-in game account. Most tests log in as a guest and register device
 * DEV1 first. Each successful authenticateDevice moves the stored nonce on, and a nonce that no
 * longer fits the chain makes authentication fail and clears the device id.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import host.UnityHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Secondary (device) authentication jobs through NcSecondaryAuthUnity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecondaryAuthTest {

    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        host.startSdk();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The callback is "On" plus the method name, and the id argument is always "1". The params are
     * wrapped in {"Params": …} and quoted as one JSON string argument, and null params send no
     * fourth argument.
     */
    private JSONObject call(String method, String params) throws Exception {
        String callback = "On" + method;
        host.runLine("NcSecondaryAuthUnity." + method + " [\"Game\", \"" + callback + "\", \"1\""
                + (params == null ? "" : ", " + JSONObject.quote("{\"Params\":" + params + "}")) + "]");
        return host.reply("Game", callback);
    }

    private void login() throws Exception {
        host.runLine("NcAuthUnity.loginViaGuest [\"Game\", \"OnLogin\", \"1\"]");
    }

    private void loginAndRegister() throws Exception {
        login();
        register();
    }

    private void register() throws Exception {
        // Every test that registers fails right here if the returned device id is not DEV1.
        assertEquals("DEV1", call("registerDevice", "{\"tokenId\":\"push-1\",\"deviceAlias\":\"Phone\"}")
                .getJSONObject("data").getString("device_id"));
    }

    private String gameAccountId() {
        // NcPreference keys the device id, nonce and initialization vector by this game account
        // id.
        return NcPreference.getGameAccountId();
    }

    @Test
    public void registerDeviceKeepsTheDeviceId() throws Exception {
        login();
        assertEquals("", host.runLine("NcSecondaryAuthUnity.getDeviceId []"));
        register();
        assertEquals("DEV1", host.runLine("NcSecondaryAuthUnity.getDeviceId []"));
        // A fresh registration starts the nonce chain at the initialization vector.
        assertEquals(NcPreference.getDeviceAuthInitializationVector(gameAccountId()), NcPreference.getDeviceAuthNonce(gameAccountId()));
    }

    @Test
    public void getDevicesListsTheRegisteredDevice() throws Exception {
        loginAndRegister();
        JSONObject device = call("getDevices", null).getJSONObject("data").getJSONArray("devices").getJSONObject(0);
        assertEquals("DEV1", device.getString("device_id"));
        assertEquals("Phone", device.getString("description"));
    }

    @Test
    public void updateDeviceAliasRenamesTheDevice() throws Exception {
        loginAndRegister();
        assertEquals("Tablet", call("updateDeviceAlias", "{\"deviceId\":\"DEV1\",\"deviceAlias\":\"Tablet\"}")
                .getJSONObject("data").getString("description"));
        assertEquals("Tablet", call("getDevices", null).getJSONObject("data").getJSONArray("devices")
                .getJSONObject(0).getString("description"));
    }

    @Test
    public void authenticateDeviceMovesTheNonceChainOn() throws Exception {
        loginAndRegister();
        // A secondary-auth session is started before any device authentication.
        call("startSecondaryAuthAuthentication", "{\"targetAppId\":\"WEB-APP\"}");
        String nonce = NcPreference.getDeviceAuthNonce(gameAccountId());
        assertTrue(call("authenticateDevice", "{\"session\":\"SAS1\"}").getBoolean("result"));
        String next = NcPreference.getDeviceAuthNonce(gameAccountId());
        // A successful authentication replaces the stored nonce.
        assertNotEquals(nonce, next);
        assertTrue(call("authenticateDevice", "{\"session\":\"SAS1\"}").getBoolean("result"));
        // The second authentication changes the nonce again, so the chain keeps advancing beyond
        // the first step.
        assertNotEquals(next, NcPreference.getDeviceAuthNonce(gameAccountId()));
    }

    @Test
    public void secondaryAuthFinishesOnlyAfterADeviceVerifiedIt() throws Exception {
        loginAndRegister();
        assertEquals("SAS1", call("startSecondaryAuthAuthentication", "{\"targetAppId\":\"WEB-APP\"}")
                .getJSONObject("data").getString("session_id"));
        // Before any device has verified the session, finishing returns result false rather than
        // an error.
        assertFalse(call("finishSecondaryAuthAuthentication", "{\"session\":\"SAS1\"}").getBoolean("result"));
        call("authenticateDevice", "{\"session\":\"SAS1\"}");
        JSONObject data = call("finishSecondaryAuthAuthentication", "{\"session\":\"SAS1\"}").getJSONObject("data");
        assertEquals("WEB-APP", data.getString("audience_app_id"));
        assertEquals("DEV1", data.getString("device_id"));
    }

    @Test
    public void unregisterDeviceRemovesItHereAndThere() throws Exception {
        loginAndRegister();
        // deviceIds is a list, here holding just the registered device.
        assertTrue(call("unregisterDevice", "{\"deviceIds\":[\"DEV1\"]}").getBoolean("result"));
        assertEquals("", host.runLine("NcSecondaryAuthUnity.getDeviceId []"));
        assertEquals(0, call("getDevices", null).getJSONObject("data").getJSONArray("devices").length());
    }

    @Test
    public void withoutSessionNothingIsSent() throws Exception {
        // No login, so registration fails on the session. The error's domain code names the
        // register-device call.
        JSONObject error = call("registerDevice", "{\"tokenId\":\"push-1\",\"deviceAlias\":\"Phone\"}").getJSONObject("error");
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error.getInt("error"));
        assertEquals(NcError.Domain.SECONDARY_AUTH_REGISTER_DEVICE.getDomainCode(), error.getInt("domain"));
    }

    @Test
    public void withoutRegisteredDeviceAuthenticateAndUnregisterFail() throws Exception {
        login();
        // Logged in but with no device registered, both calls fail with the same not-found code.
        int notFound = NcError.Error.DEVICE_ID_NOT_FOUND.getErrorCode();
        assertEquals(notFound, call("authenticateDevice", "{\"session\":\"SAS1\"}").getJSONObject("error").getInt("error"));
        assertEquals(notFound, call("unregisterDevice", "{\"deviceIds\":[\"DEV1\"]}").getJSONObject("error").getInt("error"));
    }

    @Test
    public void refusedVerificationDropsTheDeviceId() throws Exception {
        loginAndRegister();
        call("startSecondaryAuthAuthentication", "{\"targetAppId\":\"WEB-APP\"}");
        // Overwrites the stored nonce so that it no longer follows the chain.
        NcPreference.putDeviceAuthNonce(gameAccountId(), "not-the-chain");
        assertEquals(NcError.NP.DEVICEAUTH_INVALID_DEVICE,
                call("authenticateDevice", "{\"session\":\"SAS1\"}").getJSONObject("error").getInt("error"));
        // A refused verification also clears the locally stored device id.
        assertEquals("", host.runLine("NcSecondaryAuthUnity.getDeviceId []"));
    }
}
