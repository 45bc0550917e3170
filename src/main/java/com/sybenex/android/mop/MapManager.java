/*
 * Builds analytics log entries for installs, sessions, purchases, custom, A/B, campaign,
 * SDK-internal and latency events, stores them through LogSaveHandler and uploads saved batches to
 * the "/logs/v1.0/{appId}/logs" endpoint. Each sender checks an enable switch, builds the shared
 * envelope with getDefaultRequestParams, adds its own section and hands it to sendLog, which runs
 * on a new thread. That thread holds mLock and waits while mNetworkFlag is set, so only one upload
 * chain runs at a time. sendLogByFile sets the flag; sendNetworkLog and recursive sendLogByFile
 * calls drain saved files until none remain or an error stops them, then signalNetwork clears it.
 */
package com.sybenex.android.mop;

import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.api.requests.ExtraRequest;
import com.sybenex.android.mop.internal.LatencyInfo;
import com.sybenex.android.mop.internal.LogSaveHandler;
import com.sybenex.android.mop.internal.PingRequest;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.NetworkUtils;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그 수집을 위한 class
 */

class MapManager extends BaseManager
{
    private static final String TAG = MapManager.class.getSimpleName();

    /**
     * Filled when the class loads by calling get(). volatile makes the published instance visible
     * to the sendLog worker threads and the network callback threads.
     */
    private static volatile MapManager instance = get();
    private final int MAX_LOG_COUNT = 30;

    /**
     * Codes written into each entry's "logid" field by getDefaultRequestParams and echoed to the
     * debug log by the five-argument sendLog.
     */
    private static final int LOG_ID_INSTALL 	    = 1001;
    private static final int LOG_ID_SESSION_START 	= 1003;
    private static final int LOG_ID_SESSION_END 	= 1004;
    private static final int LOG_ID_PURCHASE 	    = 1005;
    private static final int LOG_ID_CUSTOM 		    = 1006;
    private static final int LOG_ID_AB              = 1007;

    private static final int LOG_ID_ACTION          = 20001;
    private static final int LOG_ID_SDK_CUSTOM		= 20002;
    private static final int LOG_ID_LATENCY         = 3000;

    /**
     * Per-user fields read by getDefaultRequestParams when an entry is built. A change affects
     * only entries built afterwards, not entries already saved.
     */
    private String mUserId;
    private String mReferrer;
    private String mStore;
    /**
     * Cached advertising id. getAdvertisingId fills it on its first successful lookup and reuses
     * it afterwards.
     */
    private String mAdid;
    private Integer mUserLevel;
    private String mUserGroup1;
    private String mUserGroup2;
    /**
     * Maps an A/B key to the id that sendAbLog sends as "tid". setAbInfo replaces the whole map.
     */
    private Map<String, String> mAbInfo = new HashMap<>();

    /**
     * Serializes sendLog worker threads. Each worker holds mLock while it stores its entry and,
     * when sending now, while it starts the upload chain.
     */
    private Lock mLock = new ReentrantLock();
    private Condition mLockerCondition = mLock.newCondition();
    /**
     * True while an upload chain is in flight. sendLogByFile sets it and only signalNetwork clears
     * it. Worker threads in sendLog await mLockerCondition while it is true.
     */
    private boolean mNetworkFlag = false;
    /**
     * Stays true until the first session-start log of this instance. While true,
     * getDefaultRequestParams adds the referrer and sendStartLog adds the advertising id.
     */
    private boolean first = true;
    private static boolean sendLatency = false;

    /**
     * Receives the final upload response. Its hasError() result decides how sendNetworkLog handles
     * the file.
     */
    private interface OnCompleteListener {
        void onComplete(HttpResponse response);
    }

    /**
     * Receives the advertising id, which may be null when no lookup has succeeded.
     */
    private interface RequestAdvertisingIdListener {
        void onComplete(String response);
    }

    private MapManager() {
    }

    public static MapManager get() {
        if (instance == null) {
            synchronized (MapManager.class) {
                if (instance == null) {
                    instance = new MapManager();
                }
            }
        }
        return instance;
    }

    /**
     * Setters store values as given. A null or empty value leaves the matching info field out, or
     * sends it as an empty string, in entries built later.
     */
    void setUserId(String userId) { mUserId = userId; }

    void setReferrer(String referrer) { mReferrer = referrer; }

    void setStore(String store) { mStore = store; }

    void setUserLevel(Integer userLevel) { mUserLevel = userLevel; }

    void setUserGroup(String userGroup1, String userGroup2) {
        mUserGroup1 = userGroup1;
        mUserGroup2 = userGroup2;
    }



    void sendInstallLog(final Map<String, String> userString, final Map<String, Long> userNumber,
                        final NcError.Domain errorDomain, final NcCallback callback) {
        // With map logging off, the caller gets DISABLE_LOG and nothing is built or stored.
        if (!NcEnvironment.get().getEnableMapLog()) {
            sendErrorCallback(errorDomain, NcError.Error.DISABLE_LOG, null, callback);
            return;
        }

        // The id is looked up first so the install section can carry it. The whole build and send
        // happen inside the listener.
        getAdvertisingId(new RequestAdvertisingIdListener() {
            @Override
            public void onComplete(String response) {

                NcJSONObject infoObj = new NcJSONObject();
                // A missing id is sent as an empty string rather than left out.
                infoObj.put("adid", TextUtils.isEmpty(response) ? "" : response);

                NcJSONObject params = getDefaultRequestParams(LOG_ID_INSTALL, userString, userNumber);
                params.put("install", infoObj);

                sendLog(LOG_ID_INSTALL, params, true, errorDomain, callback);
            }
        });
    }

