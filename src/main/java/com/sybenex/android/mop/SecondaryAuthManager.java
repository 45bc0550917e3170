/*
 * Runs device-bound secondary authentication against the server as chains of start and finish HTTP
 * requests, and reports each outcome to the caller through an NcCallback. Register, verify and
 * unregister each send a start request first. A background AsyncTask then builds a signatures
 * body, and the finish request is sent from onPostExecute. Each signature is an HMAC-SHA256 chain
 * over a device identifier, keyed by a stored initialization vector and, during verification, a
 * rolling nonce. NcPreference keeps the device id, initialization vector and nonce for each game
 * account; registration writes them, and later calls read them and advance the nonce.
 */
package com.sybenex.android.mop;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.iid.a_2;
import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through get(); it keeps no per-request fields, so every flow
 * reads its shared state from NcPreference on each call.
 */
class SecondaryAuthManager extends BaseManager {
    /**
     * Sent as device_type in the register start body; it is kept as a string because it is put
     * into the JSON as is.
     */
    private static final String DEVICE_AUTH_TYPE_ANDROID = "2";

    /**
     * volatile so that a thread passing the unlocked check in get() sees a fully constructed
     * instance.
     */
    private static volatile SecondaryAuthManager mInstance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the outer check from each creating an
     * instance.
     */
    public static SecondaryAuthManager get() {
        if (mInstance == null) {
            synchronized (SecondaryAuthManager.class) {
                if (mInstance == null) {
                    mInstance = new SecondaryAuthManager();
                }
            }
        }

        return mInstance;
    }

    private static final String TAG = "SecondaryAuthManager";

    /**
     * Private so that get() is the only way to obtain the instance.
     */
    private SecondaryAuthManager() {
    }

