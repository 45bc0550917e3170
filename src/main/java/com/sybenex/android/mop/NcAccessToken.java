/*
 * Pairs a token kind, fixed at construction, with a string value that setValue can replace later.
 * Each kind carries a numeric code: SESSION is 1 and APP is 2.
 */
package com.sybenex.android.mop;

/**
 * Summary - 서버 요청에 쓰는 토큰 (세션 또는 앱 토큰)
 */
public class NcAccessToken {

    public enum Type {
        SESSION(1),
        APP(2);

        private final int mCode;

        Type(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    private final Type mType;
    private String mValue;

    public NcAccessToken(Type type, String value) {
        mType = type;
        mValue = value;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
