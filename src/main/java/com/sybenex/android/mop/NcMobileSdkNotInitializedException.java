package com.sybenex.android.mop;

/**
 * Summary - Mob 라이브러리가 초기화 되기 전에 클라이언트가 호출했을 때 발생시키는 예외
 */
public class NcMobileSdkNotInitializedException extends NcException {

    /**
     * Both constructors only delegate to NcException; this one carries no message.
     */
    public NcMobileSdkNotInitializedException() {
        super();
    }

    public NcMobileSdkNotInitializedException(String detailMessage) {
        super(detailMessage);
    }
}
