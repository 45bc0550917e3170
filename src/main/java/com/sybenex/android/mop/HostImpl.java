package com.sybenex.android.mop;

/**
 * Host 정보를 셋팅하기위한 인터페이스
 */

interface HostImpl {

    /**
     * API 요청 url 을 가져온다.
     *
     * @return API 요청 Url
     */
    String getApiRequestUrl();

    /**
     * 로그인 web url 을 가져온다.
     *
     * @return 로그인 web url
     */
    String getLoginWebUrl();

    /**
     * 계정관리 web url 을 가져온다.
     *
     * @return 계정관리 web url
     */
    String getAccountInfoWebUrl();

    /**
     * Host를 알기위한 정보를 셋팅한다.
     *
     * @param key   key
     * @param value data
     * @param name  view에 보여지기위한 이름
     */
    void setExtraData(String key, String name, String value);
}
