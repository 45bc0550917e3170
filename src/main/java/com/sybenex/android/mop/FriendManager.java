/*
 * Fetches a page of the player's game friends from the friends server and reports it to an
 * NcCallback. getPlayncFriends requires a stored session and builds the GET URL from the game
 * account id, app id and paging values. It sends the request with the session token and, on
 * success, reshapes the reply into total_count and a list of friends with four fields each. Errors
 * pass through checkSessionError before being reported under GET_PLAYNC_FRIENDS.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FriendManager extends BaseManager {
    private static final String TAG = "FriendManager";

    /**
     * volatile so the double-checked lock in get() cannot publish a partly built instance.
     */
    private static volatile FriendManager mInstance;

    private FriendManager() {
    }

    public static FriendManager get() {
        if (mInstance == null) {
            synchronized (FriendManager.class) {
                if (mInstance == null) {
                    mInstance = new FriendManager();
                }
            }
        }
        return mInstance;
    }

    void getPlayncFriends(int pageIndex, int pageSize, NcCallback callback)
    {
        final String session = NcPreference.getSession();
        // Kept in a final local so the anonymous listener below can capture the caller's callback.
        final NcCallback internalCallback = callback;

        // Without a session no request is sent, and logoutInternalWithCallback reports under
        // GET_PLAYNC_FRIENDS.
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(NcError.Domain.GET_PLAYNC_FRIENDS, callback);
            return;
        }

        // Unlike the Facebook friends URL there is no provider path segment; with Locale.US, page
        // index 0 and size 50 end the query as page_index=0&page_size=50.
        final String urlFormat = "/friends/v1.0/%s/friends?app_id=%s&page_index=%d&page_size=%d";
        String url = String.format(Locale.US, urlFormat
                , NcPreference.getGameAccountId()
                , NcMobileSdk.getAppId()
                , pageIndex
                , pageSize
        );
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        NcJSONObject body = new NcJSONObject();
        // method 0: GET
        NcHttpRequest request = new NcHttpRequest(0, url, body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // With no callback the reply is not parsed at all.
                if (internalCallback != null) {
                    NcJSONObject responseData = response.getData();
                    NcJSONObject responseObject = new NcJSONObject();
                    JSONArray friendArray = new JSONArray();

                    try {
                        // optInt gives 0 for a missing or non-numeric total_count, which leaves
                        // game_friends as an empty array.
                        int totalCount = responseData.optInt("total_count");
                        responseObject.put("total_count", totalCount);
                        if (totalCount > 0) {
                            JSONArray responseFriendArray = responseData.optJSONArray("game_friends");
                            JSONObject friendObject;
                            // Each friend keeps four fields; optString turns missing ones into
                            // empty strings.
                            for (int i = 0; i < responseFriendArray.length(); i++) {
                                JSONObject responseFriend = responseFriendArray.optJSONObject(i);

                                friendObject = new JSONObject();
                                friendObject.put("game_account_id", responseFriend.optString("game_account_id"));
                                friendObject.put("privacy_relationship", responseFriend.optString("privacy_relationship"));
                                friendObject.put("friend_image_uri", responseFriend.optString("friend_image_uri"));
                                friendObject.put("friend_user_alias", responseFriend.optString("friend_user_alias"));
                                friendArray.put(friendObject);
                            }
                        }
                        responseObject.put("game_friends", friendArray);
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "JSONException : ", e);
                    }

                    internalCallback.onCompleted(NcResultBuilder.buildSuccess(responseObject));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // checkSessionError sees the error first, and reporting happens in its callback
                // using the response it passes on.
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (internalCallback != null) {
                            internalCallback.onCompleted(NcResultBuilder.buildError(
                                    NcError.Domain.GET_PLAYNC_FRIENDS, errorResponse));
                        }
                    }
                });
            }
        });

        request.execute();
    }
}
