package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import org.json.JSONArray;

/**
 * 오브젝트 저장소 관련기능을 설정.
 */
public class NcStorage {
    private static final String TAG = "NcStorage";

    /**
     * 버킷 가져오기
     *
     * @param bucketName 조회하고자 하는 스토리지 버킷명
     * @param callback  반환받는 결과 콜백
     */
    public static void getBucket(String bucketName, NcCallback callback) {
        Validate validate = new Validate(TAG, "getBucket");
        // Unlike the null-only checks in NcSecondaryAuth, this rejects an empty bucket name as
        // well as null.
        validate.addValidator(new NotEmptyValidator("bucketName", bucketName));

        if (!validate.isValid(callback, NcError.Domain.GET_BUCKET)) {
            return;
        }

        StorageManager.get().getBucket(bucketName, callback);
    }

    /**
     * 버킷 목록 가져오기
     *
     * @param offset 조회 시작 위치(0 이상)
     * @param count 가져오는 버킷 결과 수(1 이상)
     * @param callback  결과를 반환받는 콜백
     */
    public static void getBuckets(int offset, int count, NcCallback callback) {
        Validate validate = new Validate(TAG, "getBuckets");
        // Only lower bounds are set: offset from 0 and count from 1, with no upper limit. Offset 0
        // with count 1 is the smallest accepted request.
        validate.addValidator(new RangeValidator("offset", offset).setMin(0));
        validate.addValidator(new RangeValidator("count", count).setMin(1));

        if (!validate.isValid(callback, NcError.Domain.GET_BUCKETS)) {
            return;
        }

        StorageManager.get().getBuckets(offset, count, callback);
    }

    /**
     * 버킷 오브젝트를 가져오기
     *
     * @param bucketName 조회하고자 하는 버킷명
     * @param bucketObjectName 조회하고자 하는 오브젝트명
     * @param callback 완료 콜백
     */
    public static void getBucketObject(String bucketName, String bucketObjectName, NcCallback callback) {
        Validate validate = new Validate(TAG, "getBucketObject");
        validate.addValidator(new NotEmptyValidator("bucketName", bucketName));
        // Validation messages refer to this parameter as "objectName".
        validate.addValidator(new NotEmptyValidator("objectName", bucketObjectName));

        if (!validate.isValid(callback, NcError.Domain.GET_BUCKET_OBJECT)) {
            return;
        }

        StorageManager.get().getBucketObject(bucketName, bucketObjectName, callback);
    }

    /**
     * 버킷내부 오브젝트 목록을 가져오기
     *
     * @param bucketName 조회하고자 하는 버킷명
     * @param offset 조회 시작 위치(0 이상)
     * @param count 가져오는 결과 수(1 이상)
     * @param callback 결과를 반환받는 콜백
     */
    public static void getBucketObjects(String bucketName, int offset, int count, NcCallback callback) {
        Validate validate = new Validate(TAG, "getBucketObjects");
        validate.addValidator(new NotEmptyValidator("bucketName", bucketName));
        // These are the same bounds as in getBuckets, plus a required bucket name.
        validate.addValidator(new RangeValidator("offset", offset).setMin(0));
        validate.addValidator(new RangeValidator("count", count).setMin(1));

        if (!validate.isValid(callback, NcError.Domain.GET_BUCKET_OBJECTS)) {
            return;
        }

        StorageManager.get().getBucketObjects(bucketName, offset, count, callback);
    }

    /**
     * 여러개의 오브젝트의 데이터를 한번에 가져오기
     *
     * @param bucketObjectNames 가져오려는 오브젝트 이름 배열
     * @param callback 완료 콜백
     */
    public static void getMultipleBucketObjects(JSONArray bucketObjectNames, NcCallback callback) {
        Validate validate = new Validate(TAG, "getMultipleBucketObjects");
        // The name array itself goes through the not-empty check; its individual entries are not
        // validated here.
        validate.addValidator(new NotEmptyValidator("bucketObjectNames", bucketObjectNames));

        if (!validate.isValid(callback, NcError.Domain.GET_MULTIPLE_BUCKET_OBJECTS)) {
            return;
        }

        StorageManager.get().getMultipleBucketObjects(bucketObjectNames, callback);
    }


}
