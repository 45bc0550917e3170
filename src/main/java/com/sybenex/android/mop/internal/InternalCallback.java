package com.sybenex.android.mop.internal;

/**
 * Summary - SDK 내부 모듈 사이의 결과 전달 콜백
 */
public interface InternalCallback {
    Object callback(Object... args);
}
