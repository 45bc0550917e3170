/*
 * Each test sends a bridge call with a JSON argument through the inherited call helper and checks
 * the "data" or "error" object of the reply against the buckets and objects the backend is seeded
 * with. The paging tests show that total_count counts the whole list whatever the offset or count.
 * The last test also shows that storage calls open no session.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.Backend;

/** Storage jobs S1–S5 through NcStorageUnity, on the stand-in's buckets; no session is needed. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest extends ServicesTestBase {

    @Test
    public void bucketGivesItsMetadata() throws Exception {
        JSONObject data = call("NcStorageUnity.getBucket", "OnBucket", "{\"bucketName\":\"game-config\"}").getJSONObject("data");
        // The whole data object is compared as text, so this also pins the key order inside
        // metadata and shows that no other field is returned.
        assertEquals("{\"metadata\":{\"owner\":\"live-ops\",\"description\":\"Game settings\"}}", data.toString());
    }

    @Test
    public void bucketListIsPaged() throws Exception {
        JSONObject data = call("NcStorageUnity.getBuckets", "OnBuckets", "{\"offset\":1,\"count\":5}").getJSONObject("data");
        // total_count stays 3 though offset 1 skips the first bucket, so it counts every bucket;
        // the first one returned, index 1 of the full list, is events.
        assertEquals(3, data.getInt("total_count"));
        assertEquals("events", data.getJSONArray("buckets").getJSONObject(0).getString("bucket_name"));
    }

    @Test
    public void objectGivesItsValue() throws Exception {
        JSONObject data = call("NcStorageUnity.getBucketObject", "OnObject", "{\"bucketName\":\"game-config\",\"objectName\":\"notice\"}").getJSONObject("data");
        // In a single-object reply the value is already a JSON object, unlike the multi-object
        // reply below, where it comes back as a string.
        assertEquals("Server check", data.getJSONObject("value").getString("title"));
    }

    @Test
    public void objectListIsPaged() throws Exception {
        JSONObject data = call("NcStorageUnity.getBucketObjects", "OnObjects", "{\"bucketName\":\"events\",\"offset\":0,\"count\":1}").getJSONObject("data");
        // The events bucket holds 2 objects, but count 1 caps the page at one.
        assertEquals(2, data.getInt("total_count"));
        assertEquals(1, data.getJSONArray("objects").length());
    }

    @Test
    public void manyObjectsComeInTheOrderAsked() throws Exception {
        // Request keys here are capitalised (BucketName, ObjectName); the two names span two
        // buckets, and the reply keeps the order they were asked in.
        JSONArray objects = call("NcStorageUnity.getMultipleBucketObjects", "OnMulti",
                "{\"bucketObjectNames\":[{\"BucketName\":\"events\",\"ObjectName\":\"summer\"},{\"BucketName\":\"game-config\",\"ObjectName\":\"version\"}]}")
                .getJSONObject("data").getJSONArray("objects");
        assertEquals("summer", objects.getJSONObject(0).getString("object_name"));
        // The summer value is a JSON string that must be parsed again, while the version value is
        // a plain string.
        assertEquals("2024-07-01", new JSONObject(objects.getJSONObject(0).getString("value")).getString("start"));
        assertEquals("1.0.0", objects.getJSONObject(1).getString("value"));
    }

    @Test
    public void unknownBucketIsAServerErrorAndNoSessionIsUsed() throws Exception {
        JSONObject reply = call("NcStorageUnity.getBucket", "OnBucket", "{\"bucketName\":\"no-such-bucket\"}");
        // The error carries the get-bucket domain code and the backend's not-found code; an empty
        // session list proves no sign-in happened on the way.
        assertEquals(NcError.Domain.GET_BUCKET.getDomainCode(), reply.getJSONObject("error").getInt("domain"));
        assertEquals(Backend.KEY_NOT_FOUND, errorCode(reply));
        assertTrue(host.backend().sessions.isEmpty());
    }
}
