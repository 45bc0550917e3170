/*
 * An HTTP request that carries a session value and can rebuild its URL around that session.
 * Constructors pass BaseHttpRequest the gateway timeout from NcEnvironment unless a timeout is
 * given. A UrlFormatWithSession lets the URL be rebuilt later by putting the session into the
 * format string. setSession updates the stored session, a session-typed access token and that URL,
 * then marks the request refreshed.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;

import org.json.JSONObject;

public class NcHttpRequest extends BaseHttpRequest {

    private UrlFormatWithSession mUrlFormatWithSession;
    /**
     * Read from NcPreference when the request is built, so it holds the session current at that
     * moment until setSession replaces it.
     */
    private String mSession = NcPreference.getSession();

    public NcHttpRequest(
            int method,
            String url,
            JSONObject parameterAsJson,
            NcAccessToken accessToken,
            Listener listener) {
        this(method, url, parameterAsJson, accessToken, null, listener);
    }

    public NcHttpRequest(
            int method,
            UrlFormatWithSession urlFormatWithSession,
            JSONObject parameterAsJson,
            NcAccessToken accessToken,
            Listener listener) {
        // The first URL is formatted with the token's value, so accessToken must not be null; for
        // example, format "/u/%s/info" with token "abc" gives "/u/abc/info". The format is stored
        // after this() so that setSession can rebuild the URL later.
        this(
                method,
                String.format(urlFormatWithSession.urlFormat, accessToken.getValue()),
                parameterAsJson,
                accessToken,
                null,
                listener);
        mUrlFormatWithSession = urlFormatWithSession;
    }

    /**
     * Passes a null responseType, so the response type is whatever BaseHttpRequest does with null.
     */
    public NcHttpRequest(
            int method,
            String url,
            JSONObject parameterAsJson,
            NcAccessToken accessToken,
            Integer retryCount,
            Listener listener) {
        super(
                method,
                url,
                parameterAsJson,
                accessToken,
                retryCount,
                null,
                NcEnvironment.get().getApiGateTimeout(),
                listener);
    }

    public NcHttpRequest(
            int method,
            String url,
            JSONObject parameterAsJson,
            NcAccessToken accessToken,
            Integer retryCount,
            ResponseType responseType,
            Listener listener) {
        super(
                method,
                url,
                parameterAsJson,
                accessToken,
                retryCount,
                responseType,
                NcEnvironment.get().getApiGateTimeout(),
                listener);
    }

    public NcHttpRequest(
            int method,
            String url,
            JSONObject parameterAsJson,
            NcAccessToken accessToken,
            Integer retryCount,
            ResponseType responseType,
            int timeoutMillis,
            Listener listener) {
        super(
                method,
                url,
                parameterAsJson,
                accessToken,
                retryCount,
                responseType,
                timeoutMillis,
                listener);
    }

    String getSession() {
        return mSession;
    }

    public void setSession(String session) {
        mSession = session;
        // Only a token of type SESSION takes the new value; other token types keep theirs.
        if ((mAccessToken != null) && (mAccessToken.getType() == NcAccessToken.Type.SESSION)) {
            mAccessToken.setValue(session);
        }
        // Requests built from a plain URL have no format, so their URL stays unchanged.
        if ((mUrlFormatWithSession != null) && (!TextUtils.isEmpty(mUrlFormatWithSession.urlFormat))) {
            mUrl = String.format(mUrlFormatWithSession.urlFormat, mSession);
        }
        setRefreshed();
    }

    public void setRefreshed(String session) {
        setSession(session);
        super.setRefreshed();
    }

    /**
     * Holds a format string whose single %s receives the access token value at construction and
     * the session value in setSession.
     */
    public static class UrlFormatWithSession {
        String urlFormat;

        public UrlFormatWithSession(String urlFormat) {
            this.urlFormat = urlFormat;
        }
    }
}
