/*
 * Runs an NcHttpRequest inside an action-log section named by the caller. When logging is enabled,
 * execute creates a fresh section-type ActionLogHandler and stamps its start before delegating to
 * the parent. onResponse then passes the response object to that handler's end log before
 * returning the parent's result. The constructors only forward their arguments to the matching
 * parent constructors and store the name.
 */
package com.sybenex.android.mop.internal;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;

import org.json.JSONObject;

public class ActionLogHttpRequest extends NcHttpRequest {

    private ActionLogHandler mActionLogHandler;
    /**
     * Log name given to the handler that each execute creates.
     */
    private String mAction;

    public ActionLogHttpRequest(String log_name, int method, NcHttpRequest.UrlFormatWithSession urlFormat, JSONObject params, NcAccessToken accessToken,
                                BaseHttpRequest.Listener listener) {
        super(method, urlFormat, params, accessToken, listener);
        this.mAction = log_name;
    }

    public ActionLogHttpRequest(String log_name, int method, String url, JSONObject params, NcAccessToken accessToken, BaseHttpRequest.Listener listener) {
        super(method, url, params, accessToken, listener);
        this.mAction = log_name;
    }

    public ActionLogHttpRequest(String log_name, int method, String url, JSONObject params, NcAccessToken accessToken, Integer timeout, BaseHttpRequest.Listener listener) {
        super(method, url, params, accessToken, timeout, listener);
        this.mAction = log_name;
    }

    public ActionLogHttpRequest(String log_name, int method, String url, JSONObject params, NcAccessToken accessToken, Integer timeout, BaseHttpRequest.ResponseType responseType, BaseHttpRequest.Listener listener) {
        super(method, url, params, accessToken, timeout, responseType, listener);
        this.mAction = log_name;
    }

    public ActionLogHttpRequest(String log_name, int method, String url, JSONObject params, NcAccessToken accessToken, Integer timeout, BaseHttpRequest.ResponseType responseType, int retryCount, BaseHttpRequest.Listener listener) {
        super(method, url, params, accessToken, timeout, responseType, retryCount, listener);
        this.mAction = log_name;
    }

    @Override
    public void execute() {
        // Cleared first so that, with logging now off, a handler from an earlier execute is not
        // reused and onResponse skips the end log.
        mActionLogHandler = null;
        if (NcEnvironment.get().getEnableActionLog()) {
            // A new handler for each run keeps the start stamp tied to this execution.
            mActionLogHandler = new ActionLogHandler(ActionLogHandler.LOG_TYPE_SECTION, mAction);
            mActionLogHandler.sendStartLog();
        }
        super.execute();
    }

    @Override
    public HttpResponse onResponse(NcJSONObject request, NcJSONObject response) {
        // The switch is read again because it may have changed since execute; the null check
        // covers runs where no handler was made.
        if (NcEnvironment.get().getEnableActionLog() && mActionLogHandler != null) {
            // The end log runs before the parent handles the response, so it is recorded whatever
            // the parent returns.
            mActionLogHandler.sendEndLog(response);
        }
        return super.onResponse(request, response);
    }

}
