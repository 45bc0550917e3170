/*
 * Bridges Unity calls to the NcStorage bucket and object API. Unlike the SdkParams-based bridges,
 * each method parses the JSON string with org.json directly and expects the real arguments nested
 * under a top-level "Params" object. On the UI thread it reads those arguments, calls the matching
 * NcStorage method, and sends the NcResult back through UnityUtils.sendMessage with the caller's
 * callbackId. A JSONException instead produces an INVALID_JSON_DATA error for that operation's
 * domain, and no state is shared between calls.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcStorage;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NcStorageUnity {
    private static final String TAG = NcStorageUnity.class.getSimpleName();

    private NcStorageUnity() {
    }

    /**
     * Looks up a single bucket by name; the reply reaches the Unity callback asynchronously.
     */
    public static void getBucket(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Expects a shape like {"Params":{"bucketName":"logs"}}; a top-level
                    // bucketName without the Params wrapper throws JSONException at getJSONObject.
                    JSONObject dataJson = new JSONObject(jsonParamsString);
                    JSONObject paramsJson = dataJson.getJSONObject("Params");
                    String bucketName = paramsJson.getString("bucketName");

                    NcStorage.getBucket(bucketName, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_BUCKET, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void getBuckets(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dataJson = new JSONObject(jsonParamsString);
                    JSONObject paramsJson = dataJson.getJSONObject("Params");

                    // The JSON key is "offset" but the value is passed as the start index; getInt
                    // throws JSONException when either value is missing or cannot be read as a
                    // number.
                    int start = paramsJson.getInt("offset");
                    int count = paramsJson.getInt("count");
                    NcStorage.getBuckets(start, count, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_BUCKETS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void getBucketObject(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dataJson = new JSONObject(jsonParamsString);
                    JSONObject paramsJson = dataJson.getJSONObject("Params");
                    // Both names are read before the call, so a missing objectName stops the
                    // request just as a missing bucketName does.
                    String bucketName = paramsJson.getString("bucketName");
                    String objectName = paramsJson.getString("objectName");
                    NcStorage.getBucketObject(bucketName, objectName, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_BUCKET_OBJECT, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Combines the bucketName lookup of getBucket with the offset/count paging of getBuckets.
     */
    public static void getBucketObjects(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dataJson = new JSONObject(jsonParamsString);
                    JSONObject paramsJson = dataJson.getJSONObject("Params");
                    String bucketName = paramsJson.getString("bucketName");
                    int start = paramsJson.getInt("offset");
                    int count = paramsJson.getInt("count");
                    NcStorage.getBucketObjects(bucketName, start, count, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_BUCKET_OBJECTS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void getMultipleBucketObjects(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dataJson = new JSONObject(jsonParamsString);
                    JSONObject paramsJson = dataJson.getJSONObject("Params");
                    // Each entry must be an object with the keys BucketName and ObjectName, in
                    // that exact casing.
                    JSONArray bucketObjectNameArray = paramsJson.getJSONArray("bucketObjectNames");
                    // A new array is built because NcStorage receives the keys renamed to
                    // bucket_name and object_name; for example
                    // [{"BucketName":"a","ObjectName":"b"}] becomes
                    // [{"bucket_name":"a","object_name":"b"}], in the same order.
                    JSONArray bucketObjectNameArrayForCall = new JSONArray();
                    // An empty input array yields an empty array that is still sent to NcStorage;
                    // a bad entry anywhere aborts the whole request, because the loop finishes
                    // before getMultipleBucketObjects is invoked.
                    for (int i = 0; i < bucketObjectNameArray.length(); i++) {
                        JSONObject bucketObjectNameJSonObj = bucketObjectNameArray.getJSONObject(i);
                        String bucketName = bucketObjectNameJSonObj.getString("BucketName");
                        String objectName = bucketObjectNameJSonObj.getString("ObjectName");
                        JSONObject bucketObjectNameJSonObjectForCall = new JSONObject();
                        // put is declared to throw JSONException, which lands in the same catch
                        // block as the read errors.
                        bucketObjectNameJSonObjectForCall.put("bucket_name", bucketName);
                        bucketObjectNameJSonObjectForCall.put("object_name", objectName);
                        bucketObjectNameArrayForCall.put(bucketObjectNameJSonObjectForCall);
                    }
                    NcStorage.getMultipleBucketObjects(bucketObjectNameArrayForCall, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    });
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcError.Domain.GET_MULTIPLE_BUCKET_OBJECTS, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