    /**
     * Two-step registration: the start response supplies device_id, signature_ids and
     * initialization_vector, and registerDeviceFinishInternal turns them into the finish request.
     * On success the caller receives data that holds only device_id.
     */
    void registerDevice(final String deviceToken, final String alias, final NcCallback callback) {
        String session = NcPreference.getSession();
        // Without a session, nothing is sent: logoutInternalWithCallback handles the callback, and
        // the method returns at once.
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.SECONDARY_AUTH_REGISTER_DEVICE, callback);
            return;
        }

        // Only the start request uses this token; the finish step reads the session again when it
        // runs.
        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject requestBody = new NcJSONObject();
        requestBody.put("device_type", DEVICE_AUTH_TYPE_ANDROID);
        requestBody.put("token", deviceToken);

        NcHttpRequest startRequest =
                new NcHttpRequest(1, "/secondary_auth/v1.0/my/devices/register;start", requestBody,
                        accessToken, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {

                        NcJSONObject jsonObject = response.getData();

                        // A success with no data cannot drive the finish step, so it is reported
                        // as INVALID_RESPONSE_DATA and the chain stops here.
                        if (jsonObject == null) {
                            if (callback != null) {

                                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_REGISTER_DEVICE,
                                        NcError.Error.INVALID_RESPONSE_DATA,
                                        "SECONDARY_AUTH_REGISTER_DEVICE_START(/secondary_auth/v1.0/my/devices/register;start) API response value is null"));
                            }
                            return;
                        }

                        // The start response object is handed over whole; the finish step reads
                        // device_id, signature_ids and initialization_vector from it.
                        registerDeviceFinishInternal(alias, jsonObject, new BaseHttpRequest.Listener() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                                }
                            }

                            @Override
                            public void onError(HttpResponse error) {
                                // Finish errors have already been through checkSessionError inside
                                // registerDeviceFinishInternal, and are checked once more here
                                // before being wrapped as an error result.
                                checkSessionError(error, new CheckSessionCallback() {
                                    @Override
                                    public void onCompleted(final HttpResponse error) {
                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.
                                                    buildError(NcError.Domain.SECONDARY_AUTH_REGISTER_DEVICE, error));
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        // Start failures go through the session check before the caller sees them
                        // as an error in the register domain.
                        checkSessionError(error, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse error) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_REGISTER_DEVICE, error));
                                }
                            }
                        });
                    }
                });
        // Returns right after queuing the request; the callback fires later from one of the
        // listeners.
        startRequest.execute();
    }

    /**
     * Signs with the server-issued initialization vector and no nonce, so each signature is a
     * single HMAC. Device id, initialization vector and nonce are stored only after the finish
     * request succeeds, so a failed finish leaves any earlier stored values as they were.
     */
    private void registerDeviceFinishInternal(final String alias, final NcJSONObject jsonObject,
                                              final BaseHttpRequest.Listener listener) {
        final String session = NcPreference.getSession();
        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        // Building the signatures can call AdvertisingIdClient.getAdvertisingIdInfo, which blocks
        // and must not run on the main thread. The request is therefore built in doInBackground
        // and sent from onPostExecute.
        new AsyncTask<Void, Void, NcJSONObject>() {
            @Override
            protected NcJSONObject doInBackground(Void... params) {
                NcJSONObject requestBody = new NcJSONObject();
                // signature_ids lists the identifiers the server asks for; makeSignatures leaves
                // out any id it cannot produce a value for.
                requestBody.put("signatures", makeSignatures(jsonObject.optJSONArray("signature_ids"),
                        jsonObject.optString("initialization_vector"), null));
                requestBody.put("description", alias);

                return requestBody;
            }

            @Override
            protected void onPostExecute(NcJSONObject jsonObject1) {
                // The device id issued by the start response goes into the finish path.
                String REGISTER_DEVICE_FINISH = String.format("/secondary_auth/v1.0/my/devices/%s/register;finish",
                        jsonObject.optString("device_id"));

                NcHttpRequest finishRequest =
                        new NcHttpRequest(1, REGISTER_DEVICE_FINISH, jsonObject1,
                                accessToken, new BaseHttpRequest.Listener() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                // All three values are keyed by the current game account id, so
                                // authenticateDevice and unregisterDevice for the same account can
                                // find them.
                                NcPreference.putDeviceAuthInitializationVector(
                                        NcPreference.getGameAccountId(), jsonObject.optString("initialization_vector"));
                                NcPreference.putDeviceAuthDeviceId(
                                        NcPreference.getGameAccountId(), jsonObject.optString("device_id"));
                                // The nonce starts out equal to the initialization vector. Each
                                // later successful verify or device-auth finish replaces it with
                                // toHmacSHA256(nonce, nonce_key). Example: after registration
                                // nonce = IV; a verify with nonce_key K1 stores toHmacSHA256(IV,
                                // K1); the next one with K2 stores toHmacSHA256(that, K2).
                                NcPreference.putDeviceAuthNonce(NcPreference.getGameAccountId(),
                                        jsonObject.optString("initialization_vector"));

                                if (listener != null) {
                                    // APIs that use response.getData() return (device_id)
                                    NcJSONObject responseData = new NcJSONObject();
                                    // The server's finish response data is swapped for an object
                                    // holding only device_id, which is what the caller's success
                                    // result carries.
                                    responseData.put("device_id", jsonObject.optString("device_id"));
                                    response.setData(responseData);

                                    listener.onResponse(response);
                                }
                            }

                            @Override
                            public void onError(HttpResponse error) {
                                checkSessionError(error, new CheckSessionCallback() {
                                    @Override
                                    public void onCompleted(HttpResponse error) {
                                        if (listener != null) {
                                            listener.onError(error);
                                        }
                                    }
                                });
                            }
                        });
                finishRequest.execute();
            }
        }.execute();
    }

    /**
     * Verifies the registered device for apiSession. It needs a stored device id, sends the verify
     * start, then sends a finish signed with the next nonce. A success result carries no data.
     */
    void authenticateDevice(final String apiSession, final NcCallback callback) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.SECONDARY_AUTH_AUTHENTICATE_DEVICE, callback);
            return;
        }

        final String deviceId = NcPreference.getDeviceAuthDeviceId(NcPreference.getGameAccountId());
        // An empty id means no registration has completed for this account, or the id was removed
        // by error 9004 or by unregistering this device. It is reported as DEVICE_ID_NOT_FOUND
        // without any request.
        if (TextUtils.isEmpty(deviceId)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_AUTHENTICATE_DEVICE,
                        NcError.Error.DEVICE_ID_NOT_FOUND));
            }
            return;
        }

        final String authDeviceStartApi =
                String.format("/secondary_auth/v1.0/my/devices/%s/verify;start", deviceId);

        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject requestBody = new NcJSONObject();
        // apiSession is sent in both the start body and the finish body.
        requestBody.put("session_id", apiSession);

        NcHttpRequest startRequest =
                new NcHttpRequest(1, authDeviceStartApi, requestBody,
                        accessToken, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {

                        NcJSONObject jsonObject = response.getData();

                        // Without start data there is no nonce_key or signature_ids to sign with,
                        // so the flow stops with INVALID_RESPONSE_DATA.
                        if (jsonObject == null) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_AUTHENTICATE_DEVICE,
                                        NcError.Error.INVALID_RESPONSE_DATA,
                                        "SECONDARY_AUTH_VERIFY_DEVICE_START(/secondary_auth/v1.0/my/devices/%s/verify;start) API response value is null"));
                            }
                            return;
                        }

                        // The start response supplies nonce_key and signature_ids; the stored
                        // initialization vector and nonce supply the keys.
                        finishAuthenticateDeviceInternal(deviceId, apiSession, jsonObject,
                                new BaseHttpRequest.Listener() {
                                    @Override
                                    public void onResponse(HttpResponse response) {
                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildSuccess());
                                        }
                                    }

                                    // The error has already been through checkSessionError (and
                                    // the 9004 handling) inside the finish step, so it is wrapped
                                    // without another check.
                                    @Override
                                    public void onError(HttpResponse error) {
                                        if (callback != null) {
                                            callback.onCompleted(
                                                    NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_AUTHENTICATE_DEVICE, error));
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        checkSessionError(error, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse error) {
                                if (callback != null) {
                                    callback.onCompleted(
                                            NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_AUTHENTICATE_DEVICE, error));
                                }
                            }
                        });
                    }
                });
        startRequest.execute();
    }

    /**
     * The next nonce is computed before sending, but it is stored only when the server accepts the
     * finish. A failed attempt therefore keeps the old nonce, and a retry derives from the same
     * value.
     */
    private void finishAuthenticateDeviceInternal(final String deviceId, final String apiSession, final NcJSONObject jsonObject,
                                                  final BaseHttpRequest.Listener listener) {
        final String session = NcPreference.getSession();
        final String DEVICE_AUTH_FINISH = String.format("/secondary_auth/v1.0/my/devices/%s/verify;finish", deviceId);
        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        // nextNonce = toHmacSHA256(stored nonce, nonce_key). It is computed on the calling thread
        // and captured for both the signatures and the later store.
        final String nextNonce = Utils.toHmacSHA256(NcPreference.getDeviceAuthNonce(NcPreference.getGameAccountId()),
                jsonObject.optString("nonce_key"));

        new AsyncTask<Void, Void, NcJSONObject>() {
            @Override
            protected NcJSONObject doInBackground(Void... params) {
                // setup request body
                NcJSONObject requestBody = new NcJSONObject();
                requestBody.put("session_id", apiSession);
                // Each signature here gets the second HMAC round with nextNonce, which ties it to
                // this round's nonce_key.
                requestBody.put("signatures", makeSignatures(jsonObject.optJSONArray("signature_ids"),
                        NcPreference.getDeviceAuthInitializationVector(NcPreference.getGameAccountId()), nextNonce));

                return requestBody;
            }

            @Override
            protected void onPostExecute(NcJSONObject jsonObject1) {
                NcHttpRequest finishRequest = new NcHttpRequest(1, DEVICE_AUTH_FINISH, jsonObject1,
                        accessToken, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // The nonce advances only after success, so the client and the server move
                        // to the next value together.
                        NcPreference.putDeviceAuthNonce(NcPreference.getGameAccountId(), nextNonce);

                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        checkSessionError(error, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse error) {
                                // On error code 9004 the stored device id for the account is
                                // removed. authenticateDevice and unregisterDevice then report
                                // DEVICE_ID_NOT_FOUND until the device registers again. The error
                                // is still forwarded below.
                                if (error.getError().optInt("error") == 9004) {
                                    NcPreference.removeDeviceAuthDeviceId(NcPreference.getGameAccountId());

                                }

                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        });
                    }
                });
                finishRequest.execute();
            }
        }.execute();
    }

    /**
     * Builds one {signature_id, signature_value} object for each requested id that yields a value.
     * Ids with no value, and objects whose JSON put throws, are skipped, so the array can be
     * shorter than signatureIds or empty. optInt reads a non-numeric entry as 0, which matches no
     * case.
     */
    private JSONArray makeSignatures(final JSONArray signatureIds, final String initializationVector, final String nonce) {
        JSONArray retSignatureList = new JSONArray();

        for (int i = 0; i < signatureIds.length(); i++) {
            String signatureValue = null;
            int signatureId = signatureIds.optInt(i);
            signatureValue = makeSignatureValue(signatureId, initializationVector, nonce);

            if (!TextUtils.isEmpty(signatureValue)) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("signature_id", signatureId);
                    obj.put("signature_value", signatureValue);
                    retSignatureList.put(obj);
                } catch (JSONException e) {
                    LogUtils.e(TAG, "JSONException", e);
                }
            }
        }
        return retSignatureList;
    }

    /**
     * Picks a raw value by signature id; an unknown id or a failed lookup gives null. Otherwise v
     * = toHmacSHA256(raw, iv), and if nonce is non-empty the result is toHmacSHA256(v, nonce).
     * Example: id 200001 during verify with nonce N gives toHmacSHA256(toHmacSHA256(adId, IV), N);
     * during registration the nonce is null, so only the first step runs.
     */
    private String makeSignatureValue(int signatureId, String initializationVector, String nonce) {
        String signatureValue = null;

        switch (signatureId) {
            case 200000:
                // For id 200000 the raw value is whatever a_2 returns for the application context.
                a_2 instanceID = a_2.c(NcMobileSdk.getApplicationContext());
                signatureValue = instanceID.a();
                break;

            case 200001:
                try {
                    // For id 200001 the raw value is the advertising id. Each failure is logged
                    // and leaves the value null, so the signature is left out rather than the
                    // request failing.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(NcMobileSdk.getApplicationContext());
                    signatureValue = adInfo.getId();
                } catch (IOException e) {
                    LogUtils.e(TAG, "IOException", e);
                } catch (GooglePlayServicesRepairableException e) {
                    LogUtils.e(TAG, "GooglePlayServicesRepairableException", e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    LogUtils.e(TAG, "GooglePlayServicesNotAvailableException", e);
                }
                break;

            // Any other id produces no value and so no signature entry.
            default:
                break;

        }

        // Null or empty raw values return null before hashing; makeSignatures skips such ids.
        if (TextUtils.isEmpty(signatureValue)) {
            return null;
        }

        signatureValue = Utils.toHmacSHA256(signatureValue, initializationVector);
        return TextUtils.isEmpty(nonce) ? signatureValue : Utils.toHmacSHA256(signatureValue, nonce);
    }

    /**
     * Runs three requests in order: device_auth start, a signed device_auth finish that returns a
     * token, and the unregister call, which takes that token and the list. deviceIds may name
     * other devices; this device still has to authenticate to get the token.
     */
    void unregisterDevice(final List<String> deviceIds, final NcCallback callback) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.SECONDARY_AUTH_UNREGISTER_DEVICE, callback);
            return;
        }

        final String deviceId = NcPreference.getDeviceAuthDeviceId(NcPreference.getGameAccountId());
        // The local device must be registered even when unregistering other devices, because its
        // id signs the token exchange.
        if (TextUtils.isEmpty(deviceId)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_UNREGISTER_DEVICE,
                        NcError.Error.DEVICE_ID_NOT_FOUND));
            }
            return;
        }

        // This step uses the device_auth paths, unlike the secondary_auth paths used by register
        // and verify.
        String DEVICE_AUTH_START = String.format("/device_auth/v1.0/my/devices/%s/auth;start", deviceId);
        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject requestBody = new NcJSONObject();
        requestBody.put("device_id", deviceId);

        NcHttpRequest startRequest = new NcHttpRequest(1, DEVICE_AUTH_START, requestBody,
                accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {

                NcJSONObject jsonObject = response.getData();

                // Missing start data means there is no nonce_key or signature_ids, so the flow
                // stops before the finish step.
                if (jsonObject == null) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_UNREGISTER_DEVICE,
                                NcError.Error.INVALID_RESPONSE_DATA,
                                "DEVICE_AUTH_START(/device_auth/v1.0/my/devices/%s/auth;start) API response value is null"));
                    }
                    return;
                }

                deviceAuthFinishInternal(deviceId, jsonObject, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {

                        // The token is what authorizes the unregister call. A finish success
                        // without a non-empty token is reported as INVALID_RESPONSE_DATA, and no
                        // unregister request is sent.
                        String token = response.getData() == null ? null : response.getData().optString("token");

                        if (TextUtils.isEmpty(token)) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_UNREGISTER_DEVICE,
                                        NcError.Error.INVALID_RESPONSE_DATA,
                                        "DEVICE_AUTH_FINISH(/device_auth/v1.0/my/devices/%s/auth;finish) API response token value is null"));
                            }
                            return;
                        }

                        unregisterDeviceInternal(deviceId, token, deviceIds, new BaseHttpRequest.Listener() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess());
                                }
                            }

                            @Override
                            public void onError(HttpResponse error) {
                                if (callback != null) {
                                    callback.onCompleted(
                                            NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_UNREGISTER_DEVICE, error));
                                }
                            }
                        });
                    }

                    // deviceAuthFinishInternal has already run checkSessionError on this error, so
                    // it is wrapped directly.
                    @Override
                    public void onError(HttpResponse error) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_UNREGISTER_DEVICE, error));
                        }
                    }
                });
            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_UNREGISTER_DEVICE, error));
                        }
                    }
                });
            }
        });
        startRequest.execute();
    }

    /**
     * Sends the device id list and the token from the device-auth finish. The stored device id is
     * removed only when the list contains this device's own id; other stored values are left in
     * place.
     */
    private void unregisterDeviceInternal(final String deviceId, final String token, final List<String> deviceIds,
                                          final BaseHttpRequest.Listener listener) {
        String session = NcPreference.getSession();

        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        String formatUnregister = String.format("/secondary_auth/v1.0/my/devices/%s/unregister", deviceId);

        NcJSONObject requestBody = new NcJSONObject();
        // The caller's list is converted to JSON; the same list is checked after the response to
        // decide whether this device was removed.
        requestBody.put("device_ids", Utils.listToJson(deviceIds));
        requestBody.put("token", token);

        NcHttpRequest completeRequest =
                new NcHttpRequest(3, formatUnregister, requestBody,
                        accessToken, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        // 디바이스 인증 등록 해제 응답(동일 단말)
                        if (deviceIds.contains(deviceId)) {
                            // 단말 인증 해제
                            NcPreference.removeDeviceAuthDeviceId(NcPreference.getGameAccountId());
                        }

                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        checkSessionError(error, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(final HttpResponse error) {
                                // Errors reach the caller only after the session check has run.
                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        });
                    }
                });
        completeRequest.execute();
    }

    /**
     * The same nonce scheme as finishAuthenticateDeviceInternal, with device_id and target_app_id
     * added to the body. This path has no 9004 handling, so the stored device id is kept on any
     * error.
     */
    private void deviceAuthFinishInternal(final String deviceId, final NcJSONObject jsonObject,
                                          final BaseHttpRequest.Listener listener) {
        final String session = NcPreference.getSession();

        final String DEVICE_AUTH_FINISH = String.format("/device_auth/v1.0/my/devices/%s/auth;finish", deviceId);

        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        // Verify and device-auth share one stored nonce per account, so a success in either flow
        // advances the nonce the other will use next.
        final String nextNonce = Utils.toHmacSHA256(NcPreference.getDeviceAuthNonce(NcPreference.getGameAccountId()),
                jsonObject.optString("nonce_key"));

        new AsyncTask<Void, Void, NcJSONObject>() {
            @Override
            protected NcJSONObject doInBackground(Void... params) {
                NcJSONObject requestBody = new NcJSONObject();
                requestBody.put("device_id", deviceId);
                requestBody.put("signatures", makeSignatures(jsonObject.optJSONArray("signature_ids"),
                        NcPreference.getDeviceAuthInitializationVector(NcPreference.getGameAccountId()), nextNonce));
                // The app id configured in NcMobileSdk is sent as the target of the token being
                // requested.
                requestBody.put("target_app_id", NcMobileSdk.getAppId());
                return requestBody;

            }

            @Override
            protected void onPostExecute(NcJSONObject jsonObject1) {
                NcHttpRequest finishRequest =
                        new NcHttpRequest(1, DEVICE_AUTH_FINISH,
                                jsonObject1, accessToken, new BaseHttpRequest.Listener() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                // The nonce is stored before the listener runs, so the unregister
                                // step and any later flow see the advanced value.
                                NcPreference.putDeviceAuthNonce(NcPreference.getGameAccountId(), nextNonce);

                                if (listener != null) {
                                    listener.onResponse(response);
                                }
                            }

                            @Override
                            public void onError(HttpResponse error) {
                                checkSessionError(error, new CheckSessionCallback() {
                                    @Override
                                    public void onCompleted(HttpResponse error) {
                                        if (listener != null) {
                                            listener.onError(error);
                                        }
                                    }
                                });
                            }
                        });
                finishRequest.execute();
            }
        }.execute();
    }

    /**
     * A single request with no body; the response data is passed to the caller unchanged, and no
     * local state is read apart from the session.
     */
    void getDevices(final NcCallback callback) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.SECONDARY_AUTH_GET_DEVICES, callback);
            return;
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        // The list comes from the device_auth path, not from secondary_auth.
        NcHttpRequest getRequest = new NcHttpRequest(0, "/device_auth/v1.0/my/devices", null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_GET_DEVICES, error));
                        }
                    }
                });
            }
        });
        getRequest.execute();
    }


    /**
     * Accepts any device id, not only the one stored for this account; the id goes into both the
     * path and the body along with the new description.
     */
    void updateDeviceAlias(final String deviceId,
                           final String deviceAlias, final NcCallback callback) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.SECONDARY_AUTH_UPDATE_DEVICE_ALIAS, callback);
            return;
        }

        String DEVICE_AUTH_UPDATE = String.format("/device_auth/v1.0/my/devices/%s/description", deviceId);

        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcJSONObject requestBody = new NcJSONObject();
        requestBody.put("device_id", deviceId);
        requestBody.put("description", deviceAlias);

        // On success the server's response data is returned unchanged; nothing is stored locally.
        NcHttpRequest updateRequest = new NcHttpRequest(2, DEVICE_AUTH_UPDATE, requestBody,
                accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(final HttpResponse error) {
                checkSessionError(error, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse error) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_UPDATE_DEVICE_ALIAS, error));
                        }
                    }
                });
            }
        });
        updateRequest.execute();
    }

    /**
     * A single request carrying audienceAppId. The response data is passed through unchanged, and
     * no device-auth state is read or written.
     */
    void startSecondaryAuthAuthentication(final String audienceAppId, final NcCallback callback) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.SECONDARY_AUTH_START_SECONDARY_AUTH_AUTHENTICATION, callback);
            return;
        }

        NcJSONObject requestBody = new NcJSONObject();
        requestBody.put("audience_app_id", audienceAppId);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        // Only the session token authorizes this call; unlike verify, no device signatures are
        // sent.
        NcHttpRequest startRequest =
                new NcHttpRequest(1, "/secondary_auth/v1.0/my/auth;start", requestBody,
                        accessToken, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                        }
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        checkSessionError(error, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse error) {
                                if (callback != null) {
                                    callback.onCompleted(
                                            NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_START_SECONDARY_AUTH_AUTHENTICATION,
                                                    error));
                                }
                            }
                        });
                    }
                });
        startRequest.execute();
    }

    /**
     * A single request carrying the caller's sessionId; the response data is passed through, and
     * local state is untouched.
     */
    void finishSecondaryAuthAuthentication(final String sessionId, final NcCallback callback) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.SECONDARY_AUTH_FINISH_SECONDARY_AUTH_AUTHENTICATION, callback);
            return;
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject requestBody = new NcJSONObject();
        requestBody.put("session_id", sessionId);

        // As with the start call, only the session token is sent, with no signatures or nonce.
        NcHttpRequest startRequest =
                new NcHttpRequest(1, "/secondary_auth/v1.0/my/auth;finish", requestBody,
                        accessToken, new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                        }
                    }

                    @Override
                    public void onError(HttpResponse error) {
                        checkSessionError(error, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse error) {
                                if (callback != null) {
                                    callback.onCompleted(
                                            NcResultBuilder.buildError(NcError.Domain.SECONDARY_AUTH_FINISH_SECONDARY_AUTH_AUTHENTICATION,
                                                    error));
                                }
                            }
                        });
                    }
                });
        startRequest.execute();
    }

    /**
     * Reads the device id stored for the current game account without any network call; it is
     * empty when the account has no registration or the id has been removed.
     */
    String getDeviceId() {
        return NcPreference.getDeviceAuthDeviceId(NcPreference.getGameAccountId());
    }
}
