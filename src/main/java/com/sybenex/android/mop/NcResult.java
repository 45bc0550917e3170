package com.sybenex.android.mop;

import com.sybenex.android.mop.api.NcJSONObject;

/**
 * MOP {@link NcCallback}의 결과를 처리하기 위한 클래스
 */
public class NcResult {
    private static final String TAG = "NcResult";

    /**
     * A non-null error marks the result as failed even if data is also set.
     */
    private NcJSONObject mData;
    private NcJSONObject mError;

    /**
     * {@code NcResult}를 생성한다.
     *
     * @param data MOP 데이터
     * @param error MOP Error 데이터
     */
    public NcResult(NcJSONObject data, NcJSONObject error) {
        mData = data;
        mError = error;
    }

    /**
     * Data 객체를 가져온다.
     *
     * @return {@code NcJSONObject  data}
     */
    public NcJSONObject getData() {
        return mData;
    }

    /**
     * Data 객체를 설정한다.
     *
     * @param data {@code NcJSONObject  data}
     */
    public void setData(NcJSONObject data) {
        mData = data;
    }

    /**
     * Error 객체를 가져온다.
     *
     * @return {@code NcJSONObject error}
     */
    public NcJSONObject getError() {
        return mError;
    }

    /**
     * Error 객체를 설정한다.
     *
     * @param error {@code NcJSONObject  error}
     */
    public void setError(NcJSONObject error) {
        mError = error;
    }

    /**
     * Error 객체에 값이 있는지 확인
     */
    public boolean hasError() {
        // This is always the exact opposite of isSucceed().
        return  mError != null;
    }

    /**
     * 결과의 에러가 없는 성공 여부
     *
     * @return 성공 여부
     */
    public boolean isSucceed() {
        return mError == null;
    }

    /**
     * 값을 JSON String으로 변환하여 반환한다.
     *
     * @return JSON 문자열
     */
    public String toJsonString() {
        // Example: data {"a":1} with no error gives {"data":{"a":1},"result":true}. A null data
        // field is left out, while "result" is always written.
        NcJSONObject jsonObject = new NcJSONObject();

        if (mData != null) {
            jsonObject.put("data", mData);
        }

        if (mError != null) {
            jsonObject.put("error", mError);
            jsonObject.put("result", false);
        } else {
            jsonObject.put("result", true);
        }

        return jsonObject.toString();
    }
}
