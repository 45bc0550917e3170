package com.sybenex.android.mop;

/**
 * Summary - 웹 페이지가 ncmop://custom_value?values=... 를 열 때 값을 받는 리스너
 */
public interface OnWebViewEventListener {
    void onCustomValueEvent(String value);
}
