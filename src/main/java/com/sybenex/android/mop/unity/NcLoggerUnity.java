/*
 * A static bridge that lets Unity drive NcLogger. The simple setters pass values straight through
 * on the calling thread. Each send method takes a Unity object name, a callback method name and a
 * callbackId, and posts its work to the Android UI thread with
 * UnityPlayer.currentActivity.runOnUiThread, so the Java call returns before any logging starts.
 * Inside the posted task, string-encoded Unity arguments are turned into maps or values and handed
 * to the matching NcLogger send call. The NcResult comes back to Unity through
 * UnityUtils.sendMessage, tagged with the same callbackId so Unity can match replies to requests.
 * In all send methods except sendLatencyLog, an exception in the task becomes an error NcResult
 * built by NcJSONObject.buildError(0, 0, ...) and sent the same way.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcLogger;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;

public class NcLoggerUnity {

    /**
     * Tag that LogUtils.d uses for the debug messages written when parameter parsing fails.
     */
    private static final String TAG = NcLoggerUnity.class.getSimpleName();

    /**
     * The private constructor blocks instantiation, because every member here is static and called
     * from Unity by class name.
     */
    private NcLoggerUnity() {}

    /**
     * This setter and the next few forward their argument unchanged to NcLogger on whatever thread
     * Unity calls from; unlike the send methods, they are not posted to the UI thread.
     */
    public static void setUserId(String userId) {
        NcLogger.setUserId(userId);
    }


    public static void setReferrer(String referrer) {
        NcLogger.setReferrer(referrer);
    }

    public static void setStore(String store) {
        NcLogger.setStore(store);
    }

    public static void setUserLevel(int level) {
        NcLogger.setUserLevel(level);
    }

    /**
     * 사용자 그룹
     *
     * @param groupName 그룹명
     * @param memberId 그룹 멤버 아이디
     */
    public static void setUserGroup(String groupName, String memberId) {
        NcLogger.setUserGroup(groupName, memberId);
    }

    /**
     * Synchronous, with no Unity callback: the only outcome visible to Unity is whether
     * NcLogger.setAbInfo ran.
     */
    public static void setAbInfo(String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            // The "abInfo" entry of the JSON parameter string is read through SdkParams as a
            // string-to-string map.
            Map<String, String> abInfo = sdkParams.getStringMap("abInfo");
            NcLogger.setAbInfo(abInfo);
        } catch (JSONException e) {
            // On a JSONException, only a debug line containing the raw input is written.
            // NcLogger.setAbInfo is not called and nothing is reported back to Unity.
            LogUtils.d(TAG, "JSON Exception : " + jsonParamsString);
        }
    }

    public static void sendInstallLog(   final String unityObjectName, final String unityCallbackName
                                         , final String callbackId
                                         ,final String userData1, final String userData2) {
        // Posting to the UI thread means any failure in the Runnable cannot reach the Unity caller
        // as an exception, so every outcome is delivered through sendMessage instead.
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                try {
                    // userData1 is decoded into a String-valued map and userData2 into a
                    // Long-valued map. The start, end and purchase logs use the same pairing.
                    NcLogger.sendInstallLog(UnityUtils.stringWithDelimeterToStringMap(userData1), UnityUtils.stringWithDelimeterToLongMap(userData2), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // Runs when NcLogger finishes. The result is handed to Unity
                            // unchanged, along with the callbackId that Unity supplied, so
                            // concurrent requests can be told apart.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (Exception e){
                    // The error carries the exception's toString text; the NcResult built from it
                    // has a null first argument alongside the error JSON.
                    NcJSONObject errorJson = NcJSONObject.buildError(0, 0, "Exception : " + e);
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, new NcResult(null, errorJson), callbackId);
                }
            }
        });
    }

    /**
     * 게임 시작 로그
     *
     * @param unityObjectName
     * @param unityCallbackName
     * @param callbackId
     * @param userData1
     * @param userData2
     */
    public static void sendStartLog(final String unityObjectName, final String unityCallbackName
            , final String callbackId
            ,final String userData1, final String userData2) {
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                try {
                    // Same decoding, reply and error path as sendInstallLog; only the NcLogger
                    // method differs.
                    NcLogger.sendStartLog(UnityUtils.stringWithDelimeterToStringMap(userData1), UnityUtils.stringWithDelimeterToLongMap(userData2), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (Exception e){
                    NcJSONObject errorJson = NcJSONObject.buildError(0, 0, "Exception : " + e);
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, new NcResult(null, errorJson), callbackId);
                }
            }
        });
    }

    /**
     * 게임 종료 로그
     *
     * @param unityObjectName
     * @param unityCallbackName
     * @param callbackId
     * @param userData1
     * @param userData2
     */
    public static void sendEndLog(final String unityObjectName, final String unityCallbackName
            , final String callbackId
            ,final String userData1, final String userData2)
    {
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                try {
                    // Same decoding, reply and error path as sendInstallLog, calling the
                    // end-of-game log instead.
                    NcLogger.sendEndLog(UnityUtils.stringWithDelimeterToStringMap(userData1), UnityUtils.stringWithDelimeterToLongMap(userData2), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (Exception e){
                    NcJSONObject errorJson = NcJSONObject.buildError(0, 0, "Exception : " + e);
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, new NcResult(null, errorJson), callbackId);
                }
            }
        });
    }

    /**
     * 게임 내 결제 로그 전송
     *
     * @param unityObjectName
     * @param unityCallbackName
     * @param callbackId
     * @param goodsName
     * @param goodsId
     * @param price
     * @param currencyCode
     * @param campaignId
     * @param userData1
     * @param userData2
     */
    public static void sendPurchaseLog(final String unityObjectName, final String unityCallbackName
            , final String callbackId
            ,final String goodsName, final String goodsId
            ,final double price, final String currencyCode, final String campaignId
            ,final String userData1, final String userData2) {
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                try {
                    // The goods fields, price, currency code and campaign id are passed through as
                    // received. The price stays a double, and the two user data strings are
                    // decoded to String and Long maps as in the other logs.
                    NcLogger.sendPurchaseLog( goodsName, goodsId, price, currencyCode, campaignId
                                             , UnityUtils.stringWithDelimeterToStringMap(userData1)
                                             , UnityUtils.stringWithDelimeterToLongMap(userData2)
                                             , new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (Exception e){
                    NcJSONObject errorJson = NcJSONObject.buildError(0, 0, "Exception : " + e);
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, new NcResult(null, errorJson), callbackId);
                }
            }
        });
    }

    /**
     * 사용자 이벤트 전송.
     *
     * @param unityObjectName
     * @param unityCallbackName
     * @param callbackId
     * @param name
     * @param category
     * @param param1
     * @param param2
     * @param values
     * @param userData1
     * @param userData2
     */
    public static void sendCustomLog(final String unityObjectName, final String unityCallbackName
                            , final String callbackId
                            ,final String name, final String category, final String param1, final String param2
                            ,final String values, final String userData1, final String userData2) {
        // This shorter overload always passes immediately = false to the full version below.
        sendCustomLog(unityObjectName, unityCallbackName, callbackId, name, category, param1, param2, values, userData1, userData2, false);
    }
    /**
     * 사용자 이벤트 전송.
     *
     * @param unityObjectName
     * @param unityCallbackName
     * @param callbackId
     * @param name
     * @param category
     * @param param1
     * @param param2
     * @param values
     * @param userData1
     * @param userData2
     * @param immediately
     */
    public static void sendCustomLog(final String unityObjectName, final String unityCallbackName
            , final String callbackId
            ,final String name, final String category, final String param1, final String param2
            ,final String values, final String userData1, final String userData2
            , final boolean immediately)
    {
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                try {
                    // values is decoded with the Long-map converter, just like userData2, while
                    // userData1 uses the String-map converter. The immediately flag is passed
                    // through unchanged.
                    NcLogger.sendCustomLog(name, category, param1, param2
                                           , UnityUtils.stringWithDelimeterToLongMap(values)
                                           , UnityUtils.stringWithDelimeterToStringMap(userData1)
                                           , UnityUtils.stringWithDelimeterToLongMap(userData2)
                                           , immediately
                                           , new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (Exception e){
                    NcJSONObject errorJson = NcJSONObject.buildError(0, 0, "Exception : " + e);
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, new NcResult(null, errorJson), callbackId);
                }
            }
        });
    }

    public static void sendAbLog(final String unityObjectName, final String unityCallbackName
            , final String callbackId
            , final String eventName, final double value1, final double value2) {
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                try {
                    // A Java double cannot be null, so NaN serves as the marker for "no value": a
                    // NaN argument becomes a null Double. For example, value1 = NaN and value2 =
                    // 3.5 reach NcLogger as (null, 3.5). Any other value, including 0 or an
                    // infinity, is boxed as is.
                    Double doubleValue1 = Double.isNaN(value1) ? null : value1;
                    Double doubleValue2 = Double.isNaN(value2) ? null : value2;

                    NcLogger.sendAbLog(eventName, doubleValue1, doubleValue2, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (Exception e){
                    NcJSONObject errorJson = NcJSONObject.buildError(0, 0, "Exception : " + e);
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, new NcResult(null, errorJson), callbackId);
                }
            }
        });
    }

    public static void sendCampaignViewLog(final String unityObjectName, final String unityCallbackName, final String jsonParamsString, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                try {
                    // "campaignId" and "duration" are read from the JSON params. As in the other
                    // senders, a failure here is logged at debug level and an error reply goes
                    // back to Unity for this callbackId.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    String campaignId = sdkParams.getString("campaignId");
                    long duration = sdkParams.getLong("duration");

                    // The long duration is passed to NcLogger exactly as parsed.
                    NcLogger.sendCampaignViewLog(campaignId, duration, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (Exception e){
                    LogUtils.d(TAG, "Exception on sendCampaignViewLog : %s", e.getMessage());
                    NcJSONObject errorJson = NcJSONObject.buildError(0, 0, "Exception : " + e);
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, new NcResult(null, errorJson), callbackId);
                }
            }
        });
    }

    public static void sendCampaignClickLog(final String unityObjectName, final String unityCallbackName, final String jsonParamsString, final String callbackId) {
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // Same as the view log: a missing or malformed "campaignId" is logged,
                    // and Unity receives an error reply for this callbackId.
                    String campaignId = sdkParams.getString("campaignId");
                    NcLogger.sendCampaignClickLog(campaignId, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (Exception e){
                    LogUtils.d(TAG, "Exception on sendCampaignClickLog : %s", e.getMessage());
                    NcJSONObject errorJson = NcJSONObject.buildError(0, 0, "Exception : " + e);
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, new NcResult(null, errorJson), callbackId);
                }
            }
        });
    }

    /**
     * Synchronous: it returns NcLogger.setConfiguration's own boolean when the "parameters" object
     * can be read as a map of arbitrary values.
     */
    public static boolean setConfiguration(String jsonParamsString) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);
            Map<String, Object> map = sdkParams.getObjectMap("parameters");
            return NcLogger.setConfiguration(map);
        } catch (JSONException e) {
            LogUtils.d(TAG, "Exception on sendCampaignClickLog : %s", e.getMessage());
            return false;
        }
    }

    public static void sendLatencyLog(final String unityObjectName, final String unityCallbackName, final String callbackId, final String userData) {
        UnityPlayer.currentActivity.runOnUiThread (new Runnable(){
            public void run() {
                // NcLogger is called with only the callback, and its result reaches Unity tagged
                // with callbackId like the other send methods.
                NcLogger.sendLatencyLog(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }
}
