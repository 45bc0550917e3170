/*
 * Static builders for session requests: exchange a session token for an authn token, log in with
 * that token, delete a session, and refresh one. Each method only builds and returns an
 * NcHttpRequest that carries a SESSION-type NcAccessToken and the caller's listener. The first
 * constructor argument is the method code, where 1 is POST and 3 is DELETE according to the
 * comments.
 */
package com.sybenex.android.mop.api.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcAuthProvider;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.api.NcJSONObject;

public class AuthRequest
{
    public static NcHttpRequest getAuthnToken(String sAppId, String sSessionToken, com.sybenex.android.mop.api.BaseHttpRequest.Listener listener)
    {
        // The existing session token authorizes the request that issues an authn token for sAppId.
        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sSessionToken);

        NcJSONObject params = new NcJSONObject();
        params.put("app_id", sAppId);

        // 1 : POST
        NcHttpRequest httpRequest = new NcHttpRequest(1, Apis.AUTHN_TOKEN, params, npAccessToken, listener);
        return httpRequest;
    }

    public static NcHttpRequest login(String sAuthnToken, NcAuthProvider npAuthProvider, boolean bPersistent, com.sybenex.android.mop.api.BaseHttpRequest.Listener listener)
    {
        // A null provider falls back to Np, which the switch below treats like any unlisted
        // provider.
        if (npAuthProvider == null)
            npAuthProvider = NcAuthProvider.Np;

        NcJSONObject params = new NcJSONObject();
        // Only Facebook, Google, Beanfun and Guest add auth_provider_code; Np and every other
        // value skip it.
        switch(npAuthProvider) {
            case Facebook:  // fallthrough
            case Google:    // fallthrough
            case Beanfun:   // fallthrough
            case Guest:
                params.put("auth_provider_code", npAuthProvider.getCode());
                break;
            default:
                break;
        }
        params.put("authn_token", sAuthnToken);
        // The flag is sent as a number, so true becomes 1 and false becomes 0.
        params.put("persistent" , bPersistent ? 1 : 0);

        // The authn token itself is sent as the SESSION access token for this call.
        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sAuthnToken);
        NcHttpRequest httpRequest = new NcHttpRequest(1, Apis.SESSION_TOKEN, params, npAccessToken, listener);

        return httpRequest;
    }

    public static NcHttpRequest logout(String sSessionId, com.sybenex.android.mop.api.BaseHttpRequest.Listener listener)
    {
        // The template goes in unformatted, unlike refreshSession, which puts the id into the path
        // itself.
        NcHttpRequest.UrlFormatWithSession url = new NcHttpRequest.UrlFormatWithSession(Apis.SESSIONS);
        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sSessionId);

        // 3 : DELETE
        NcHttpRequest httpRequest = new NcHttpRequest(3, url, null, npAccessToken, listener);
        return httpRequest;
    }

    public static NcHttpRequest refreshSession(String sSessionId, String sSessionSecret, com.sybenex.android.mop.api.BaseHttpRequest.Listener listener)
    {
        // For example, an id of "abc" yields "/sessions/v1.0/abc", which is then POSTed with
        // session_secret in the body.
        String url = String.format(Apis.SESSIONS, sSessionId);

        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sSessionId);

        NcJSONObject params = new NcJSONObject();
        params.put("session_secret", sSessionSecret);

        NcHttpRequest httpRequest = new NcHttpRequest(1, url, params, npAccessToken, listener);
        return httpRequest;
    }
}
