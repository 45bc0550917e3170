/*
 * Fetches a player's Facebook-linked game friends from the friends server and opens the Facebook
 * game-request dialog for invitations. Both can be called directly or through a module callback
 * that unpacks positional arguments. Each entry point first requires a stored session and fills a
 * FriendRequestInfo. It then links the shared Facebook token-fetch operator to
 * checkFacebookAccessToken and to one final operator, and starts that chain with the info object.
 * The friends step sends a GET with the session token and the Facebook access token, reshapes the
 * reply into total_count plus a trimmed game_friends list, and reports through the caller's
 * NcCallback. The invitation step registers a result handler before asking the Facebook bridge to
 * show the dialog.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.Operator;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class FacebookFriendManager extends BaseManager {

    private static final String TAG = "FacebookFriendManager";

    /**
     * Lazily created by get(); volatile so the double-checked lock in get() cannot hand another
     * thread a partly built instance.
     */
    private static volatile FacebookFriendManager mInstance;

    private FacebookFriendManager() {
        // Registration happens in the constructor, so the module callback can be reached only
        // after get() has been called at least once.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_FRIEND, internalCallback);
    }

    public static FacebookFriendManager get() {
        // Checked twice, outside and inside the class lock, so the lock is taken only until the
        // instance exists and two racing threads still build just one.
        if (mInstance == null) {
            synchronized (FacebookFriendManager.class) {
                if (mInstance == null) {
                    mInstance = new FacebookFriendManager();
                }
            }
        }
        return mInstance;
    }

    private InternalCallback internalCallback = new InternalCallback() {
        @Override
        public Object callback(Object... params) {
            // params[0] selects the operation, and the remaining entries are positional arguments
            // whose order must match the casts below; a wrong type at any position throws
            // ClassCastException. An unknown id does nothing, and null is returned in every case.
            int callbackId = (Integer) params[0];
            switch (callbackId) {
                // get facebook friends
                case Constants.MODULE_FACEBOOK_FRIEND_GET_LIST:
                     {
                        // Expected layout: activity, Facebook user id, page index, page size, then
                        // the NcCallback at params[5].
                        Activity activity = (Activity) params[1];
                        String userId = (String) params[2];
                        int pageIndex = (Integer) params[3];
                        int pageSize = (Integer) params[4];
                        NcCallback pluginCallback = (NcCallback) params[5];
                        getFacebookFriends(activity, userId, pageIndex, pageSize, pluginCallback);
                    }
                    break;
                // show facebook friends for invitation
                case Constants.MODULE_FACEBOOK_FRIEND_SHOW_INVITATION:
                    {
                        // Expected layout: activity, filter string, then the NcCallback at
                        // params[3].
                        Activity activity = (Activity) params[1];
                        String filter = (String) params[2];
                        NcCallback pluginCallback = (NcCallback) params[3];
                        showFacebookFriendsForInvitation(activity, filter, pluginCallback);
                    }
                    break;
            }
            return null;
        }
    };

    @Deprecated
    void getFacebookFriends(Activity activity, String userId, int pageIndex, int pageSize, NcCallback callback)
    {
        // With no stored session no request is attempted, and logoutInternalWithCallback reports
        // under GET_FACEBOOK_FRIENDS instead.
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(NcError.Domain.GET_FACEBOOK_FRIENDS, callback);
            return;
        }

        // Only this overload demands a Facebook user id; an empty or null one ends here with
        // INVALID_PARAMETER, while the other overload leaves userId unset.
        if (TextUtils.isEmpty(userId)) {
            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_FACEBOOK_FRIENDS,
                    NcError.Error.INVALID_PARAMETER,
                    "facebookUserId cannot be null or empty"));
            return;
        }

        // The same info object is passed along every operator in the chain;
        // checkFacebookAccessToken reads its accessToken, which must be set by the time that step
        // runs.
        FriendRequestInfo info = new FriendRequestInfo();
        info.userId = userId;
        info.errorDomain = NcError.Domain.GET_FACEBOOK_FRIENDS;
        info.activity = activity;
        info.authProvider = NcAuthProvider.Facebook;
        info.callback = callback;
        info.pageIndex = pageIndex;
        info.pageSize = pageSize;

        // The operators are shared fields of the singleton, so their next links are reset on every
        // call; this makes the shared token fetch end in the friends request and not in whichever
        // final step was linked last.
        FacebookAuthManager.get()
                .getFacebookAccessToken
                .setNext(checkFacebookAccessToken)
                .setNext(getFacebookFriends);

        FacebookAuthManager.get().getFacebookAccessToken.perform(info);
    }

    void getFacebookFriends(Activity activity, int pageIndex, int pageSize, NcCallback callback)
    {
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(NcError.Domain.GET_FACEBOOK_FRIENDS, callback);
            return;
        }

        FriendRequestInfo info = new FriendRequestInfo();
        info.errorDomain = NcError.Domain.GET_FACEBOOK_FRIENDS;
        info.activity = activity;
        info.authProvider = NcAuthProvider.Facebook;
        info.callback = callback;
        info.pageIndex = pageIndex;
        info.pageSize = pageSize;

        FacebookAuthManager.get()
                .getFacebookAccessToken
                .setNext(checkFacebookAccessToken)
                .setNext(getFacebookFriends);

        FacebookAuthManager.get().getFacebookAccessToken.perform(info);
    }

    /**
     * Sits between the token fetch and the final step: with an empty token and a callback present
     * it reports INVALID_SESSION under the info's error domain and stops the chain; otherwise it
     * forwards the same info to nextOperator.
     */
    final Operator checkFacebookAccessToken = new Operator() {
        @Override
        public void perform(Object... args) {
            LogUtils.d(TAG, "Operator(checkFacebookAccessToken)");

            FriendRequestInfo friendRequestInfo = (FriendRequestInfo)args[0];
            // token이 없다면 종료
            if (TextUtils.isEmpty(friendRequestInfo.accessToken) && friendRequestInfo.callback != null) {
                friendRequestInfo.callback.onCompleted(NcResultBuilder.buildError
                        (friendRequestInfo.errorDomain, NcError.Error.INVALID_SESSION
                                , "facebook_access_token is null."));
                return;
            }
            nextOperator.perform(friendRequestInfo);
        }
    };

    final Operator getFacebookFriends = new Operator() {
        @Override
        public void perform(Object... args) {
            LogUtils.d(TAG, "Operator(getFacebookFriends)");
            final FriendRequestInfo friendRequestInfo = (FriendRequestInfo)args[0];
            // Locale.US keeps the %d digits ASCII; for example, page index 2 and size 20, after
            // the game account id and provider code path segments, end the query with
            // page_index=2&page_size=20.
            final String urlFormat = "/friends/v1.0/%s/%s/friends?app_id=%s&page_index=%d&page_size=%d";
            String url = String.format(Locale.US, urlFormat
                    , NcPreference.getGameAccountId()
                    , friendRequestInfo.authProvider.getCode()
                    , NcMobileSdk.getAppId()
                    , friendRequestInfo.pageIndex
                    , friendRequestInfo.pageSize
            );
            String session = NcPreference.getSession();
            // The server call authenticates with the stored session, while the Facebook token
            // travels as the access_token query parameter appended below.
            NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
            NcJSONObject body = new NcJSONObject();
            url = String.format("%s&access_token=%s", url, friendRequestInfo.accessToken);
            // method 0: GET
            NcHttpRequest request = new NcHttpRequest(0, url, body, accessToken, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject responseData = response.getData();
                    NcJSONObject responseObject = new NcJSONObject();
                    JSONArray friendArray = new JSONArray();
                    // Null when the reply has no game_friends array, in which case the loop below
                    // is skipped.
                    JSONArray responseFriendArray = responseData.optJSONArray("game_friends");

                    try {
                        // optInt yields 0 when total_count is missing or not numeric, so such
                        // replies produce total_count 0 and an empty game_friends array.
                        int totalCount = responseData.optInt("total_count");
                        responseObject.put("total_count", totalCount);
                        if (totalCount > 0 && responseFriendArray != null) {
                            JSONObject friendObject;
                            // Each friend keeps only three fields; optString turns a missing field
                            // into an empty string instead of failing.
                            for (int i = 0; i < responseFriendArray.length(); i++) {
                                JSONObject responseFriend = responseFriendArray.optJSONObject(i);
                                friendObject = new JSONObject();
                                friendObject.put("game_account_id", responseFriend.optString("game_account_id"));
                                friendObject.put("external_friend_image_uri", responseFriend.optString("external_friend_image_uri"));
                                friendObject.put("external_friend_user_alias", responseFriend.optString("external_friend_user_alias"));
                                friendArray.put(friendObject);
                            }
                        }
                        responseObject.put("game_friends", friendArray);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "JSONException : ", e);
                    }

                    if (friendRequestInfo.callback != null) {
                        friendRequestInfo.callback.onCompleted(NcResultBuilder.buildSuccess(responseObject));
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    // The error response first goes through checkSessionError, and reporting
                    // happens in its callback using the response it hands back.
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse errorResponse) {
                            int errorCode = errorResponse.getError().optInt("error");
                            // For server error codes 4070 and 4071 the Facebook bridge is also
                            // logged out before the error is reported.
                            if(errorCode==4070 || errorCode==4071){
                                FacebookBridge.get().logout();
                            }
                            if (friendRequestInfo.callback != null) {
                                friendRequestInfo.callback.onCompleted(
                                        NcResultBuilder.buildError(friendRequestInfo.errorDomain, errorResponse));
                            }
                        }
                    });
                }
            });
            request.execute();
        }
    };

    /**
     * Same session check and chain setup as getFacebookFriends, but the chain ends in the
     * invitation dialog and the info carries the filter in place of paging values.
     */
    void showFacebookFriendsForInvitation(Activity activity, String filter, NcCallback callback) {
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(NcError.Domain.SHOW_FACEBOOK_FRIENDS_FOR_INVITATION, callback);
            return;
        }

        FriendRequestInfo info = new FriendRequestInfo();
        info.errorDomain = NcError.Domain.SHOW_FACEBOOK_FRIENDS_FOR_INVITATION;
        info.activity = activity;
        info.authProvider = NcAuthProvider.Facebook;
        info.callback = callback;
        info.filter = filter;

        // Relinks the shared token fetch so that this call ends in the invitation step, replacing
        // any link set by an earlier friends request.
        FacebookAuthManager.get()
                .getFacebookAccessToken
                .setNext(checkFacebookAccessToken)
                .setNext(showFacebookFriendsForInvitation);

        FacebookAuthManager.get().getFacebookAccessToken.perform(info);
    }

    final Operator showFacebookFriendsForInvitation = new Operator() {
        @Override
        public void perform(Object... args) {
            LogUtils.d(TAG, "Operator(showFacebookFriendsForInvitation)");

            final FriendRequestInfo friendRequestInfo = (FriendRequestInfo)args[0];

            // set facebook friends invitation callback
            InternalCallbackHelper.get().registerCallback(
                    InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS,
                    new InternalCallback() {
                        @Override
                        public Object callback(Object... results) {
                            // release after callback
                            InternalCallbackHelper.get().executeCallback(
                                    InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS_FINISH);

                            // Result layout: results[0] is the success flag. On failure,
                            // results[1] is an integer error code and results[2] an optional
                            // message; on success, results[1] is the request id and results[2] the
                            // recipient list.
                            boolean isSuccess = (Boolean) results[0];
                            if (!isSuccess) {
                                if (friendRequestInfo.callback != null) {
                                    int errorCode = (Integer) results[1];
                                    // The message is optional: with fewer than three results or an
                                    // empty message, the error carries only the mapped code.
                                    String errorMessage = results.length >= 3 ? (String) results[2] : null;
                                    if (TextUtils.isEmpty(errorMessage)) {
                                        friendRequestInfo.callback.onCompleted(NcResultBuilder.buildError(friendRequestInfo.errorDomain, NcError.Error.getError(errorCode)));
                                    } else {
                                        friendRequestInfo.callback.onCompleted(NcResultBuilder.buildError(friendRequestInfo.errorDomain, NcError.Error.getError(errorCode), errorMessage));
                                    }
                                }
                                nextOperator = null;
                                return null;
                            }

                            if (friendRequestInfo.callback != null) {
                                String requestId = (String) results[1];
                                List<String> recipients = (List<String>) results[2];
                                NcJSONObject resultData = new NcJSONObject();
                                resultData.put("request_id", requestId);
                                // Success data has two keys: request_id, and to, which holds the
                                // recipients as a JSON array.
                                resultData.put("to", new JSONArray(recipients));
                                friendRequestInfo.callback.onCompleted(NcResultBuilder.buildSuccess(resultData));
                            }

                            return null;
                        }
                    });


            // Opens the dialog for the stored activity and filter; the outcome arrives only
            // through the handler registered above.
            FacebookBridge.get().gameRequests(friendRequestInfo.activity, friendRequestInfo.filter);
        }
    };


    /**
     * Adds paging values for the friends request and a filter for the invitation dialog to the
     * fields inherited for the token chain. Being a non-static inner class, each instance holds a
     * reference to the manager.
     */
    public class FriendRequestInfo extends FacebookAuthManager.CheckAssociatedAccountInfo {
        public int pageIndex;
        public int pageSize;
        public String filter;
    }
}