    void sendStartLog(final Map<String, String> userString, final Map<String, Long> userNumber,
                      final NcError.Domain errorDomain, final NcCallback callback) {
        if (!NcEnvironment.get().getEnableMapLog()) {
            sendErrorCallback(errorDomain, NcError.Error.DISABLE_LOG, null, callback);
            return;
        }
        getAdvertisingId(new RequestAdvertisingIdListener() {
            @Override
            public void onComplete(String response) {
                LogUtils.d(TAG, "Have you been here before? %s", first ? "No, I am new here" : "Yes, I have been before");

                NcJSONObject infoObj = new NcJSONObject();

                // Only the first start log of this instance carries "adid"; later start logs send
                // an empty "start" object. first is cleared before getDefaultRequestParams runs,
                // so this first start entry already leaves out "ref".
                if (first) {
                    infoObj.put("adid", TextUtils.isEmpty(response) ? "" : response);
                    first = false;
                }
                NcJSONObject params = getDefaultRequestParams(LOG_ID_SESSION_START, userString, userNumber);
                params.put("start", infoObj);

                sendLog(LOG_ID_SESSION_START, params, true, errorDomain, callback);
            }
        });
    }

    void sendEndLog(Map<String, String> userString, Map<String, Long> userNumber, NcError.Domain errorDomain, NcCallback callback) {
        if (!NcEnvironment.get().getEnableMapLog()) {
            sendErrorCallback(errorDomain, NcError.Error.DISABLE_LOG, null, callback);
            return;
        }

        // The session-end section is an empty object, so the envelope alone describes the event.
        NcJSONObject infoObj = new NcJSONObject();
        NcJSONObject params = getDefaultRequestParams(LOG_ID_SESSION_END, userString, userNumber);

        params.put("end", infoObj);
        sendLog(LOG_ID_SESSION_END, params, true, errorDomain, callback);
    }

    void sendPurchaseLog(String goodsName, String goodsCode, double amount, String currency, String campaign,
                         Map<String, String> userString, Map<String, Long> userNumber, NcError.Domain errorDomain, NcCallback callback) {
        if (!NcEnvironment.get().getEnableMapLog()) {
            sendErrorCallback(errorDomain, NcError.Error.DISABLE_LOG, null, callback);
            return;
        }

        NcJSONObject params = getDefaultRequestParams(LOG_ID_PURCHASE, userString, userNumber);

        NcJSONObject purchase = new NcJSONObject();
        // A null or empty goods code is sent as an empty string. The other purchase fields are
        // passed through as given.
        purchase.put("goodscd", TextUtils.isEmpty(goodsCode) ? "" : goodsCode);
        purchase.put("goodsnm", goodsName);
        purchase.put("amount", amount);
        purchase.put("currency", currency);
        purchase.put("campaign", campaign);
        params.put("purchase", purchase);

        sendLog(LOG_ID_PURCHASE, params, true, errorDomain, callback);
    }

    void sendCustomLog(String name, String category, String param1, String param2, Map<String, Long> evt,
                       Map<String, String> userString, Map<String, Long> userNumber, boolean isPush,
                       NcError.Domain domain,NcCallback callback) {

        LogUtils.d(TAG , " NcEnvironment.get().getEnableMapLog() : %s", NcEnvironment.get().getEnableMapLog());
        if (!NcEnvironment.get().getEnableMapLog()) {
            sendErrorCallback(domain, NcError.Error.DISABLE_LOG, null, callback);
            return;
        }

        NcJSONObject params = getDefaultRequestParams(LOG_ID_CUSTOM, userString, userNumber);

        NcJSONObject customNcJSONObject = new NcJSONObject();
        // Empty optional fields are left out. Only "nm" is always present, as an empty string when
        // no name is given.
        customNcJSONObject.put("nm", TextUtils.isEmpty(name) ? "" : name);
        if(!TextUtils.isEmpty(category))
            customNcJSONObject.put("category", category);
        if(!TextUtils.isEmpty(param1))
            customNcJSONObject.put("param1", param1);
        if(!TextUtils.isEmpty(param2))
            customNcJSONObject.put("param2", param2);

        // evt is converted to a JSON object with Utils.mapToJson, but only when it has at least
        // one entry.
        if (evt != null && evt.size() > 0)
            customNcJSONObject.put("evt", Utils.mapToJson(evt));

        params.put("custom", customNcJSONObject);

        // isPush is passed as sendImmediately. True uploads now; false only stores the entry and
        // reports success.
        sendLog(LOG_ID_CUSTOM, params, isPush, domain, callback);
    }

    /**
     * Queues a push-open custom log without sending it. The entry is stored locally and goes out
     * the next time an immediate send drains the saved files. No callback is involved, and an
     * empty pushType logs nothing.
     */
    void queuePushLog(String pushType) {
        if (!NcEnvironment.get().getEnableMapLog()) {
            return;
        }

        if (!TextUtils.isEmpty(pushType)) {
            // For pushType "x" the name is "open_x".
            String name = "open_" + pushType;

            NcJSONObject params = getDefaultRequestParams(LOG_ID_CUSTOM, null, null);

            NcJSONObject customNcJSONObject = new NcJSONObject();
            customNcJSONObject.put("nm", TextUtils.isEmpty(name) ? "" : name);
            customNcJSONObject.put("category", "__p"); // 푸시 관련 커스텀 로그는 카테고리 값을 무조건 __p로 해야함.
            params.put("custom", customNcJSONObject);

            // The four-argument overload is called directly, so no logid debug line is written.
            sendLog(params, false, null, null);
        }
    }

