package com.sybenex.android.mop;

/**
 * Summary - 비동기 메서드 호출 결과를 받는 콜백. T는 결과 data의 종류를 알리는 표시일 뿐이다.
 */
public interface NcCallback<T> {
    void onCompleted(NcResult result);
}
