package com.sybenex.android.mop;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Summary - 로그인 결과 처리 방식: 1은 결과를 콜백으로, 3은 통합 로그인 화면이 처리한다.
 */
class LoginManager {

    @Retention(RetentionPolicy.SOURCE)
    @interface NcLoginBehavior {
    }
}
