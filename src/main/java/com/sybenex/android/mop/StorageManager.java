/*
 * Fetches storage bucket and object data from a storage service and reports each outcome through
 * an NcCallback. A single lazily created instance builds a path under /storage/v1.0, URL-encodes
 * the bucket and object names, attaches an APP-type NcAccessToken with no value, and starts an
 * NcHttpRequest with an anonymous listener. On success the listener wraps the response data, or a
 * reshaped part of it, with NcResultBuilder.buildSuccess. On an HTTP error or a parse failure it
 * builds an error tagged with that operation's domain. With a null callback the request is still
 * sent and its result is dropped.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageManager extends BaseManager {
	private static final String TAG = "StorageManager";

	/**
	 * Declared volatile so the double-checked locking in get() hands other threads a fully
	 * constructed instance.
	 */
	private static volatile StorageManager mInstance;

	/**
	 * The first null check skips locking once the instance exists; the second check, inside the
	 * lock, stops two racing threads from each creating one.
	 */
	public static StorageManager get() {
		if (mInstance == null) {
			synchronized (StorageManager.class) {
				if (mInstance == null) {
					mInstance = new StorageManager();
				}
			}
		}
		return mInstance;
	}

	private StorageManager() {
	}

	/**
	 * The callback receives only the bucket's metadata, not the whole response. Any exception
	 * while reading it, including a missing metadata field, is reported as INVALID_JSON_DATA and
	 * ends the success path.
	 */
	void getBucket(String bucketName, final NcCallback callback) {
		bucketName = Utils.UrlEncode(bucketName);
		String url = String.format("/storage/v1.0/buckets/%s", bucketName);
		NcAccessToken nat = new NcAccessToken(NcAccessToken.Type.APP, null);
		new NcHttpRequest(0, url, null, nat, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse response) {
				if (callback != null) {
					NcJSONObject json = new NcJSONObject();

					try {
						NcJSONObject data = response.getData();
						// The metadata value is turned into text and parsed again, so it may
						// arrive either as a JSON object or as a string holding object text. A
						// string such as "{\"k\":1}" becomes the object {k:1}, while text that is
						// not an object throws.
						json.put("metadata", new JSONObject(data.get("metadata").toString()));
					} catch (Exception e) {
						LogUtils.e(TAG, "Exception : ", e);
						callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_BUCKET,
								NcError.Error.INVALID_JSON_DATA));
						return;
					}

					callback.onCompleted(NcResultBuilder.buildSuccess(json));
				}
			}

			@Override
			public void onError(HttpResponse errResponse) {
				if (callback != null) {
					callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_BUCKET, errResponse));
				}
			}
		}).execute();
	}

	/**
	 * Count and offset go into the query unchecked, so offset 20 and count 10 give
	 * /storage/v1.0/buckets?count=10&offset=20. The full response data is passed on as it is.
	 */
	void getBuckets(int offset, int count, final NcCallback callback) {
		String url = String.format("/storage/v1.0/buckets?count=%s&offset=%s", String.valueOf(count),
				String.valueOf(offset));
		NcAccessToken nat = new NcAccessToken(NcAccessToken.Type.APP, null);
		new NcHttpRequest(0, url, null, nat, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse response) {
				if (callback != null) {
					NcJSONObject json;
					try {
						json = response.getData();
					} catch (Exception e) {
						LogUtils.e(TAG, "Exception : ", e);
						callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_BUCKETS,
								NcError.Error.INVALID_JSON_DATA));
						return;
					}

					callback.onCompleted(NcResultBuilder.buildSuccess(json));
				}
			}

			@Override
			public void onError(HttpResponse errResponse) {
				if (callback != null) {
					callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_BUCKETS, errResponse));
				}
			}
		}).execute();
	}

	/**
	 * Both path segments are encoded, and the whole response data is returned unchanged.
	 */
	void getBucketObject(String bucketName, String objectName, final NcCallback callback) {
		String url = String.format("/storage/v1.0/buckets/%s/objects/%s", Utils.UrlEncode(bucketName),
				Utils.UrlEncode(objectName));
		NcAccessToken nat = new NcAccessToken(NcAccessToken.Type.APP, null);
		new NcHttpRequest(0, url, null, nat, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse response) {
				if (callback != null) {
					NcJSONObject json;
					try {
						json = response.getData();
					} catch (Exception e) {
						LogUtils.e(TAG, "Exception : ", e);
						callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_BUCKET_OBJECT,
								NcError.Error.INVALID_JSON_DATA));
						return;
					}

					callback.onCompleted(NcResultBuilder.buildSuccess(json));
				}
			}

			@Override
			public void onError(HttpResponse errResponse) {
				if (callback != null) {
					callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_BUCKET_OBJECT, errResponse));
				}
			}
		}).execute();
	}

	/**
	 * Uses the same paging query as getBuckets, formatted straight from the ints, but for one
	 * bucket's objects.
	 */
	void getBucketObjects(String bucketName, int offset, int count, final NcCallback callback) {

		String url = String.format("/storage/v1.0/buckets/%s/objects?count=%s&offset=%s",
				Utils.UrlEncode(bucketName), count, offset);
		NcAccessToken nat = new NcAccessToken(NcAccessToken.Type.APP, null);
		new NcHttpRequest(0, url, null, nat, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse response) {
				if (callback != null) {
					NcJSONObject json;
					try {
						json = response.getData();
					} catch (Exception e) {
						LogUtils.e(TAG, "Exception : ", e);
						callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_BUCKET_OBJECTS,
								NcError.Error.INVALID_JSON_DATA));
						return;
					}

					callback.onCompleted(NcResultBuilder.buildSuccess(json));
				}
			}

			@Override
			public void onError(HttpResponse errResponse) {
				if (callback != null) {
					callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_BUCKET_OBJECTS, errResponse));
				}
			}
		}).execute();
	}

	/**
	 * Fetches several objects in one request and pairs each returned value with the bucket and
	 * object name at the same index. Every element of bucketObjectNames must be a JSON object; the
	 * first one that is not ends the call with INVALID_PARAMETER before any request is sent.
	 * Missing name fields become empty strings through optString.
	 */
	void getMultipleBucketObjects(final JSONArray bucketObjectNames, final NcCallback callback) {

		StringBuilder urlQuery = new StringBuilder("/storage/v1.0/buckets/objects;multi?");
		for (int i = 0; i < bucketObjectNames.length(); i++) {
			JSONObject json;
			try {
				json = bucketObjectNames.getJSONObject(i);
			} catch (JSONException e) {
				callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_MULTIPLE_BUCKET_OBJECTS,
						NcError.Error.INVALID_PARAMETER));
				return;
			}

			// Two entries {b1,o1} and {b2,o2} produce
			// multi?bucket_name=b1&object_name=o1&bucket_name=b2&object_name=o2, and an empty
			// array leaves the URL ending in '?'.
			urlQuery.append("bucket_name=");
			urlQuery.append(Utils.UrlEncode(json.optString("bucket_name")));
			urlQuery.append("&object_name=");
			urlQuery.append(Utils.UrlEncode(json.optString("object_name")));
			if (i < bucketObjectNames.length() - 1) {
				urlQuery.append("&");
			}
		}

		String url = urlQuery.toString();
		NcAccessToken nat = new NcAccessToken(NcAccessToken.Type.APP, null);
		// This constructor takes a ResponseType of array, and the listener reads the result array
		// from the data under NcJSONObject.KEY_ARRAY.
		new NcHttpRequest(0, url, null, nat, null, BaseHttpRequest.ResponseType.array, new BaseHttpRequest.Listener() {
			@Override
			public void onResponse(HttpResponse response) {
				if (callback != null) {
					NcJSONObject json = new NcJSONObject();
					try {
						JSONArray array = response.getData().optJSONArray(NcJSONObject.KEY_ARRAY);

						LogUtils.d(TAG, "%s", array);

						// Results are matched to requests by position, so a count mismatch is
						// rejected as INVALID_RESPONSE_DATA. A missing array throws here and is
						// caught below with the same error.
						if (bucketObjectNames.length() != array.length()) {
							callback.onCompleted(NcResultBuilder.buildError(
									NcError.Domain.GET_MULTIPLE_BUCKET_OBJECTS, NcError.Error.INVALID_RESPONSE_DATA));
							return;
						}

						JSONArray objects = new JSONArray();
						for (int i = 0; i < array.length(); i++) {
							NcJSONObject object = new NcJSONObject();
							object.put("bucket_name", bucketObjectNames.getJSONObject(i).optString(
									"bucket_name"));
							object.put("object_name", bucketObjectNames.getJSONObject(i).optString(
									"object_name"));
							// Each value is stored as its string form, so an object or a number in
							// the response reaches the caller as text.
							object.put("value", array.get(i).toString());
							objects.put(object);
						}
						json.put("objects", objects);

					} catch (Exception e) {
						LogUtils.e(TAG, "Exception : ", e);
						callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_MULTIPLE_BUCKET_OBJECTS,
								NcError.Error.INVALID_RESPONSE_DATA));
						return;
					}

					callback.onCompleted(NcResultBuilder.buildSuccess(json));
				}
			}

			@Override
			public void onError(HttpResponse errResponse) {
				if (callback != null) {
					callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_MULTIPLE_BUCKET_OBJECTS,
							errResponse));
				}
			}
		}).execute();
	}
}
