package com.sybenex.android.mop;

/**
 * Summary - Mob 라이브러리 예외의 기반 클래스
 */
public class NcException extends RuntimeException {

    public NcException() {
        super();
    }

    public NcException(String detailMessage) {
        super(detailMessage);
    }
}
