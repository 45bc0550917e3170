/*
 * Times one logged action: sendStartLog stamps the start, and each sendEndLog overload reduces its
 * input to a result code and an optional error string before handing both to sendEndLog(int,
 * String). Every step first checks the environment's action-log switch. The last step also needs a
 * recorded start, so an end call with no prior start does nothing.
 */
package com.sybenex.android.mop.internal;

import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.api.NcJSONObject;

public class ActionLogHandler {

    public static final int LOG_TYPE_POINT = 1;
    public static final int LOG_TYPE_SECTION = 2;
    public static final int LOG_RESULT_ERROR = 0;
    public static final int LOG_RESULT_SUCCESS = 1;

    private int mLogType;
    private String mAction;
    /**
     * Boxed so that null can mean no start was recorded; sendEndLog(int, String) returns early in
     * that case.
     */
    private Long mCreatedAt;

    public ActionLogHandler(int logType, String action) {
        this.mLogType = logType;
        this.mAction = action;
    }

    public void sendStartLog() {
        if (!NcEnvironment.get().getEnableActionLog()) {
            return;
        }

        try {
            mCreatedAt = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    public void sendEndLog(NcJSONObject more) {
        if (!NcEnvironment.get().getEnableActionLog()) {
            return;
        }

        try {
            int result = LOG_RESULT_SUCCESS;
            String errorStr = null;
            // Any non-null payload counts as an error; a null payload gives LOG_RESULT_SUCCESS
            // with no error string.
            if (more != null) {
                result = LOG_RESULT_ERROR;
                errorStr = more.toString();
            }
            this.sendEndLog(result, errorStr);
        } catch (Exception e) {
        }
    }

    public void sendEndLog(NcResult result) {
        if (!NcEnvironment.get().getEnableActionLog()) {
            return;
        }

        try {
            int logResult = LOG_RESULT_SUCCESS;
            String more = null;
            // A null result throws here, and the empty catch below swallows it, so no end log
            // runs.
            if (result.hasError()) {
                logResult = LOG_RESULT_ERROR;
                more = result.getError().toString();
            }
            this.sendEndLog(logResult, more);
        } catch (Exception e) {
        }
    }

    public void sendEndLog(int result, String more) {
        if (!NcEnvironment.get().getEnableActionLog() || mCreatedAt == null) {
            return;
        }

        // nothing is sent here
    }
}
