package com.sybenex.android.mop.external;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;

/**
 * Summary - 외부 로그인 제공자(Facebook, Google) 브리지의 공통 부분
 */
public abstract class BaseProviderBridge {

    protected abstract void login(Activity activity, Bundle bundle);

    public abstract void logout();

    /**
     * Expires every cookie that the web views hold for the given domain.
     */
    protected void clearCookies(String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        String url = "https://" + domain;
        String cookies = cookieManager.getCookie(url);
        if (cookies == null) {
            return;
        }
        for (String cookie : cookies.split(";")) {
            String name = cookie.split("=")[0].trim();
            cookieManager.setCookie(url, name + "=; Max-Age=0; Domain=" + domain + "; Path=/");
        }
        cookieManager.flush();
    }
}
