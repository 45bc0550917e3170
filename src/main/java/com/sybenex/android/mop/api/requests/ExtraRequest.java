/*
 * Builds session-authorized requests for reports and geolocation. report POSTs the caller's body
 * unchanged, while getReportRestricted turns the body into URL query parameters for a GET.
 * getGeolocations GETs a fixed query.
 */
package com.sybenex.android.mop.api.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.NcJSONObject;

public class ExtraRequest {
    public static NcHttpRequest report(NcJSONObject jobjBody, String sSessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sSessionToken);
        // 1 : POST
        NcHttpRequest httpRequest = new NcHttpRequest(1, Apis.REPORT, jobjBody, npAccessToken, listener);

        return httpRequest;
    }

    public static NcHttpRequest getReportRestricted(NcJSONObject jobjBody, String sSessionToken, BaseHttpRequest.Listener listener) {
        // The body's fields become query parameters on the URL, and the request itself carries no
        // body.
        String sUrl = Utils.addParameterToUrl(Apis.GET_REPORT_RESTRICTED, jobjBody);

        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sSessionToken);
        // 0 : GET
        NcHttpRequest httpRequest = new NcHttpRequest(0, sUrl, null, npAccessToken, listener);
        return httpRequest;
    }

    /**
     * 사용자의 위치 정보를 얻기 위한 메소드 입니다.
     * @param sSessionToken 로그인 세션 토큰
     * @param listener HTTP 응답을 받을 리스너
     * @return 요청 정보
     */
    public static NcHttpRequest getGeolocations(String sSessionToken, BaseHttpRequest.Listener listener) {

        final StringBuffer strUrl = new StringBuffer(Apis.GEOLOCATIONS);

        // Country and city are both empty, so the URL always ends up as
        // "/geolocations/v1.0/me?country=&city=".
        final String strCountry;
        strCountry = "";
        final String strCiy;
        strCiy = "";

        strUrl.append("?country=");
        strUrl.append(strCountry);
        strUrl.append("&city=");
        strUrl.append(strCiy);

        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sSessionToken);
        NcHttpRequest httpRequest = new NcHttpRequest(0, strUrl.toString(), null, npAccessToken, listener);

        return httpRequest;
    }
}
