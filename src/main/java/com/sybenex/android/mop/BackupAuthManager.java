/*
 * Sends the backup-authentication calls to the server, using the stored session as the access
 * token. All eight operations go through request with a method code, a formatted path, an optional
 * JSON body and their own error domain, so one response path serves them all. A success hands back
 * the response data. A failure first goes through checkSessionError and is then turned into an
 * error result for that operation's domain.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

/**
 * Client side of backup authentication, written from its callers in NcBackupAuth on the
 * Constants.ApiUri.BACKUP_AUTH_* paths. Each call needs a session, sends the caller's parameters
 * (and, for a finish step, the token) and passes the response data to the callback unchanged.
 */
class BackupAuthManager extends BaseManager {

    private static volatile BackupAuthManager mInstance = null;

    public static BackupAuthManager get() {
        if (mInstance == null) {
            synchronized (BackupAuthManager.class) {
                if (mInstance == null) {
                    mInstance = new BackupAuthManager();
                }
            }
        }

        return mInstance;
    }

    private BackupAuthManager() {
    }

    /**
     * The two read operations pass method 0 and no body. The six start and finish steps pass
     * method 1 and a body built by body().
     */
    void getAuthTypes(final NcCallback callback) {
        request(0, Constants.ApiUri.BACKUP_AUTH_MY_AUTH_TYPES, null, NcError.Domain.BACKUP_AUTH_GET_AUTH_TYPES, callback);
    }

    /**
     * serviceType fills the placeholder in the path pattern through String.format.
     */
    void getAuthTypeInfo(final String serviceType, final NcCallback callback) {
        request(0, String.format(Constants.ApiUri.BACKUP_AUTH_GET_AUTH_TYPE_INFO, serviceType), null,
                NcError.Domain.BACKUP_AUTH_GET_AUTH_TYPE_INFO, callback);
    }

    /**
     * Start steps pass a null token to body(), so the request body holds only the caller's
     * parameters.
     */
    void startBackupAuthRegistration(final String serviceType, final Map<String, Object> parameters, final NcCallback callback) {
        request(1, String.format(Constants.ApiUri.BACKUP_AUTH_REGISTER_START, serviceType), body(parameters, null),
                NcError.Domain.START_BACKUP_AUTH_REGISTRATION, callback);
    }

    /**
     * Finish steps pass the given token to body(), which adds it under the key "token" after
     * copying the caller's parameters.
     */
    void finishBackupAuthRegistration(final String token, final String serviceType, final Map<String, Object> parameters,
                                      final NcCallback callback) {
        request(1, String.format(Constants.ApiUri.BACKUP_AUTH_REGISTER_FINISH, serviceType), body(parameters, token),
                NcError.Domain.FINISH_BACKUP_AUTH_REGISTRATION, callback);
    }

    void startBackupAuthAuthentication(final String serviceType, final Map<String, Object> parameters, final NcCallback callback) {
        request(1, String.format(Constants.ApiUri.BACKUP_AUTH_START, serviceType), body(parameters, null),
                NcError.Domain.START_BACKUP_AUTH_AUTHENTICATION, callback);
    }

    void finishBackupAuthAuthentication(final String token, final String serviceType, final Map<String, Object> parameters,
                                        final NcCallback callback) {
        request(1, String.format(Constants.ApiUri.BACKUP_AUTH_FINISH, serviceType), body(parameters, token),
                NcError.Domain.FINISH_BACKUP_AUTH_AUTHENTICATION, callback);
    }

    void startBackupAuthUnregistration(final String serviceType, final Map<String, Object> parameters, final NcCallback callback) {
        request(1, String.format(Constants.ApiUri.BACKUP_AUTH_DELETE_START, serviceType), body(parameters, null),
                NcError.Domain.START_BACKUP_AUTH_UNREGISTRATION, callback);
    }

    void finishBackupAuthUnregistration(final String token, final String serviceType, final Map<String, Object> parameters,
                                        final NcCallback callback) {
        request(1, String.format(Constants.ApiUri.BACKUP_AUTH_DELETE_FINISH, serviceType), body(parameters, token),
                NcError.Domain.FINISH_BACKUP_AUTH_UNREGISTRATION, callback);
    }

    /**
     * Copies each map entry into a new JSON object, then adds the token when it is not null.
     * parameters must not be null, because its keySet is read directly. An empty map gives an
     * empty body, or a body holding only the token.
     */
    private NcJSONObject body(final Map<String, Object> parameters, final String token) {
        NcJSONObject requestBody = new NcJSONObject();
        for (String key : parameters.keySet()) {
            requestBody.put(key, parameters.get(key));
        }
        if (token != null) {
            requestBody.put("token", token);
        }
        return requestBody;
    }

    private void request(final int method, final String api, final NcJSONObject requestBody,
                         final NcError.Domain domain, final NcCallback callback) {
        // A null or empty stored session sends nothing, and the callback is handed to
        // logoutInternalWithCallback with this call's error domain.
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(domain, callback);
            return;
        }

        // Each call wraps a newly read session in a SESSION-type token, so it uses whatever
        // session is stored at call time.
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcHttpRequest request = new NcHttpRequest(method, api, requestBody, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // callback may be null; in that case the request is still sent and its result is
                // dropped.
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(HttpResponse error) {
                // The callback receives the HttpResponse that checkSessionError passes to its
                // completion, not necessarily the error object received here.
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(domain, error));
                        }
                    }
                });
            }
        });
        request.execute();
    }
}