    /**
     * 세션 유무에 따라 로그를 전송합니다.
     */
    private void sendLogInternal(OnCompleteListener onCompleteListener, NcJSONObject ...params) throws Exception {
        // With no stored session, the batch goes out under an app token that is fetched first.
        // With a session, it goes out under the session token.
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            sendLogInternalWithoutSession(onCompleteListener, params);
        } else {
            sendLogInternalWithSession(session, onCompleteListener, params);
        }
    }

    /**
     * 로그를 전송합니다.
     *
     * sendImmediately
     * - true: 로그를 바로 전송합니다.
     * - false: 로그 전송을 미루고, 로컬에 저장하며 전송이 완료된 콜백이 호출됩니다.
     */
    private void sendLog(final int logId, NcJSONObject params, boolean sendImmediately, NcError.Domain errorDomain, NcCallback callback) {
        LogUtils.d(TAG, "logid=%s", logId);
        sendLog(params, sendImmediately, errorDomain, callback);
    }

    /**
     * 로그를 전송합니다.
     *
     * sendImmediately
     * - true: 로그를 바로 전송합니다.
     * - false: 로그 전송을 미루고, 로컬에 저장하며 전송이 완료된 콜백이 호출됩니다.
     */
    private void sendLog(NcJSONObject params, final boolean sendImmediately, final NcError.Domain errorDomain, final NcCallback callback) {
        // Each call runs on a new thread, so callers return at once. Callbacks arrive on a worker
        // thread or a network thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waiting here while mNetworkFlag is true keeps a new entry from starting a second
                // upload chain while one is still draining saved files. signalNetwork wakes these
                // waiters.
                mLock.lock();
                try {
                    while(mNetworkFlag) {
                        mLockerCondition.await();
                    }

                    // On first use, the handler is configured from the values that
                    // setConfiguration persisted. Later changes reach a live handler directly from
                    // setConfiguration.
                    if (!LogSaveHandler.checkInstance()) {
                        LogSaveHandler.get().setLogLimitSize(NcPreference.getMapLogLimitSize());
                        LogSaveHandler.get().setLogOverflowPolicy(NcPreference.getMapLogOverflowPolicy());
                        // map_log_max_count from setEnvironment (and the configuration) is kept in
                        // NcEnvironment.
                        LogSaveHandler.get().setLogMaxCount(NcEnvironment.get().getMapLogMaxCount());
                    }

                    // Entries held in the preference list are moved into the handler before the
                    // new entry is stored. The finally block clears that list even when a
                    // conversion throws, so entries after a failing one are not moved.
                    ArrayList<JSONObject> mapLog = NcPreference.getLogList();
                    if(mapLog != null && mapLog.size() > 0) {
                        try {
                            for (JSONObject p : mapLog) {
                                LogSaveHandler.get().inputLog(NcJSONObject.toNcJsonObject(p));
                            }
                        } catch (JSONException e) {
                            LogUtils.e(TAG, "perference map log Json exception");
                        } finally {
                            NcPreference.removeAllLogs();
                        }
                    }

                    // checkPolicy decides from the entry's size in bytes whether this entry is
                    // stored at all. When it refuses, nothing is stored and no error callback is
                    // sent for this entry.
                    if(LogSaveHandler.get().checkPolicy(params.toString().getBytes(StandardCharsets.UTF_8).length)){
                        //로컬에 저장
                        if(!LogSaveHandler.get().inputLog(params)) {
                            LogUtils.e(TAG, "inputLog error");
                            sendErrorCallback(errorDomain, NcError.Error.UNKNOWN, "inputLog error", callback);
                        }
                    }
                    if (sendImmediately) {
                        // The upload chain answers the callback, not this method. It reports
                        // success only once no saved file remains, or an error from whichever step
                        // stops the chain.
                        sendLogByFile(null, errorDomain, callback);
                    } else {
                        // Deferred mode reports success as soon as the entry is handled locally.
                        if(callback != null)
                            callback.onCompleted(NcResultBuilder.buildSuccess());
                    }

                } catch (InterruptedException e) {
                    LogUtils.e(TAG, "sendLog InterruptedException : %s", e.getMessage());
                    sendErrorCallback(errorDomain, NcError.Error.UNKNOWN, "sendLog InterruptedException", callback);
                } finally {
                    // mLock is released once the chain has started. While the HTTP call is still
                    // pending, mNetworkFlag, not the lock, keeps later senders waiting.
                    mLock.unlock();
                }
            }
        }).start();
    }

    /**
     * Sends one saved file per call. A null name lets getSavedFileName pick the next file; a given
     * name selects that file. The success path of sendNetworkLog calls this method again, so a
     * single start drains saved files one by one.
     */
    private void sendLogByFile(String fileName, final NcError.Domain errorDomain, final NcCallback callback) {

        //저장된 로그 읽어오기
        final String fName = LogSaveHandler.get().getSavedFileName(fileName);
        NcJSONObject[] params = LogSaveHandler.get().readLog(fName);

        // An empty name means nothing is left to send. This is the normal end of a drain: it
        // reports success and releases waiting senders.
        if(TextUtils.isEmpty(fName)){

            if(callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
            signalNetwork();
            return;

        }

        LogUtils.d(TAG, "snedLogByFile fileName : %s", fName);

        //네트워크 상태 확인
        int networkState = NetworkUtils.getConnectivityState(NcMobileSdk.getApplicationContext());
        LogUtils.d(TAG, "Network state is %s", networkState == 0 ? "off" : "on");

        // A chained call may already have set mNetworkFlag, so returning here clears the flag
        // and the file stays on disk for a later send.
        if (networkState == NetworkUtils.TYPE_NOT_CONNECTED) {
            LogUtils.e(TAG, "network error");
            sendErrorCallback(errorDomain, NcError.Error.NETWORK_NO_CONNECTION, "network status off", callback);
            signalNetwork();
            return;
        }

        // Set before the request, so senders that take the lock next wait until the chain ends in
        // signalNetwork.
        mNetworkFlag = true;

        // 로그 전송
        sendNetworkLog(params, fName, errorDomain, callback);
    }

    /**
     * Uploads one batch and decides the file's fate from the response. Success deletes the file
     * and moves on to the next one. An error whose parsed code is in NCLOGGER_MAP_LOG_ERROR_LIST
     * runs the error-count policy on the file. Any other error leaves the file in place and ends
     * the chain.
     */
    private void sendNetworkLog(final NcJSONObject[] params, final String fileName, final NcError.Domain errorDomain, final NcCallback callback) {

        try {
            sendLogInternal(new OnCompleteListener() {
                @Override
                public void onComplete(HttpResponse response) {
                    if (!response.hasError()) {
                        LogSaveHandler.get().deleteSavedFile(fileName);
                        sendLogByFile(null, errorDomain, callback);
                    }
                    else {
                        LogUtils.w(TAG, "sendNetworkLog error : %s", response.getError());

                        // The error "text" is parsed as JSON to read its "code". A missing code or
                        // a parse failure leaves 0, which is then checked against the list like
                        // any other code.
                        int errorCode = 0 ;
                        try {
                            JSONObject json = new JSONObject(response.getError().getString("text"));
                            errorCode = json.optInt("code");
                            LogUtils.d(TAG, "map errorCode : %s", errorCode);
                        } catch (Exception e) {
                            LogUtils.e(TAG, "map exception : %s", e.getMessage());
                        }

                        if( NcError.NP.NCLOGGER_MAP_LOG_ERROR_LIST.contains(errorCode))
                        {
                            // newFilename is null when the policy deleted the file. Otherwise it
                            // is the name returned after the file's error count was raised.
                            String newFilename = processDeletePolicySpecialError(fileName);

                            // When no saved file matches the new name, the chain stops with a
                            // server error. Otherwise the same batch is sent again at once under
                            // its new name, so each repeat of a listed error raises the count
                            // again.
                            if(TextUtils.isEmpty(LogSaveHandler.get().getSavedFileName(newFilename))){
                                String errorMessage = "Map server error:" + errorCode;
                                sendErrorCallback(errorDomain, NcError.Error.NETWORK_ERROR, errorMessage, callback);
                                signalNetwork();
                            } else {
                                sendLogByFile(newFilename, errorDomain, callback);
                            }
                        }
                        else
                        {
                            sendErrorCallback(errorDomain, NcError.Error.NETWORK_ERROR, "Map log network error", callback);
                            signalNetwork();
                        }
                    }
                }
            }, params);
        } catch (Exception e) {

            // Exceptions from building or starting the request end the chain with UNKNOWN and
            // release waiting senders.
            LogUtils.w(TAG, "sendNetworkLog Exception : %s", e);
            sendErrorCallback(errorDomain, NcError.Error.UNKNOWN, "sendNetworkLog Exception", callback);
            signalNetwork();
        }
    }

    /**
     * Deletes the file only when both the date check and the error-count check return true.
     * Otherwise it raises the file's error count and keeps the file.
     */
    public void processDeletePolicyNormal(String fileName) {
        boolean isSuccessDeleteByDate = LogSaveHandler.get().checkDeleteFileByDate(fileName);
        boolean isSuccessDeleteByCount = LogSaveHandler.get().checkDeleteFileByErrorCount(fileName);

        if(isSuccessDeleteByDate && isSuccessDeleteByCount)
            LogSaveHandler.get().deleteSavedFile(fileName);
        else
            LogSaveHandler.get().increaseFileErrorCount(fileName);
    }

    /**
     * Deletes the file once checkDeleteFileByErrorCount allows it and returns null. Otherwise it
     * raises the count and returns the name that increaseFileErrorCount gives back.
     */
    public String processDeletePolicySpecialError(String fileName) {
        String newFilename = null;

        if(LogSaveHandler.get().checkDeleteFileByErrorCount(fileName))
        {
            LogSaveHandler.get().deleteSavedFile(fileName);
        }
        else
        {
            newFilename = LogSaveHandler.get().increaseFileErrorCount(fileName);
            LogUtils.d(TAG, "increaseFileErrorCount fileName : %s", newFilename);
        }

        return newFilename;
    }

    /**
     * Ends an upload chain. ReentrantLock lets this run from the sendLog worker that already holds
     * mLock. signalAll wakes every waiting sender, and each rechecks the flag in turn.
     */
    private void signalNetwork() {
        mLock.lock();
        try {
            mNetworkFlag = false;
            mLockerCondition.signalAll();
        } finally {
            mLock.unlock();
        }

    }

    /**
     * A null callback makes every error report a no-op. An empty message selects the builder
     * overload without a message.
     */
    private void sendErrorCallback(NcError.Domain errorDomain, NcError.Error error, String errorMessage, NcCallback callback) {

        if(callback == null)
            return;

        callback.onCompleted(TextUtils.isEmpty(errorMessage) ?
                NcResultBuilder.buildError(errorDomain, error) :
                NcResultBuilder.buildError(errorDomain, error, errorMessage));
    }

    /**
     * Posts the batch with the session token. Errors first pass through checkSessionError, whose
     * callback then delivers the response to the listener.
     */
    private void sendLogInternalWithSession(String session, final OnCompleteListener onCompleteListener, NcJSONObject ...params) {

        NcJSONObject requestParams = buildRequestParams(params);
        String url = String.format("/logs/v1.0/%s/logs", NcMobileSdk.getAppId());
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        new NcHttpRequest(1,
                url,
                requestParams,
                accessToken,
                Integer.valueOf(0x21),
                null,
                NcEnvironment.get().getApiGateMapLogTimeout(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (onCompleteListener != null) {
                            onCompleteListener.onComplete(response);
                        }
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(final HttpResponse response) {
                                if (onCompleteListener != null) {
                                    onCompleteListener.onComplete(response);
                                }
                            }
                        });
                    }
                }
        ).executeMapRequest();
    }

    /**
     * Fetches an app token, then posts the batch with it. A failed token request and a failed post
     * both reach the listener as the error response.
     */
    private void sendLogInternalWithoutSession(final OnCompleteListener onCompleteListener, final NcJSONObject ...params) {

        final NcJSONObject requestParams = buildRequestParams(params);
        AuthManager.get().oauthToken(new BaseHttpRequest.Listener() {
                                         @Override
                                         public void onResponse(HttpResponse tokenResponse) {

                                             // An absent access_token becomes an empty string
                                             // through optString.
                                             NcAccessToken token = new NcAccessToken(
                                                     NcAccessToken.Type.APP,
                                                     tokenResponse.getData().optString("access_token"));
                                             String url = String.format("/logs/v1.0/%s/logs", NcMobileSdk.getAppId());
                                             new NcHttpRequest(1,
                                                     url,
                                                     requestParams,
                                                     token,
                                                     Integer.valueOf(0x22),
                                                     null,
                                                     NcEnvironment.get().getApiGateMapLogTimeout(),
                                                     new BaseHttpRequest.Listener() {
                                                         @Override
                                                         public void onResponse(HttpResponse response) {
                                                             if (onCompleteListener != null) {
                                                                 onCompleteListener.onComplete(response);
                                                             }
                                                         }

                                                         @Override
                                                         public void onError(HttpResponse response) {
                                                             if (onCompleteListener != null) {
                                                                 onCompleteListener.onComplete(response);
                                                             }
                                                         }
                                                     }
                                             ).executeMapRequest();
                                         }

                                         @Override
                                         public void onError(HttpResponse response) {
                                             if (onCompleteListener != null) {
                                                 onCompleteListener.onComplete(response);
                                             }
                                         }
                                     }
        );
    }

    /**
     * Wraps entries as {"log": [...]}. The first entry is kept whole. Each later entry loses
     * "timezone", "game" and the device fields of "info", which are sent once in the first entry.
     * For three entries the array is [full, trimmed, trimmed]. A later entry whose "info" is
     * missing or is not an object throws here and is left out of the array.
     */
    private NcJSONObject buildRequestParams(NcJSONObject ...foInfoParams) {

        NcJSONObject params = new NcJSONObject();
        JSONArray result = new JSONArray();

        for (int i = 0; i < foInfoParams.length; i ++) {
            JSONObject obj;
            try {
                obj = new JSONObject(foInfoParams[i].toString());
                if(i > 0) {
                    obj.remove("timezone");
                    obj.remove("game");
                    JSONObject infoObj = (JSONObject) obj.get("info");

                    infoObj.remove("os");
                    infoObj.remove("osver");
                    infoObj.remove("did");
                    infoObj.remove("md");
                    infoObj.remove("ctver");
                    infoObj.remove("country");
                    infoObj.remove("store");
                    infoObj.remove("emul");
                    infoObj.remove("emulnm");
                }
                result.put(obj);
            }catch (Exception e) {
                LogUtils.e(TAG, "remove duplicated fields in buildRequestParams", e);
            }
        }
        params.put("log", result);
        return params;
    }

    /**
     * Builds the envelope shared by all log types. It holds the time, timezone, logid, a number
     * from getAndIncrementSeq, optional user_s and user_n maps, and an "info" object with device,
     * app and user fields. Each call uses up one sequence number, even if the storage policy later
     * refuses the entry.
     */
    private NcJSONObject getDefaultRequestParams(int logId, Map<String, String> userString, Map<String, Long> userNumber) {

        NcJSONObject params = new NcJSONObject();

        params.put("time", Utils.getFullDateTime(System.currentTimeMillis()));

        String timeZone = Utils.getTimeZone();
        params.put("timezone", TextUtils.isEmpty(timeZone) ? "" : timeZone);

        params.put("logid", logId);

        params.put("seq", getAndIncrementSeq());

        if (userString != null && userString.size() > 0)
            params.put("user_s", Utils.mapToJson(userString));

        if (userNumber != null && userNumber.size() > 0)
            params.put("user_n", Utils.mapToJson(userNumber));

        NcJSONObject infoParams = new NcJSONObject();
        infoParams.put("os", "Android");
        infoParams.put("osver", NcDeviceUtils.getAndroidVersion());

        String mapDeviceId = getMapDeviceId();
        infoParams.put("did", TextUtils.isEmpty(mapDeviceId) ? "" : mapDeviceId);

        infoParams.put("md", String.format("%s %s", NcDeviceUtils.getManufacturer(), NcDeviceUtils.getModel()));

        String countryVersion;
        // If reading the app version throws, the exception is logged and "-" is sent instead.
        try {
            countryVersion = NcMobileSdk.getAppVersion();
        } catch (Exception e) {
            countryVersion = "-";
            LogUtils.w(TAG, "Exception : ", e);
        }

        infoParams.put("ctver", countryVersion);
        String country = NcMobileSdk.getCountryCode();
        infoParams.put("country", country);
        infoParams.put("store", TextUtils.isEmpty(mStore) ? "" : mStore);

        // The referrer is added only while first is true, that is, until the first session-start
        // log runs.
        if(!TextUtils.isEmpty(mReferrer) && first) {
            infoParams.put("ref", mReferrer);
        }
        if (!TextUtils.isEmpty(mUserId)) {
            infoParams.put("uid", mUserId);
        }

        LogUtils.d(TAG, "oauth is %s", NcPreference.getAuthProviderCode());
        infoParams.put("oauth", NcPreference.getAuthProviderCode());

        if (mUserLevel != null) {
            infoParams.put("ulv", mUserLevel);
        }

        if (!TextUtils.isEmpty(mUserGroup1)) {
            infoParams.put("ug1", mUserGroup1);
        }

        if (!TextUtils.isEmpty(mUserGroup2)) {
            infoParams.put("ug2", mUserGroup2);
        }

        String emulator = NcPreference.getAndroidEmulatorName();

        // An empty stored emulator name gives "emul":"false" with no "emulnm". A non-empty name
        // gives "true" plus the name.
        if(TextUtils.isEmpty(emulator)) {
            infoParams.put("emul", "false");
        } else {
            infoParams.put("emul", "true");
            infoParams.put("emulnm", emulator);
        }

        params.put("info", infoParams);

        return params;
    }

    /**
     * Returns the stored value and stores the next one: with 41 stored, it returns 41 and leaves
     * 42. synchronized keeps two concurrent builds from taking the same number.
     */
    private synchronized long getAndIncrementSeq()
    {
        long seq = NcPreference.getLogSeq();
        NcPreference.putLogSeq(seq+1);
        return seq;
    }

    /**
     * Replaces the whole map; a null argument just clears it. Exceptions are only logged.
     */
    void setAbInfo(Map<String, String> abData) {
        try {
            mAbInfo.clear();
            if (abData != null) {
                mAbInfo.putAll(abData);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
    }

    void sendAbLog(String key, Double value1, Double value2, NcError.Domain errorDomain, NcCallback callback) {
        if (!NcEnvironment.get().getEnableMapLog()) {
            sendErrorCallback(errorDomain, NcError.Error.DISABLE_LOG, null, callback);
            return;
        }

        try {
            // The key must have a mapped id. Otherwise INVALID_PARAMETER is reported and nothing
            // is built.
            if (mAbInfo == null || mAbInfo.size() == 0 || mAbInfo.get(key) == null) {
                sendErrorCallback(errorDomain, NcError.Error.INVALID_PARAMETER, "Not set ABInfo", callback);
                return;
            }

            NcJSONObject params = getDefaultRequestParams(LOG_ID_AB, null, null);

            NcJSONObject abObj = new NcJSONObject();
            abObj.put("tid", mAbInfo.get(key));
            abObj.put("nm", TextUtils.isEmpty(key) ? "" : key);
            if (value1 != null)
                abObj.put("value1", value1);
            if (value2 != null)
                abObj.put("value2", value2);

            params.put("ab", abObj);

            sendLog(LOG_ID_AB, params, true, errorDomain, callback);

        } catch (Exception e) {
            // Exceptions past the checks are only logged, and the callback is not called on that
            // path.
            LogUtils.e(TAG, "Exception : ", e);
        }
    }

    /**
     * 광고 노출에 대한 캠페인 로그
     */
    void sendCampaignViewLog(String title, long duration, NcError.Domain errorDomain, NcCallback callback) {
        if (!NcEnvironment.get().getEnableMapLog()) {
            sendErrorCallback(errorDomain, NcError.Error.DISABLE_LOG, null, callback);
            return;
        }

        // A null title becomes "view_null" through string concatenation. The only evt entry is
        // "duration".
        String viewTitle = "view_" + title;
        Map<String, Long > evt = new HashMap<>();
        evt.put("duration", duration);

        NcJSONObject params = getDefaultRequestParams(LOG_ID_CUSTOM, null, null);

        NcJSONObject customNcJSONObject = new NcJSONObject();
        customNcJSONObject.put("nm", TextUtils.isEmpty(viewTitle) ? "" : viewTitle);
        if(!TextUtils.isEmpty("__c")) // 광고에 대한 캠페인 로그도 마찬가지로 카테고리 값이 __c 로 고정
            customNcJSONObject.put("category", "__c");

        if (evt != null && evt.size() > 0)
            customNcJSONObject.put("evt", Utils.mapToJson(evt));

        params.put("custom", customNcJSONObject);

        sendLog(LOG_ID_CUSTOM, params, true, errorDomain, callback);
    }

    /**
     * 광고 클릭에 대한 캠페인 로그
     */
    void sendCampaignClickLog(String title, NcError.Domain errorDomain, NcCallback callback) {
        if (!NcEnvironment.get().getEnableMapLog()) {
            sendErrorCallback(errorDomain, NcError.Error.DISABLE_LOG, null, callback);
            return;
        }

        // Works like the view log, but the name is "click_" plus the title and no evt is sent.
        String clickTitle = "click_" + title;

        NcJSONObject params = getDefaultRequestParams(LOG_ID_CUSTOM, null, null);

        NcJSONObject customNcJSONObject = new NcJSONObject();
        customNcJSONObject.put("nm", TextUtils.isEmpty(clickTitle) ? "" : clickTitle);
        if(!TextUtils.isEmpty("__c")) // 광고에 대한 캠페인 로그도 마찬가지로 카테고리 값이 __c 로 고정
            customNcJSONObject.put("category", "__c");

        params.put("custom", customNcJSONObject);

        sendLog(LOG_ID_CUSTOM, params, true, errorDomain, callback);
    }

    /**
     * Checks run in order: log switch, connectivity, then duplicate. sendLatency is static and is
     * set before the async chain starts, so a later call while it runs, or after it has sent the
     * log, is rejected as DUPLICATED_EXECUTION. A chain that ends in an error clears it again.
     */
    void sendLatencyLog(final NcCallback callback){

        if (!NcEnvironment.get().getEnableMapLog()) {
            sendErrorCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, NcError.Error.DISABLE_LOG, null, callback);
            return;
        }

        int networkState = NetworkUtils.getConnectivityState(NcMobileSdk.getApplicationContext());
        if (networkState == 0) {
            sendErrorCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, NcError.Error.NETWORK_NO_CONNECTION, null, callback);
            return;
        }

        if(sendLatency){
            sendErrorCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, NcError.Error.DUPLICATED_EXECUTION, null, callback);
            return;
        }

        sendLatency = true;
        // getGeoLocation starts the chain of geolocation, server list, ping and log send. The
        // chain's final result arrives in this callback.
        getGeoLocation(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    sendLatency = false;
                }
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }
        });
    }

    /**
     * Applies log_limit_size (accepted when 0 or more) and log_overflow_policy (accepted when 0 or
     * 1). Each accepted value is persisted and pushed to a live LogSaveHandler. Returns true only
     * when at least one key parsed and none was rejected. Example: {"log_limit_size": "500",
     * "log_overflow_policy": 2} stores 500 but returns false.
     */
    boolean setConfiguration(Map<String, Object> configValues) {
        boolean errorFlag = false;

        LogUtils.d(TAG, "setConfiguration params size : %s", configValues == null ? 0 : configValues.size());

        if(configValues == null || configValues.size() == 0)
            return errorFlag;

        Boolean issetMapLogLimitSize = null;
        Integer newMapLogLimitSize = getConfigurationValue(configValues, "log_limit_size");

        if(newMapLogLimitSize != null) {
            if(newMapLogLimitSize > -1) {
                issetMapLogLimitSize = true;

                NcPreference.putMapLogLimitSize(newMapLogLimitSize);

                if(LogSaveHandler.checkInstance()) {
                    LogSaveHandler.get().setLogLimitSize(newMapLogLimitSize);
                }
            } else {
                issetMapLogLimitSize = false;
            }
        }

        Boolean issetMapLogOverflowPolicy = null;
        Integer newMapLogOverflowPolicy = getConfigurationValue(configValues, "log_overflow_policy");

        if(newMapLogOverflowPolicy != null) {

            if(newMapLogOverflowPolicy == 0 || newMapLogOverflowPolicy == 1) {
                issetMapLogOverflowPolicy = true;

                NcPreference.putMapLogOverflowPolicy(newMapLogOverflowPolicy);

                if(LogSaveHandler.checkInstance()) {
                    LogSaveHandler.get().setLogOverflowPolicy(newMapLogOverflowPolicy);
                }
            } else {
                issetMapLogOverflowPolicy = false;
            }
        }

        // Both being null means neither key was present as an integer string, which counts as a
        // failed call.
        if(issetMapLogLimitSize == null && issetMapLogOverflowPolicy == null) {
            errorFlag = false;
        } else {

            boolean isValidLimitSize = (issetMapLogLimitSize == null) ? true : issetMapLogLimitSize.booleanValue();
            boolean isValidPolicy = (issetMapLogOverflowPolicy == null) ? true : issetMapLogOverflowPolicy.booleanValue();

            if(!isValidLimitSize || !isValidPolicy) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }

        }

        return errorFlag;
    }

    /**
     * Accepts integers, or strings of digits with an optional leading minus. "12" and 12 give 12,
     * "-3" gives -3, "007" gives 7, and "1.5" or "+4" give null. A digit string beyond int range
     * makes Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    private Integer getConfigurationValue(Map<String, Object> configValues, String key) {

        Object objectValue = configValues.get(key);
        Integer integerValue = null;

        if(objectValue != null) {
            String stringValue = String.valueOf(objectValue);

            if(stringValue.matches("^(|-)[0-9]+$")) {
                integerValue = Integer.parseInt(stringValue);
            }
        }
        return integerValue;
    }

    /**
     * Creates a random UUID on first use and stores it, so later calls return the same id.
     */
    String getMapDeviceId() {
        String deviceId = NcPreference.getMapDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            NcPreference.putMapDeviceId(deviceId);
        }
        return deviceId;
    }

    private String getAdvertisingId() { return mAdid; }


    /**
     * Answers at once from the cache when mAdid is set. Otherwise it asks NcUtil and caches the id
     * on success. On failure the listener still runs, with the current, possibly null, mAdid.
     */
    private void getAdvertisingId(final RequestAdvertisingIdListener changeListener) {

        if(!TextUtils.isEmpty(mAdid)) {
            changeListener.onComplete(mAdid);

        } else {
            NcUtil.getAdvertisingId(NcMobileSdk.getApplicationContext(), new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    if (result.isSucceed()) {
                        mAdid = result.getData().optString("adid");

                    }
                    changeListener.onComplete(mAdid);
                }
            });
        }
    }

    /**
     * Reports a payment step as an SDK custom log. param1 is the game account id and param2 the pg
     * id; the payment id, key, result ("true" or "false"), product code and product id fill param3
     * to param7.
     */
    void sendSdkCustomPaymentLog(String  nm, String paymentId, String paymentKey, boolean result, String productCode, String productId){
        if(!NcEnvironment.get().getEnableSdkMapCustomLog()){
            return;
        }
        String uid = NcPreference.getGameAccountId();
        String pgId = Integer.toString(NcEnvironment.get().getPgId());

        sendSdkCustomLog(nm, uid, pgId, paymentId, paymentKey, Boolean.toString(result), productCode, productId, null, null, null);
    }

    /**
     * Gated by the SDK custom-log switch, not the map-log switch, and it takes no callback. Null
     * params are left out, while "nm" is always put.
     */
    void sendSdkCustomLog(String  nm, String param1, String param2, String param3, String param4, String param5,
                                  String param6, String param7, String param8, String param9, String param10)
    {
        if(!NcEnvironment.get().getEnableSdkMapCustomLog()){
            return;
        }
        NcJSONObject params = getDefaultRequestParams(LOG_ID_SDK_CUSTOM, null, null);

        NcJSONObject customNcJSONObject = new NcJSONObject();
        customNcJSONObject.put("nm", nm);
        if(param1 != null)
            customNcJSONObject.put("param1", param1);
        if(param2 != null)
            customNcJSONObject.put("param2", param2);
        if(param3 != null)
            customNcJSONObject.put("param3", param3);
        if(param4 != null)
            customNcJSONObject.put("param4", param4);
        if(param5 != null)
            customNcJSONObject.put("param5", param5);
        if(param6 != null)
            customNcJSONObject.put("param6", param6);
        if(param7 != null)
            customNcJSONObject.put("param7", param7);
        if(param8 != null)
            customNcJSONObject.put("param8", param8);
        if(param9 != null)
            customNcJSONObject.put("param9", param9);
        if(param10 != null)
            customNcJSONObject.put("param10", param10);

        params.put("custom", customNcJSONObject);

        // Sent immediately with no domain and no callback, so errors along the upload chain are
        // not reported to anyone.
        sendLog(LOG_ID_SDK_CUSTOM, params, true, null, null);
    }

    /**
     * Fetches the server list with a Volley GET (method 0) and pings one entry chosen at random
     * from "target_server_list". An empty list gives NO_DATA. A missing list or a bad entry gives
     * INVALID_JSON_DATA, because sendPing's JSONException lands in the same catch.
     */
    private void getLatencyServerList(final LatencyInfo latencyInfo, final NcCallback callback){

        String serverList = NcEnvironment.get().getLatencyServerUrl();
        if(TextUtils.isEmpty(serverList)) {
            sendErrorCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, NcError.Error.NOT_SET_LATENCY_SERVER_URL, null, callback);
            return;
        }

        BaseHttpRequest.getRequestQueue().add(new JsonObjectRequest(0, serverList, (JSONObject)null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject jsonObject) {
                        try {

                            JSONArray serverArray = jsonObject.getJSONArray("target_server_list");

                            if(serverArray != null && serverArray.length() > 0) {
                                // For a list of 3 servers, the index is 0, 1 or 2.
                                int randomIndex = getRandom(serverArray.length());
                                sendPing(latencyInfo, serverArray.getJSONObject(randomIndex), callback);
                            } else {
                                LogUtils.e(TAG, "Json No Data");
                                sendErrorCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, NcError.Error.NO_DATA, null, callback);
                            }

                        } catch (JSONException e) {
                            LogUtils.e(TAG, "Json Exception : %s", e.getMessage());
                            sendErrorCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, NcError.Error.INVALID_JSON_DATA, null, callback);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String networkError = error.getMessage();
                        LogUtils.e(TAG, "VolleyError : %s", networkError);
                        sendErrorCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, NcError.Error.NETWORK_ERROR, error.getMessage(), callback);
                    }
                }));
    }

    /**
     * Reads region_code, url, ping and http_ping from the chosen entry; any missing key throws
     * JSONException to the caller. Connectivity is sampled once before the ping and reused for the
     * network label.
     */
    private void sendPing(final LatencyInfo latencyInfo, JSONObject targetInfo, final NcCallback callback) throws JSONException {

        final int network = NetworkUtils.getConnectivityState(NcMobileSdk.getApplicationContext());

        if (network != NetworkUtils.TYPE_NOT_CONNECTED) {

            final String regionCode = targetInfo.getString("region_code");
            String url = targetInfo.getString("url");
            boolean isSimplePing = targetInfo.getBoolean("ping");
            boolean isHttpPing = targetInfo.getBoolean("http_ping");

            PingRequest pingRequest = new PingRequest(url,
                    isSimplePing,
                    isHttpPing,
                    new PingRequest.OnCompleteListener() {
                @Override
                public void onComplete(float simplePingLatency, float httpPingLatency) {

                    LogUtils.d(TAG, "simplePingLatency : %s, httpPingLatency : %s", simplePingLatency, httpPingLatency);

                    latencyInfo.setRegionCode(regionCode);
                    latencyInfo.setSimplePingLatency(simplePingLatency);
                    latencyInfo.setHttpPingLatency(httpPingLatency);
                    // Only a state equal to ConnectivityManager.TYPE_WIFI is labelled "wifi".
                    // Every other connected state is labelled "mobile".
                    latencyInfo.setNetwork(network ==  ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile");

                    sendLatencyMapLog(latencyInfo, callback);
                }
            });

            pingRequest.start();

        } else {
            sendErrorCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, NcError.Error.NETWORK_NO_CONNECTION, null, callback);
        }
    }

    /**
     * Needs both a session and a game account id; without either, it hands off to
     * logoutInternalWithCallback. Otherwise it requests the geolocation with the session and, when
     * a country comes back, starts the server-list step.
     */
    private void getGeoLocation(final NcCallback callback) {
        String session = NcPreference.getSession();
        String gameAccountId = UserManager.get().getGameAccountId();

        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(gameAccountId)){
            logoutInternalWithCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, callback);
            return;
        }

        ExtraRequest.getGeolocations(session, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (!response.hasError()) {

                    String country = response.getData().optString("country");
                    String city = response.getData().optString("city");

                    if(TextUtils.isEmpty(country)) {

                        sendErrorCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, NcError.Error.NOT_FOUND_LOCATION, null, callback);

                    } else {

                        // A missing city is sent as "unknown", while a missing country stops the
                        // chain with NOT_FOUND_LOCATION.
                        if(TextUtils.isEmpty(city))
                            city = "unknown";

                        LatencyInfo latencyInfo = new LatencyInfo();
                        latencyInfo.setCountry(country);
                        latencyInfo.setCity(city);
                        getLatencyServerList(latencyInfo, callback);

                    }
                } else {
                    LogUtils.d(TAG, "getGeolocations has error : %s", response.getError());
                    sendErrorCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, NcError.Error.NETWORK_ERROR, null, callback);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        LogUtils.d(TAG, "getGeolocations has error : %s", response.toString());
                        sendErrorCallback(NcError.Domain.LOGGER_SEND_LATENCY_LOG, NcError.Error.NETWORK_ERROR, null, callback);
                    }
                });
            }
        }).execute();
    }

    /**
     * Builds the latency section from the collected LatencyInfo and sends it like any other log,
     * so the callback gets the upload chain's result. A missing carrier name is sent as "none".
     */
    private void sendLatencyMapLog(LatencyInfo latencyInfo, final NcCallback callback) {

        LogUtils.d(TAG, "latencyInfo : %s", latencyInfo.toString());

        NcJSONObject params = getDefaultRequestParams(LOG_ID_LATENCY, null, null);

        NcJSONObject latencyObj = new NcJSONObject();
        latencyObj.put("sdkver", NcMobileSdk.getSdkVersion());
        latencyObj.put("network", latencyInfo.getNetwork());
        latencyObj.put("target", latencyInfo.getRegionCode());
        latencyObj.put("country", latencyInfo.getCountry());
        latencyObj.put("city", latencyInfo.getCity());
        latencyObj.put("pingvalue", latencyInfo.getSimplePingLatency());
        latencyObj.put("httpvalue", latencyInfo.getHttpPingLatency());

        String carrierName = Utils.getNetworkOperatorName(NcMobileSdk.getApplicationContext());
        latencyObj.put("telecom", TextUtils.isEmpty(carrierName) ? "none" : carrierName);

        params.put("latency", latencyObj);

        sendLog(LOG_ID_LATENCY, params, true, NcError.Domain.LOGGER_SEND_LATENCY_LOG, callback);
    }

    /**
     * Returns a value from 0 to upperRange - 1. upperRange must be positive, which the caller
     * ensures by checking that the list length is greater than 0.
     */
    private int getRandom(int upperRange){
        Random r = new Random();

        return r.nextInt(upperRange);
    }
}
