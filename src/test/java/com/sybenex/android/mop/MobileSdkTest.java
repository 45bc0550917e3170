/*
 * Checks the core calls a Unity game makes through NcMobileSdkUnity and NcAuthUnity: app id and
 * versions, environment settings, language, device values, and guest session handling. Each test
 * gets a fresh host, already initialized with app id GAME-APP-1 and version 1.0.0. Calls that
 * return a value hand it back from runLine, while callback calls are read afterwards with
 * host.reply. The session tests first point api_url and login_web_url at the backend through
 * setServer.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import host.UnityHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start's jobs, through the Unity bridges as the example calls them. */
@RunWith(RobolectricTestRunner.class)
public class MobileSdkTest {

    private final UnityHost host = new UnityHost();

    @Before
    public void start() throws Exception {
        // UnityPlayer.messages is static, so it is emptied here to keep replies from earlier tests
        // from being read as this test's.
        UnityPlayer.messages.clear();
        host.start();
        host.runLine("NcMobileSdkUnity.initialize [\"GAME-APP-1\", \"${appSignature}\", \"1.0.0\"]");
    }

    @After
    public void stop() {
        host.stop();
    }

    private boolean setServer() throws Exception {
        // Returns the Boolean answer from setEnvironment. environmentIsSetAndReadBack shows that
        // ${server} ends up as the backend's URL.
        return (Boolean) host.runLine("NcMobileSdkUnity.setEnvironment [\"{\\\"api_url\\\":\\\"${server}\\\",\\\"login_web_url\\\":\\\"${server}\\\"}\"]");
    }

    @Test
    public void initializeKeepsAppIdAndVersion() throws Exception {
        assertTrue(NcMobileSdk.isInitialized());
        assertEquals("GAME-APP-1", host.runLine("NcMobileSdkUnity.getAppId []"));
        // updateAppVersion replaces the 1.0.0 given to initialize, while the SDK version stays
        // fixed.
        host.runLine("NcMobileSdkUnity.updateAppVersion [\"2.0\"]");
        assertEquals("2.0", host.runLine("NcMobileSdkUnity.getAppVersion []"));
        assertEquals("1.42.1", host.runLine("NcMobileSdkUnity.getSdkVersion []"));
    }

    @Test
    public void environmentIsSetAndReadBack() throws Exception {
        assertTrue(setServer());
        JSONObject environment = new JSONObject((String) host.runLine("NcMobileSdkUnity.getEnvironment []"));
        assertEquals(host.backend().url(), environment.getString("api_url"));
    }

    @Test
    public void environmentRefusesUnknownKeysAndBadJson() throws Exception {
        // Each of these is refused with false: an unknown key, text that is not JSON, and the
        // known key api_gate_timeout with the value 999.
        assertFalse((Boolean) host.runLine("NcMobileSdkUnity.setEnvironment [\"{\\\"no_such_key\\\":\\\"1\\\"}\"]"));
        assertFalse((Boolean) host.runLine("NcMobileSdkUnity.setEnvironment [\"{not json\"]"));
        assertFalse((Boolean) host.runLine("NcMobileSdkUnity.setEnvironment [\"{\\\"api_gate_timeout\\\":\\\"999\\\"}\"]"));
    }

    @Test
    public void environmentValuesAreStoredAsTheyWereChecked() throws Exception {
        // The check trims and ignores case, and so does what is stored.
        assertTrue((Boolean) host.runLine("NcMobileSdkUnity.setEnvironment [\"{\\\"id_type\\\":\\\" USER_ID \\\",\\\"is_persistent\\\":\\\" true\\\"}\"]"));
        assertTrue(NcEnvironment.get().isBasedOnUserId());
        assertTrue(NcEnvironment.get().isPersistent());
        // The result of this second call is not checked. It leaves id_type as game_account_id.
        host.runLine("NcMobileSdkUnity.setEnvironment [\"{\\\"id_type\\\":\\\"game_account_id\\\",\\\"is_persistent\\\":\\\"true\\\"}\"]");
    }

    @Test
    public void addressLinesAreBase64Values() throws Exception {
        // setAddress takes key=value lines, and the api_url given as ${serverBase64} must read
        // back as the backend's URL.
        host.runLine("NcMobileSdkUnity.setAddress [\"api_url=${serverBase64}\"]");
        assertEquals(host.backend().url(), NcEnvironment.get().getApiUrl());
    }

