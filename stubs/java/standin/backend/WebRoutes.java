/*
 * Registers SSO, page and upload handlers on a Backend, then runs LogRoutes.register. /login/sso
 * removes an authn token from both the local set and the Backend's map, so the token is used up on
 * its first use, even when return_url is then missing. An upload is judged by the first multipart
 * part named attachment with a filename. Its extension must appear in upload_types, and its size
 * must not exceed upload_max_bytes, which defaults to 1048576.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in backend: the web view's endpoints. An authn token for the SSO step, the login web's
 * /login/sso (it takes the token once and redirects to return_url), plain pages under /web/ (with a
 * link that logs out), and
 * the inquiry upload (multipart, file part "attachment"). The logger's endpoints are in LogRoutes.
 */
public class WebRoutes {

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    static void register(final Backend b) {
        final JSONObject seed = Backend.data("webutil");
        final Set<String> ssoTokens = new HashSet<>();

        b.on("POST", "/sessions/v1\\.0/authn_token", call -> {
            Backend.Session session = b.session(call);
            if (call.params.optString("app_id").isEmpty()) {
                throw new Backend.Fail(Backend.INVALID_PARAMETER, "app_id is required");
            }
            String token = b.issueAuthnToken(session.account, session.providerCode);
            ssoTokens.add(token);
            return new JSONObject().put("authn_token", token);
        });

        b.on("GET", "/login/sso", call -> {
            String token = call.param("authn_token");
            String returnUrl = call.param("return_url");
            if (token == null || !ssoTokens.remove(token) || b.authnTokens.remove(token) == null) {
                return new Backend.Raw(401, "text/html;charset=UTF-8", "<html><body>invalid authn token</body></html>");
            }
            if (returnUrl == null || returnUrl.isEmpty() || call.param("app_id") == null) {
                return new Backend.Raw(400, "text/html;charset=UTF-8", "<html><body>app_id and return_url are required</body></html>");
            }
            return new Backend.Raw(302, "text/html;charset=UTF-8", "").header("Location", returnUrl);
        });

        b.on("GET", "/web/([^/?]+)", call -> new Backend.Raw(200, "text/html;charset=UTF-8",
                "<html><body><h1>" + call.match.group(1) + "</h1><a href=\"ncmop://logout\">Log out</a></body></html>"));

        b.on("POST", "/web/upload", call -> {
            String type = call.header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (type == null || !type.startsWith("multipart/form-data") || at < 0) {
                return new JSONObject().put("successed", "INVALID_REQUEST");
            }
            String boundary = "--" + type.substring(at + 9).trim();
            String body = new String(call.body, StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(end < 0 ? "" : part.substring(0, end));
                if (!name.find() || !"attachment".equals(name.group(1)) || name.group(3) == null) {
                    continue;
                }
                String fileName = name.group(3);
                int size = part.length() - end - 4 - 2;
                String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
                JSONArray types = seed.optJSONArray("upload_types");
                if (types == null || !types.toString().contains("\"" + extension + "\"")) {
                    return new JSONObject().put("successed", "INVALID_FILE_TYPE");
                }
                if (size > seed.optLong("upload_max_bytes", 1048576)) {
                    return new JSONObject().put("successed", "EXCEED_FILE_SIZE");
                }
                String id = b.newId("F");
                return new JSONObject().put("successed", "true").put("file_id", id).put("file_name", fileName)
                        .put("file_size", size)
                        .put("file_url", "http://" + call.header("Host") + "/web/files/" + URLEncoder.encode(id, "UTF-8"));
            }
            return new JSONObject().put("successed", "INVALID_REQUEST");
        });

        LogRoutes.register(b);
    }
}
