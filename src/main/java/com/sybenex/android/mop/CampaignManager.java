/*
 * Fetches campaign lists from the campaign service and keeps the latest multi-placement prefetch
 * result for later showCampaigns calls. Requests use the stored session token, or an app access
 * token from AuthManager when no session is stored. Request errors pass through checkSessionError
 * before they reach listeners. prefetchCampaigns stores the returned array under a lock.
 * showCampaigns hands a re-parsed copy of that array, keyed by lowercased placement, to a new
 * CampaignHandler. When nothing has been prefetched, the handler requests its own list through
 * getCampaignList.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CampaignManager extends BaseManager {

    private static final String TAG = "CampaignManager";

    /**
     * Volatile so that the double-checked creation in get publishes a fully built instance.
     */
    private static volatile CampaignManager mInstance = null;

    public static final int NOTIFY_ACTION_SEND_CLICK_LOG = 10;

    public static final int NOTIFY_ACTION_FINISH_NATIVE_VIEW = 11;

    /**
     * Guards mPrefetchCampaigns, which the network callbacks write and showCampaigns reads.
     */
    private Object mSyncForPrefetchCampaigns = new Object();

    /**
     * An array of per-placement objects. Each object's "placement" is read here and its
     * "campaigns" by CampaignHandler. It stays null until a prefetch succeeds or prefetchCampaigns
     * is called with an empty placement list.
     */
    private JSONArray mPrefetchCampaigns = null;

    private CampaignManager() {}

    static CampaignManager get() {
        if (mInstance == null) {
            synchronized (CampaignManager.class) {
                if (mInstance == null) {
                    mInstance = new CampaignManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Each call builds a fresh handler with its own copy, so filtering inside the handler does not
     * change the stored array.
     */
    void showCampaigns(Activity activity, String placement, NcCallback callback) {
        CampaignHandler.makeHandler(activity, placement, callback, copyPrefetchCampaigns()).startCampaign();
    }

    /**
     * Without a listener, the request is sent and its result is dropped.
     */
    void getCampaignList(String placement) {
        getCampaignList(placement, null, null);
    }

    void getCampaignList(String placement, final BaseHttpRequest.Listener listener) {
        getCampaignList(placement, null, listener);
    }

    /**
     * Uses the stored session if one is present. Otherwise it fetches an app token first and then
     * makes the same request. A failure to get the app token goes straight to the listener,
     * without the session check.
     */
    void getCampaignList(final String placement, final String except, final BaseHttpRequest.Listener listener) {
        String session = NcPreference.getSession();

        if (TextUtils.isEmpty(session)) {
            AuthManager.get().oauthToken(new BaseHttpRequest.Listener() {

                @Override
                public void onResponse(HttpResponse response) {
                    NcAccessToken token = new NcAccessToken(NcAccessToken.Type.APP, response.getData().optString("access_token"));
                    getCampaignsInternal(token, placement, except, listener);
                }

                @Override
                public void onError(HttpResponse response) {
                    if (listener != null) {
                        listener.onError(response);
                    }
                }

            });
        } else {
            NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, session);
            getCampaignsInternal(token, placement, except, listener);
        }
    }

    void prefetchCampaigns(final List<String> placements, final NcCallback callback) {
        final String except    = CampaignHandler.getExceptCampaign();
        final String session   = NcPreference.getSession();

        // A non-null empty list needs no request. The stored prefetch becomes an empty array, so
        // showCampaigns later finds no campaigns instead of fetching. A null list is sent without
        // a place filter.
        if (placements != null && placements.isEmpty()) {
            final JSONArray empty = new JSONArray();
            synchronized (mSyncForPrefetchCampaigns) {
                mPrefetchCampaigns = empty;
            }
            if (callback != null) {
                NcJSONObject callbackData = new NcJSONObject();
                callbackData.put("placement_infos", empty);
                callback.onCompleted(NcResultBuilder.<NcJSONObject>buildSuccess(callbackData));
            }
            return;
        }

        BaseHttpRequest.Listener prefetchListener = new BaseHttpRequest.Listener() {

            @Override
            public void onResponse(final HttpResponse response) {
                // The response is read as an array under NcJSONObject.KEY_ARRAY. It replaces any
                // earlier prefetch, and the same array goes to the callback as "placement_infos".
                final JSONArray data = response.getData().optJSONArray(NcJSONObject.KEY_ARRAY);
                synchronized (mSyncForPrefetchCampaigns) {
                    mPrefetchCampaigns = data;
                }
                if (callback != null) {
                    NcJSONObject callbackData = new NcJSONObject();
                    callbackData.put("placement_infos", data);
                    callback.onCompleted(NcResultBuilder.<NcJSONObject>buildSuccess(callbackData));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // On failure, the stored prefetch is left as it was.
                checkSessionError(response, new CheckSessionCallback() {

                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.PREFETCH_CAMPAIGNS, response));
                        }
                    }

                });
            }
        };

        if (TextUtils.isEmpty(session)) {
            AuthManager.get().oauthToken(new BaseHttpRequest.Listener() {

                @Override
                public void onResponse(HttpResponse response) {
                    NcAccessToken token = new NcAccessToken(NcAccessToken.Type.APP, response.getData().optString("access_token"));
                    prefetchCampaignsInternal(token, placements, except, prefetchListener);
                }

                @Override
                public void onError(HttpResponse response) {
                    // Token failures take the same path as request failures, including the session
                    // check.
                    if (prefetchListener != null) {
                        prefetchListener.onError(response);
                    }
                }

            });
        } else {
            NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, session);
            prefetchCampaignsInternal(token, placements, except, prefetchListener);
        }
    }

    /**
     * Builds the single-placement query. For example, placement "main" and except "4,5" give
     * /campaigns/v1.0/{appId}?platform=android&did={deviceId}&place=main&except=4,5. An empty
     * placement or except leaves its parameter out.
     */
    private void getCampaignsInternal(NcAccessToken token, String placement, final String except, final BaseHttpRequest.Listener listener) {
        StringBuffer path = new StringBuffer();
        path.append("/campaigns/v1.0/");
        path.append(NcMobileSdk.getAppId());
        path.append("?");
        path.append("platform=android");
        path.append("&did=");
        path.append(MapManager.get().getMapDeviceId());

        if (!TextUtils.isEmpty(placement)) {
            path.append("&place=");
            path.append(placement);
        }
        if(!TextUtils.isEmpty(except)) {
            path.append("&except=");
            path.append(except);
        }
        // 2: app access token, 1: session token
        int tokenType = token.getType() == NcAccessToken.Type.APP ? 2 : 1;
        new NcHttpRequest(0, path.toString(), null, token, tokenType, new BaseHttpRequest.Listener() {

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // Session errors are checked before the listener sees the failure.
                checkSessionError(response, new CheckSessionCallback() {

                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }

                });
            }

        }).execute();
    }

    /**
     * Sends the same query as getCampaignsInternal, but on the /placements path. All placements
     * are comma-joined into one place parameter, so [main, shop] gives place=main,shop. The
     * response is parsed as an array.
     */
    private void prefetchCampaignsInternal(NcAccessToken token, List<String> placements, final String except, final BaseHttpRequest.Listener listener) {
        StringBuffer path = new StringBuffer();
        path.append("/campaigns/v1.0/");
        path.append(NcMobileSdk.getAppId());
        path.append("/placements");

        path.append("?");
        path.append("platform=android");
        path.append("&did=");
        path.append(MapManager.get().getMapDeviceId());

        if (placements != null) {
            String places = TextUtils.join(",", placements);
            path.append("&place=");
            path.append(places);
        }
        if(!TextUtils.isEmpty(except)) {
            path.append("&except=");
            path.append(except);
        }

        // 2: app access token, 1: session token
        int tokenType = token.getType() == NcAccessToken.Type.APP ? 2 : 1;
        new NcHttpRequest(0, path.toString(), null, token, tokenType, BaseHttpRequest.ResponseType.array, new BaseHttpRequest.Listener() {

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // Session errors are checked once, in the listener passed from prefetchCampaigns.
                if (listener != null) {
                    listener.onError(response);
                }
            }

        }).execute();
    }

    /**
     * Returns null when no prefetch is stored, which makes the handler request its list over the
     * network. Otherwise each entry is re-parsed from its string form into a new object, so the
     * handler may change it freely. Placement keys are lowercased, and a later entry with the same
     * lowercased name replaces an earlier one. An entry that fails to re-parse is left out.
     */
    private Map<String, JSONObject> copyPrefetchCampaigns() {
        Map<String, JSONObject> newMap = null;

        synchronized (mSyncForPrefetchCampaigns) {
            if (mPrefetchCampaigns != null) {
                newMap = new HashMap<>();

                for (int i = 0; i < mPrefetchCampaigns.length(); i++) {

                    JSONObject obj = mPrefetchCampaigns.optJSONObject(i);
                    try {
                        newMap.put(obj.optString("placement").toLowerCase(), new JSONObject(obj.toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return newMap;
    }
}
