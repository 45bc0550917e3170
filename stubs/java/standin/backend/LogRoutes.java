package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in backend: the logger's endpoints. The MAP log upload (from a session, or an app token for
 * logs sent without one) (it keeps each entry it accepted), the geolocation and the latency server list
 * whose targets point back here, and a target's ping page.
 */
public class LogRoutes {

    /** A log entry the stand-in refuses: the code the SDK reads from the error text. */
    public static final int INVALID_LOG = 80004;

    /** Every log entry the stand-in accepted since it started, in order. */
    public static final List<JSONObject> LOGS = new ArrayList<>();

    static void register(final Backend b) {
        final JSONObject seed = Backend.data("webutil");
        synchronized (LOGS) {
            LOGS.clear();
        }

        b.on("POST", "/logs/v1\\.0/([^/]+)/logs", call -> {
            if (call.token == null || !b.appTokens.contains(call.token)) {
                b.session(call);
            }
            JSONArray entries = call.params.optJSONArray("log");
            if (entries == null || entries.length() == 0) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, new JSONObject().put("code", INVALID_LOG).toString());
            }
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                JSONObject custom = entry.optJSONObject("custom");
                if (!entry.has("logid") || !entry.has("seq") || entry.optJSONObject("info") == null
                        || custom != null && custom.optString("nm").isEmpty()) {
                    throw new Backend.Fail(Backend.INVALID_PARAMETER,
                            new JSONObject().put("code", INVALID_LOG).put("seq", entry.opt("seq")).toString());
                }
            }
            StringBuilder kept = new StringBuilder();
            synchronized (LOGS) {
                for (int i = 0; i < entries.length(); i++) {
                    LOGS.add(entries.getJSONObject(i));
                    kept.append(" ").append(entries.getJSONObject(i).opt("logid"));
                }
            }
            System.out.println("(stand-in kept logs" + kept + ")");
            return new JSONObject();
        });

        b.on("GET", "/geolocations/v1\\.0/me", call -> {
            b.session(call);
            return new JSONObject(seed.optJSONObject("geolocation").toString());
        });

        b.on("GET", "/latency", call -> {
            JSONArray list = new JSONArray();
            JSONArray regions = seed.optJSONArray("latency_regions");
            for (int i = 0; regions != null && i < regions.length(); i++) {
                list.put(new JSONObject().put("region_code", regions.getString(i))
                        .put("url", "http://" + call.header("Host") + "/ping/" + regions.getString(i))
                        .put("ping", true).put("http_ping", true));
            }
            return new JSONObject().put("target_server_list", list);
        });

        b.on("GET", "/ping/([^/]+)", call -> new JSONObject().put("region_code", call.match.group(1)));
    }
}
