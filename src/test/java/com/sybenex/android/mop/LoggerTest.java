/*
 * Sends map logs through NcLoggerUnity bridge lines and checks where each one ends up: in the
 * bridge reply, in the logs the server side kept in LogRoutes.LOGS, or as files in the ncmaplog
 * folder under the app's files directory. An accepted log leaves no file, while a refused or
 * unsent one stays on disk. setNetwork, setEnvironment and setConfiguration decide which of these
 * happens and how files are split or dropped. Latency logs also need login() and the
 * latency_regions list in the webutil data.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.backend.Backend;
import standin.backend.LogRoutes;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest extends WebUtilTestBase {

    /**
     * Returns the index-th kept log, reading under the list's own lock, which is the same monitor
     * any synchronized writer of LogRoutes.LOGS holds.
     */
    private JSONObject kept(int index) {
        synchronized (LogRoutes.LOGS) {
            return LogRoutes.LOGS.get(index);
        }
    }

    /**
     * Sorts the names because File.list gives no fixed order, and the tests compare the whole
     * array as a string such as [map_0.log_0, map_1.log_0].
     */
    private String[] logFiles() {
        String[] names = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ncmaplog").list();
        Arrays.sort(names);
        return names;
    }

    /**
     * Offline, both the active network and the mobile network are cleared. Online, the current
     * active network is set for both. Wi-Fi is cleared in either case.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(manager).setActiveNetworkInfo(connected ? manager.getActiveNetworkInfo() : null);
        org.robolectric.Shadows.shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, connected ? manager.getActiveNetworkInfo() : null);
        org.robolectric.Shadows.shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    @Test
    public void logsCarryTheUserPropertiesToTheServer() throws Exception {
        // The user id, level and group are set first so the install log sent after them carries
        // them in its info block.
        run("NcLoggerUnity.setUserId [\"player-7\"]");
        run("NcLoggerUnity.setUserLevel [12]");
        run("NcLoggerUnity.setUserGroup [\"guild\", \"member-3\"]");
        // The fourth argument carries key=value user fields, and the test expects grade to arrive
        // in user_s as gold.
        run("NcLoggerUnity.sendInstallLog [\"Game\", \"OnLog\", \"1\", \"grade=Z29sZA==\", \"\"]");
        assertTrue(lastReply().getBoolean("result"));

        JSONObject install = kept(0);
        assertEquals(1001, install.getInt("logid"));
        assertEquals(36, install.getJSONObject("install").getString("adid").length());
        assertEquals("gold", install.getJSONObject("user_s").getString("grade"));
        JSONObject info = install.getJSONObject("info");
        assertEquals("player-7", info.getString("uid"));
        assertEquals(12, info.getInt("ulv"));
        assertEquals("member-3", info.getString("ug2"));
        // An accepted log leaves nothing in the ncmaplog folder.
        assertEquals(0, logFiles().length);
    }

    @Test
    public void latencyLogPingsAServerFromTheListAfterSignIn() throws Exception {
        // Without a session the chain ends with INVALID_SESSION, and a later try is not a duplicate.
        run("NcLoggerUnity.sendLatencyLog [\"Game\", \"OnLatency\", \"1\", \"\"]");
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), lastReply().getJSONObject("error").getInt("error"));

        login();
        run("NcLoggerUnity.sendLatencyLog [\"Game\", \"OnLatency\", \"2\", \"\"]");
        assertTrue(lastReply().toString(), lastReply().getBoolean("result"));
        JSONObject latency = kept(0).getJSONObject("latency");
        assertEquals("KR", latency.getString("country"));
        assertTrue(latency.getString("target").matches("kr|jp|us"));
        assertTrue(latency.getDouble("httpvalue") >= 0);

        // A third call in the same session is refused as DUPLICATED_EXECUTION. The second call was
        // not refused, because it followed only a failed try.
        run("NcLoggerUnity.sendLatencyLog [\"Game\", \"OnLatency\", \"3\", \"\"]");
        assertEquals(NcError.Error.DUPLICATED_EXECUTION.getErrorCode(), lastReply().getJSONObject("error").getInt("error"));
    }

    @Test
    public void latencyListWithoutServersIsNoData() throws Exception {
        File seed = File.createTempFile("webutil", ".json");
        // Writes the webutil data, with latency_regions replaced by an empty array, to a temporary
        // file and points backend.webutil at it. stop() and start() then bring the host up again
        // so that the new data is used.
        Files.write(seed.toPath(), Backend.data("webutil").put("latency_regions", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.webutil", seed.getPath());
        try {
            stop();
            start();
            login();
            run("NcLoggerUnity.sendLatencyLog [\"Game\", \"OnLatency\", \"1\", \"\"]");
            assertEquals(NcError.Error.NO_DATA.getErrorCode(), lastReply().getJSONObject("error").getInt("error"));
        } finally {
            // Cleared in finally so that later tests do not read this file, even when this test
            // fails.
            System.clearProperty("backend.webutil");
        }
    }

    @Test
    public void logsRefusedByTheServerStayWithAnErrorCount() throws Exception {
        run("NcLoggerUnity.sendCustomLog [\"Game\", \"OnLog\", \"1\", \"\", \"quest\", \"\", \"\", \"\", \"\", \"\", true]");
        JSONObject error = lastReply().getJSONObject("error");
        assertEquals(NcError.Error.NETWORK_ERROR.getErrorCode(), error.getInt("error"));
        assertEquals("Map server error:" + LogRoutes.INVALID_LOG, error.getString("message"));
        // The refused log stays on disk as map_0.log_1. Logs stored offline in the next test end
        // in log_0, so the trailing number differs for a refused log.
        assertEquals("[map_0.log_1]", Arrays.toString(logFiles()));
        assertTrue(LogRoutes.LOGS.isEmpty());
    }

    @Test
    public void environmentsMaxCountSplitsTheLogFiles() throws Exception {
        // A max count of 1 puts each end log in its own file, so two offline end logs give map_0
        // and map_1.
        run("NcMobileSdkUnity.setEnvironment [\"{\\\"map_log_max_count\\\":\\\"1\\\"}\"]");
        setNetwork(false);
        run("NcLoggerUnity.sendEndLog [\"Game\", \"OnLog\", \"1\", \"\", \"\"]");
        run("NcLoggerUnity.sendEndLog [\"Game\", \"OnLog\", \"2\", \"\", \"\"]");
        // The count goes back to 100 before the assertion, so a failing check does not leave the
        // limit of 1 in place for later tests.
        run("NcMobileSdkUnity.setEnvironment [\"{\\\"map_log_max_count\\\":\\\"100\\\"}\"]");
        assertEquals("[map_0.log_0, map_1.log_0]", Arrays.toString(logFiles()));
    }

    @Test
    public void storageLimitAndOverflowPolicy() throws Exception {
        assertFalse((Boolean) run("NcLoggerUnity.setConfiguration [\"{\\\"Params\\\":{\\\"parameters\\\":{\\\"log_overflow_policy\\\":2}}}\"]"));
        assertTrue((Boolean) run("NcLoggerUnity.setConfiguration [\"{\\\"Params\\\":{\\\"parameters\\\":{\\\"log_limit_size\\\":1,\\\"log_overflow_policy\\\":1}}}\"]"));

        // Offline, an old log file fills the folder to 100 bytes under the 1 MB limit.
        setNetwork(false);
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ncmaplog");
        folder.mkdirs();
        try (RandomAccessFile old = new RandomAccessFile(new File(folder, "map_0.log_0"), "rw")) {
            // 1024 * 1024 - 100 is 1,048,476 bytes, so any new log longer than 100 bytes would
            // pass the 1 MB limit.
            old.setLength(1024 * 1024 - 100);
        }
        // Policy 1 (keep what is stored): the new log would pass the limit, so it is not stored.
        run("NcLoggerUnity.sendEndLog [\"Game\", \"OnLog\", \"1\", \"\", \"\"]");
        assertEquals(NcError.Error.NETWORK_NO_CONNECTION.getErrorCode(), lastReply().getJSONObject("error").getInt("error"));
        assertEquals(1024 * 1024 - 100, new File(folder, "map_0.log_0").length());

        // Policy 0 (drop the oldest): the old file goes and the new log is stored.
        assertTrue((Boolean) run("NcLoggerUnity.setConfiguration [\"{\\\"Params\\\":{\\\"parameters\\\":{\\\"log_overflow_policy\\\":0}}}\"]"));
        run("NcLoggerUnity.sendEndLog [\"Game\", \"OnLog\", \"2\", \"\", \"\"]");
        // The new end log takes the name map_0.log_0 and is far smaller than the old file, which
        // shows the old file was dropped.
        assertTrue(new File(folder, "map_0.log_0").length() < 1000);
    }

    @Test
    public void campaignLogsWithBadParametersAnswerWithAnError() throws Exception {
        // These campaign calls take the callback id as the fourth argument, after the Params JSON.
        // A Params holding only campaignId is refused with result false.
        run("NcLoggerUnity.sendCampaignViewLog [\"Game\", \"OnLog\", \"{\\\"Params\\\":{\\\"campaignId\\\":\\\"cmp-1\\\"}}\", \"7\"]");
        assertEquals("7", lastReply().getString("_callbackId"));
        assertFalse(lastReply().getBoolean("result"));
        // Unparsable Params also give result false, still sent with callback id 8.
        run("NcLoggerUnity.sendCampaignClickLog [\"Game\", \"OnLog\", \"{not json\", \"8\"]");
        assertEquals("8", lastReply().getString("_callbackId"));
        assertFalse(lastReply().getBoolean("result"));
    }
}
