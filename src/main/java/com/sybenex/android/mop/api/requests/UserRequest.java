/*
 * Builds a GET that asks for the accounts under one game code, using session authorization.
 */
package com.sybenex.android.mop.api.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.api.BaseHttpRequest;

public class UserRequest
{
    public static NcHttpRequest getAccountsByGameCode(String sGameCode, String sSessionToken, BaseHttpRequest.Listener listener)
    {
        // For example, a game code of "G1" gives "/users/v1.0/me/games/G1/accounts".
        String url = String.format(Apis.GET_ACCOUNTS_BY_GAME_CODE, sGameCode);

        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sSessionToken);
        // 0 : GET
        NcHttpRequest httpRequest = new NcHttpRequest(0, url, null, npAccessToken, null, BaseHttpRequest.ResponseType.array, listener);

        return httpRequest;
    }
}
