package com.sybenex.android.mop;

/**
 * Summary - NcCallback<NcAuthResult> 의 결과 표시: 결과는 NcResult 의 data 로 온다.
 */
public class NcAuthResult {
}
