/*
 * Runs the configuration and maintenance jobs through two Unity facades, NcConfigurationUnity and
 * the older NcMobileSdkUnity path, against a Backend started fresh for each test. setUp does four
 * things in order: it clears the cached ConfigManager instance by reflection, starts the backend,
 * makes a Robolectric activity the UnityPlayer's current activity, and initializes the SDK with a
 * new RSA private key. Each test fires a bridge call and then waits in reply or showDialog. Both
 * helpers pump the main looper while polling, reply on UnityPlayer.messages and showDialog on the
 * latest AlertDialog. The test then checks the result flag, the data, the error domain and code,
 * the dialog texts, and any store intent the activity started.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.sybenex.android.mop.unity.NcConfigurationUnity;
import com.sybenex.android.mop.unity.NcMobileSdkUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import standin.backend.Backend;

/** Configuration and maintenance jobs on both paths, against the stand-in configuration server. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * Replaced mid-test by aKeyNotMadeForTheNativeKeyFailsToDecrypt when it restarts with other
     * data, so tearDown always stops whichever instance is current.
     */
    private Backend backend;
    /**
     * Dialogs are shown on this activity, and tests read the intents it started through its
     * shadow.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Field instance = ConfigManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the message list keeps a previous test's replies out of the indexes reply reads
        // from.
        instance.set(null, null); // the symmetric key is cached per process; each test has its own server
        UnityPlayer.messages.clear();
        backend = Backend.start();
        // setup() drives the activity through its lifecycle to resumed before the bridge uses it
        // as the current activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // GAME-APP-1 is the default app id. aPolicyEncryptedWithAnotherAppsKeyIsNotReadable
        // re-initializes with a second id on top of it.
        initialize("GAME-APP-1");
    }

    @After
    public void tearDown() {
        backend.stop();
        // Only one test sets backend.config. Clearing it here means later Backend.start calls read
        // their default data again.
        System.clearProperty("backend.config");
    }

    /**
     * Makes a new 1024-bit RSA pair for each call and passes only the private key's encoded bytes
     * as unwrapped Base64, with app version 1.0.0. The configuration URL is then reset so that the
     * freshly initialized SDK talks to the current backend.
     */
    private void initialize(String appId) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        NcMobileSdkUnity.initialize(appId, Base64.encodeToString(generator.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP), "1.0.0");
        NcMobileSdk.setConfigurationServerUrl(backend.url());
    }

    /** Waits for the next Unity message after the call and returns its JSON. */
    private JSONObject reply(Runnable call) throws Exception {
        // Messages at or after this index count as replies to this call. A call must therefore
        // produce its own reply as the next message, and any earlier message is ignored.
        int before = UnityPlayer.messages.size();
        call.run();
        // The loop gives up 15 seconds after the call. Between polls it idles the main looper so
        // that posted callbacks run, then sleeps 20 ms so background work can progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The size check and the read happen under the list's monitor, so both see the same
            // list state.
            synchronized (UnityPlayer.messages) {
                if (UnityPlayer.messages.size() > before) {
                    String line = UnityPlayer.messages.get(before);
                    // A message is "Target.Method json". Everything after the first space is
                    // parsed; for example "Game.OnConfig {\"result\":true}" yields
                    // {"result":true}.
                    return new JSONObject(line.substring(line.indexOf(' ') + 1));
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no reply");
    }

    /** Runs the show call until its dialog is up, then returns the dialog. */
    private AlertDialog showDialog(Runnable call) throws Exception {
        // The dialog that is latest before the call is remembered, so only a different dialog that
        // is currently showing is accepted as the new one.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        call.run();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Clicking the button is what sends the reply, so the click runs inside reply to catch that
     * message.
     */
    private JSONObject click(AlertDialog dialog, int which) throws Exception {
        return reply(() -> dialog.getButton(which).performClick());
    }

    /**
     * Wraps a job's arguments under the Params key. For example, params("{}") gives {"Params":{}}.
     */
    private static String params(String json) {
        return "{\"Params\":" + json + "}";
    }

    /**
     * Checks three things: result is false, the error's domain matches the domain's code, and the
     * error code matches. The full reply is the failure message.
     */
    private static void assertError(JSONObject reply, NcError.Domain domain, int error) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("result"));
        assertEquals(domain.getDomainCode(), reply.getJSONObject("error").getInt("domain"));
        assertEquals(error, reply.getJSONObject("error").getInt("error"));
    }

    @Test
    public void configurationServerUrlIsSetAndReadOnBothFacades() {
        // A trailing slash is dropped: setting backend.url() + "/" reads back as backend.url().
        NcConfigurationUnity.setConfigurationServerUrl(backend.url() + "/");
        assertEquals(backend.url(), NcConfigurationUnity.getConfigurationServerUrl());

        // The older facade also takes a bucket name, which ends up in NcEnvironment. The URL reads
        // back exactly as given, even on an unreachable port.
        NcMobileSdkUnity.setConfigurationServerUrl("http://127.0.0.1:1/config", "GAME.Bucket");
        assertEquals("http://127.0.0.1:1/config", NcMobileSdkUnity.getConfigurationServerUrl());
        assertEquals("GAME.Bucket", NcEnvironment.get().getConfigurationBucketName());
    }

    @Test
    public void getConfigurationGivesAllCustomFieldsOrOnlyListedKeysAndAppliesThePolicy() throws Exception {
        // With empty params, every custom field comes back with its JSON type, such as the integer
        // 4 and a nested shop object. Applying the policy also fills NcEnvironment's API URL and
        // PlayNC app id.
        JSONObject all = reply(() -> NcConfigurationUnity.getConfiguration("Game", "OnConfig", "1", params("{}")));
        assertTrue(all.toString(), all.getBoolean("result"));
        assertEquals(4, all.getJSONObject("data").get("max_party_size"));
        assertEquals("gold", all.getJSONObject("data").getJSONObject("shop").getString("currency"));
        assertEquals(backend.url(), NcEnvironment.get().getApiUrl());
        assertEquals("STANDIN-PLAYNC-APP", NcEnvironment.get().getPlayncAppId());

        // Listing keys limits the data to the known ones and drops "unknown". The value then comes
        // back as the string "4", not the integer 4.
        JSONObject listed = reply(() -> NcConfigurationUnity.getConfiguration("Game", "OnConfig", "2",
                params("{\"appVersion\":\"1.0.0\",\"customFieldKeys\":[\"max_party_size\",\"unknown\"]}")));
        assertEquals("{\"max_party_size\":\"4\"}", listed.getJSONObject("data").toString());
    }

    /** Also shows that RSA/None/PKCS1Padding resolves without Conscrypt (BouncyCastle, pure Java). */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void getMaintenanceInfoGivesTheServerStatusInTheAskedLanguage() throws Exception {
        // App version 1.0.1 is in maintenance (status 2), and languageCode ko_KR selects the
        // Korean message text.
        JSONObject reply = reply(() -> NcConfigurationUnity.getMaintenanceInfo("Game", "OnMaintenance", "3",
                params("{\"appVersion\":\"1.0.1\",\"languageCode\":\"ko_KR\"}")));
        assertEquals(2, reply.getJSONObject("data").getInt("service_status"));
        assertEquals("10:00 UTC까지 서버 점검 중입니다.", reply.getJSONObject("data").getString("message"));
    }

    @Test
    public void showMaintenanceInfoShowsADialogPerServiceStatus() throws Exception {
        // Version 1.0.0 is in service (status 1). It replies directly and shows no dialog.
        JSONObject inService = reply(() -> NcConfigurationUnity.showMaintenanceInfo("Game", "OnShow", "4", params("{\"appVersion\":\"1.0.0\"}")));
        assertEquals(1, inService.getJSONObject("data").getInt("service_status"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The maintenance dialog hides its negative button, so only the positive click replies,
        // with status 2.
        AlertDialog maintenance = showDialog(() -> NcConfigurationUnity.showMaintenanceInfo("Game", "OnShow", "5", params("{\"appVersion\":\"1.0.1\"}")));
        assertEquals("Maintenance", shadowOf(maintenance).getTitle().toString());
        assertEquals("The game servers are under maintenance until 10:00 UTC.", shadowOf(maintenance).getMessage().toString());
        assertEquals(View.GONE, maintenance.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(2, click(maintenance, DialogInterface.BUTTON_POSITIVE).getJSONObject("data").getInt("service_status"));

        // Version 1.0.2 maps to status 3. Its positive click replies and also starts a market
        // intent for the game's store page.
        AlertDialog update = showDialog(() -> NcConfigurationUnity.showMaintenanceInfo("Game", "OnShow", "6", params("{\"appVersion\":\"1.0.2\"}")));
        assertEquals("Notice", shadowOf(update).getTitle().toString());
        assertEquals(3, click(update, DialogInterface.BUTTON_POSITIVE).getJSONObject("data").getInt("service_status"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", store.getDataString());

        // Version 1.0.3 maps to status 4 with a Cancel button. Cancelling replies status 4 and
        // starts no store intent.
        AlertDialog notice = showDialog(() -> NcConfigurationUnity.showMaintenanceInfo("Game", "OnShow", "7", params("{\"appVersion\":\"1.0.3\"}")));
        assertEquals("Notice", shadowOf(notice).getTitle().toString());
        assertEquals("Cancel", notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(4, click(notice, DialogInterface.BUTTON_NEGATIVE).getJSONObject("data").getInt("service_status"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownVersionIsNotFoundOnBothPaths() throws Exception {
        // An unknown version is reported as code 13001 on the new path, under
        // SHOW_MAINTENANCE_INFO for the dialog and GET_MAINTENANCE_INFO for the plain call. The
        // older facade reports 3010 for the same version.
        AlertDialog notFound = showDialog(() -> NcConfigurationUnity.showMaintenanceInfo("Game", "OnShow", "8", params("{\"appVersion\":\"9.9.9\"}")));
        assertEquals("Maintenance", shadowOf(notFound).getTitle().toString());
        assertEquals("No service information was found for this version of the game.", shadowOf(notFound).getMessage().toString());
        assertError(click(notFound, DialogInterface.BUTTON_POSITIVE), NcError.Domain.SHOW_MAINTENANCE_INFO, 13001);

        assertError(reply(() -> NcConfigurationUnity.getMaintenanceInfo("Game", "OnMaintenance", "9", params("{\"appVersion\":\"9.9.9\"}"))),
                NcError.Domain.GET_MAINTENANCE_INFO, 13001);
        assertError(reply(() -> NcMobileSdkUnity.getConfiguration("Game", "OnOldConfig", "10", params("{\"appVersion\":\"9.9.9\"}"))),
                NcError.Domain.GET_CONFIGURATION, 3010);

        AlertDialog oldNotFound = showDialog(() -> NcMobileSdkUnity.showMaintenanceInfo("Game", "OnOldShow", "11", params("{\"appVersion\":\"9.9.9\"}")));
        assertEquals("No service information was found for this version of the game.", shadowOf(oldNotFound).getMessage().toString());
        assertError(click(oldNotFound, DialogInterface.BUTTON_POSITIVE), NcError.Domain.SHOW_MAINTENANCE_INFO, 3010);
    }

    @Test
    public void aKeyNotMadeForTheNativeKeyFailsToDecrypt() throws Exception {
        // The backend restarts with a config whose public_key comes from a new 2048-bit pair,
        // written to a temp file named by the backend.config property. The SDK still holds the
        // private key from initialize, which matches none of it, so the policy key cannot be
        // decrypted. The error is raised under GET_POLICY_KEY.
        backend.stop();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        JSONObject data = Backend.data("config").put("public_key",
                Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        Path file = Files.createTempFile("config", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.config", file.toString());
        backend = Backend.start();
        NcMobileSdk.setConfigurationServerUrl(backend.url());

        assertError(reply(() -> NcConfigurationUnity.getConfiguration("Game", "OnConfig", "12", params("{}"))),
                NcError.Domain.GET_POLICY_KEY, NcError.Error.DECRYPTION_FAIL.getErrorCode());
    }

    @Test
    public void aPolicyEncryptedWithAnotherAppsKeyIsNotReadable() throws Exception {
        // This first call succeeds and leaves GAME-APP-1's key cached in ConfigManager.
        assertTrue(reply(() -> NcConfigurationUnity.getConfiguration("Game", "OnConfig", "13", params("{}"))).getBoolean("result"));
        initialize("GAME-APP-2"); // the key of GAME-APP-1 stays cached; the server encrypts with GAME-APP-2's

        JSONObject reply = reply(() -> NcConfigurationUnity.getConfiguration("Game", "OnConfig", "14", params("{}")));
        assertEquals(NcError.Domain.GET_CONFIGURATION.getDomainCode(), reply.getJSONObject("error").getInt("domain"));
        // A wrong AES key fails the padding check, or (about 1 in 256) yields text that is not JSON.
        assertTrue(reply.toString(), Arrays.asList(NcError.Error.DECRYPTION_FAIL.getErrorCode(),
                NcError.Error.INVALID_JSON_DATA.getErrorCode()).contains(reply.getJSONObject("error").getInt("error")));
    }

    @Test
    public void oldPathGetConfigurationGivesCustomDataAsStringsAndNeedsApiGate() throws Exception {
        // The older path returns a different data set (max_party_size 6, not 4), and every value
        // is a string, booleans included.
        JSONObject all = reply(() -> NcMobileSdkUnity.getConfiguration("Game", "OnOldConfig", "15", params("{}")));
        assertEquals("{\"event_banner\":\"winter_festival\",\"max_party_size\":\"6\",\"pvp_enabled\":\"false\"}",
                all.getJSONObject("data").toString());
        // customFieldKeys filters the old path's data the same way, here down to pvp_enabled.
        JSONObject listed = reply(() -> NcMobileSdkUnity.getConfiguration("Game", "OnOldConfig", "16",
                params("{\"customFieldKeys\":[\"pvp_enabled\"]}")));
        assertEquals("{\"pvp_enabled\":\"false\"}", listed.getJSONObject("data").toString());

        // App version 0.9.0 makes the old-path configuration fail with INVALID_JSON_DATA under
        // GET_CONFIGURATION.
        assertError(reply(() -> NcMobileSdkUnity.getConfiguration("Game", "OnOldConfig", "17", params("{\"appVersion\":\"0.9.0\"}"))),
                NcError.Domain.GET_CONFIGURATION, NcError.Error.INVALID_JSON_DATA.getErrorCode());
    }

    @Test
    public void oldPathGetMaintenanceInfoDecidesFromTheDateWindowsAndTheUpdateType() throws Exception {
        // On the old path, 1.0.1 is maintenance (status 2) with a Korean message, and 1.0.2 is an
        // update (status 3) whose data carries the market landing_url.
        JSONObject maintenance = reply(() -> NcMobileSdkUnity.getMaintenanceInfo("Game", "OnOldMaintenance", "18",
                params("{\"appVersion\":\"1.0.1\",\"languageCode\":\"ko_KR\"}"))).getJSONObject("data");
        assertEquals(2, maintenance.getInt("service_status"));
        assertEquals("1.0.1 서버 점검 중입니다.", maintenance.getString("message"));

        JSONObject update = reply(() -> NcMobileSdkUnity.getMaintenanceInfo("Game", "OnOldMaintenance", "19",
                params("{\"appVersion\":\"1.0.2\"}"))).getJSONObject("data");
        assertEquals(3, update.getInt("service_status"));
        assertEquals("market://details?id=com.example.game", update.getString("landing_url"));
    }

    @Test
    public void oldPathShowMaintenanceInfoShowsTheMaintenanceAndUpdateDialogs() throws Exception {
        AlertDialog maintenance = showDialog(() -> NcMobileSdkUnity.showMaintenanceInfo("Game", "OnOldShow", "20", params("{\"appVersion\":\"1.0.1\"}")));
        assertEquals("Maintenance", shadowOf(maintenance).getTitle().toString());
        assertEquals("Version 1.0.1 servers are under maintenance.", shadowOf(maintenance).getMessage().toString());
        // The old path's maintenance reply data holds only service_status, with no message fields.
        assertEquals("{\"service_status\":2}", click(maintenance, DialogInterface.BUTTON_POSITIVE).getJSONObject("data").toString());

        // On the old path, version 1.0.3 confirms with the positive button, replying status 4 and
        // opening the store. On the new path, status 4 came from Cancel and opened nothing.
        AlertDialog select = showDialog(() -> NcMobileSdkUnity.showMaintenanceInfo("Game", "OnOldShow", "21", params("{\"appVersion\":\"1.0.3\"}")));
        assertEquals("Notice", shadowOf(select).getTitle().toString());
        assertEquals(4, click(select, DialogInterface.BUTTON_POSITIVE).getJSONObject("data").getInt("service_status"));
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