    @Test
    public void logSwitchesReachTheEnvironment() throws Exception {
        // Each switch is set one way, read back through getEnvironment as the string true or
        // false, then flipped and read again. A switch stuck at one value would therefore fail.
        host.runLine("NcMobileSdkUnity.setEnableMapLog [false]");
        host.runLine("NcMobileSdkUnity.setEnableLog [true]");
        JSONObject environment = new JSONObject((String) host.runLine("NcMobileSdkUnity.getEnvironment []"));
        assertEquals("false", environment.getString("enable_map_log"));
        assertEquals("true", environment.getString("enable_log"));
        host.runLine("NcMobileSdkUnity.setEnableMapLog [true]");
        host.runLine("NcMobileSdkUnity.setEnableLog [false]");
        environment = new JSONObject((String) host.runLine("NcMobileSdkUnity.getEnvironment []"));
        assertEquals("true", environment.getString("enable_map_log"));
        assertEquals("false", environment.getString("enable_log"));
    }

    @Test
    public void languageAndCountryCodes() throws Exception {
        host.runLine("NcMobileSdkUnity.setLanguageCode [\"ko_KR\"]");
        assertEquals("ko_KR", host.runLine("NcMobileSdkUnity.getLanguageCode []"));
        // The device language and the country are expected as en_US and US even after
        // setLanguageCode, so they do not follow it.
        assertEquals("en_US", host.runLine("NcMobileSdkUnity.getDeviceLanguageCode []"));
        assertEquals("US", host.runLine("NcMobileSdkUnity.getCountryCode []"));
    }

    @Test
    public void deviceInfo() throws Exception {
        String deviceId = (String) host.runLine("NcMobileSdkUnity.getDeviceId []");
        // The device id is 36 characters long and is the same on a second call. The time zone
        // offset has the form +09:00 or -05:00.
        assertEquals(36, deviceId.length());
        assertEquals(deviceId, host.runLine("NcMobileSdkUnity.getDeviceId []"));
        assertFalse((Boolean) host.runLine("NcMobileSdkUnity.isSmsAvailable []"));
        assertTrue(((String) host.runLine("NcMobileSdkUnity.getTimeZoneOffset []")).matches("[+-]\\d\\d:\\d\\d"));
    }

    @Test
    public void guestLoginVerifyAndLogout() throws Exception {
        setServer();
        host.runLine("NcAuthUnity.loginViaGuest [\"Game\", \"OnLogin\", \"1\"]");
        String gameAccountId = host.reply("Game", "OnLogin").getJSONObject("data").getString("game_account_id");
        assertTrue(host.backend().findAccount(gameAccountId) != null);

        host.runLine("NcAuthUnity.verifySession [\"Game\", \"OnVerify\", \"2\"]");
        // The game_account_id from the login reply is the same one verifySession reports later.
        assertEquals(gameAccountId, host.reply("Game", "OnVerify").getJSONObject("data").getString("game_account_id"));

        host.runLine("NcAuthUnity.logout [\"Game\", \"OnLogout\", \"3\"]");
        assertTrue(host.reply("Game", "OnLogout").getBoolean("result"));
        assertTrue(host.backend().sessions.isEmpty());
    }

    @Test
    public void verifyWithoutSessionIsInvalidSession() throws Exception {
        setServer();
        // With the server set but no login, verifySession answers INVALID_SESSION.
        host.runLine("NcAuthUnity.verifySession [\"Game\", \"OnVerify\", \"4\"]");
        JSONObject error = host.reply("Game", "OnVerify").getJSONObject("error");
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error.getInt("error"));
    }

    @Test
    public void malformedJsonParametersGiveInvalidJsonData() throws Exception {
        // Params that are not JSON give INVALID_JSON_DATA in the OnToken reply, and this test does
        // not set the server first.
        host.runLine("NcAuthUnity.getAuthnToken [\"Game\", \"OnToken\", \"5\", \"{not json\"]");
        JSONObject error = host.reply("Game", "OnToken").getJSONObject("error");
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error.getInt("error"));
    }
}
