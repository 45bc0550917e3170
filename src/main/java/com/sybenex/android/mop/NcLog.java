package com.sybenex.android.mop;

/**
 * Summary - NcLogger 콜백의 결과 표시 (결과에 data 없음)
 */
public class NcLog {
}
