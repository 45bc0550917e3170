/*
 * Loads the campaign list for one placement, filters and orders it, and then either shows it or
 * hands it back through one of two callbacks. startCampaign takes the list from a prefetched copy
 * when one was supplied. Otherwise it requests the list through CampaignManager, passing the
 * campaign ids that are stored as excluded. startCampaignInternal sorts by "order", keeps only the
 * campaigns that match the response's display mode, and branches. In "sdk" mode it opens a web
 * view dialog; in "client" mode it returns the raw data or walks the native campaigns one by one.
 * Results are reported through onComplete, which routes them according to shouldReturnNativeData.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CampaignHandler {

    /**
     * Milliseconds in one day. Used to round a saved time down to its day boundary and to add the
     * expiry days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private static final String TAG = "CampaignHandler";

    private static final String DISPLAY_SDK = "sdk";

    private static final String DISPLAY_CLIENT = "client";

    private static final String DISPLAY_MIX = "mix";

    /**
     * Values of a campaign's "eType": 1 is shown in the web view dialog ("sdk" mode) and 2 is
     * shown natively ("client" mode).
     */
    private static final int TYPE_WEB_VIEW = 1;

    private static final int TYPE_NATIVE = 2;

    private Activity mCurrentActivity = null;

    /**
     * Set only by the prefetch constructor. It receives an NcResult success or error when
     * shouldReturnNativeData is true.
     */
    private NcCallback mCallback = null;

    /**
     * Set only by the campaign-callback constructor. It receives each native campaign, then the
     * final error, or null on success.
     */
    private NcCampaign.NcCampaignCallback mCampaignCallback = null;

    private String mPlacement = null;

    /**
     * Filled by startCampaignInternal, then sorted and filtered in place.
     * showNativeCampaignInternal reads it by mCurrentPosition.
     */
    private List<JSONObject> mCampaigns = null;

    private int mCurrentPosition = 0;

    /**
     * Maps a lowercased placement to a private copy of its prefetched response. Null means the
     * list must be fetched over the network.
     */
    private Map<String, JSONObject> mPrefetchCampaigns = null;

    /**
     * True only from the first constructor. The second constructor leaves it at the default false,
     * so results go to mCampaignCallback instead of mCallback.
     */
    private boolean shouldReturnNativeData;

    /**
     * Orders campaigns ascending by their "order" value, with a missing value counting as 0. For
     * example, orders 3, 1, 2 sort to 1, 2, 3.
     */
    private Comparator<JSONObject> mCampaignsComparator = new Comparator<JSONObject>() {

        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            int lhsOrder = lhs.optInt("order");
            int rhsOrder = rhs.optInt("order");
            if (lhsOrder > rhsOrder) {
                return 1;
            }
            if (lhsOrder < rhsOrder) {
                return -1;
            }
            return 0;
        }

    };

    static CampaignHandler makeHandler(Activity activity, String placement,
                                       NcCallback callback, Map<String, JSONObject> prefetchCampaignsCopied) {
        return new CampaignHandler(activity, placement, callback, prefetchCampaignsCopied);
    }

    static CampaignHandler makeHandler(Activity activity, String placement,
                                       NcCampaign.NcCampaignCallback callback) {
        return new CampaignHandler(activity, placement, callback);
    }

    CampaignHandler(Activity activity, String placement,
                    NcCallback callback, Map<String, JSONObject> prefetchCampaignsCopied) {
        this.mCurrentActivity = activity;
        this.mPlacement = placement;
        this.mCallback = callback;
        this.mCampaignCallback = null;
        this.shouldReturnNativeData = true;
        this.mPrefetchCampaigns = prefetchCampaignsCopied;
    }

    CampaignHandler(Activity activity, String placement,
                    NcCampaign.NcCampaignCallback callback) {
        this.mCurrentActivity = activity;
        this.mPlacement = placement;
        this.mCallback = null;
        this.mCampaignCallback = callback;
    }

    /**
     * Reads the exclusion list first and passes it to both the prefetched path and the network
     * path. When a prefetch map is present, a missing placement yields null data and an empty
     * success, not a network request.
     */
    void startCampaign() {
        String except = getExceptCampaign();
        if (mPrefetchCampaigns != null) {
            JSONObject prefetchedData = censorPrefetchCampaigns(except);
            startCampaignInternal(prefetchedData);
        } else {
            CampaignManager.get().getCampaignList(mPlacement, except, new BaseHttpRequest.Listener() {

                @Override
                public void onResponse(HttpResponse response) {
                    LogUtils.d(TAG, "getCampaignList - Success : " + response.getData().toString());

                    startCampaignInternal(response.getData());
                }

                @Override
                public void onError(HttpResponse response) {
                    LogUtils.e(TAG, "getCampaignList - Error : " + response.getError().toString());
                    // A failed request ends the flow with an error built from the HTTP response,
                    // and no campaign is shown.
                    onComplete(null, NcJSONObject.buildNpError(NcError.Domain.SHOW_CAMPAIGNS, response));
                }

            });
        }

    }

    private void startCampaignInternal(JSONObject data) {
        // Null comes from censorPrefetchCampaigns when nothing usable was prefetched. It counts as
        // a success with no campaigns.
        if (data == null) {
            onComplete(new NcJSONObject(), null);
            return;
        }
        try {
            JSONArray campaigns = data.optJSONArray("campaigns");
            mCampaigns = JsonUtils.toJsonObjectList(campaigns);
            String display = data.optString("display");
            // Sorting happens before filtering, so the filtered list keeps its ascending order.
            Collections.sort(mCampaigns, mCampaignsComparator);
            refineCampaigns(display);

            // Also reached when the display mode is unknown, because refineCampaigns then keeps
            // nothing.
            if (mCampaigns.size() == 0) {
                onComplete(new NcJSONObject(), null);
                return;
            }
            if (DISPLAY_SDK.equalsIgnoreCase(display)) {
                // The web dialog receives the list in descending order. For example, orders 1, 2,
                // 3 become 3, 2, 1.
                Collections.reverse(mCampaigns);
                showWebCampaignInternal();
            } else if (DISPLAY_CLIENT.equalsIgnoreCase(display)) {
                if (shouldReturnNativeData) {
                    // The prefetch-style handler returns the whole response object, not the
                    // filtered mCampaigns list.
                    onComplete(data, null);
                    return;
                }
                showNativeCampaignInternal();
            } else if (DISPLAY_MIX.equalsIgnoreCase(display)) {
                // In "mix" mode nothing is shown here, and the caller just gets an empty success.
                onComplete(new NcJSONObject(), null);
            } else {
                onComplete(new NcJSONObject(), null);
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
            // Any failure while parsing, sorting or dispatching is reported as invalid response
            // data.
            onComplete(null, NcJSONObject.buildError(NcError.Domain.SHOW_CAMPAIGNS, NcError.Error.INVALID_RESPONSE_DATA));
            return;
        }
    }

    /**
     * Static so that CampaignManager can use it when prefetching. It drops expired entries from
     * the stored exclusion map and saves the map back only if something was removed. It returns
     * the remaining campaign ids joined by commas.
     */
    static String getExceptCampaign() {
        Map<String, Object> campaigns = NcPreference.getExceptCampaignData();
        boolean isNeedUpdate = false;
        Iterator<String> iterator = campaigns.keySet().iterator();
        while (iterator.hasNext()) {
            try {
                // stored value: "<expire days>;<saved time millis>"
                String campaignInfo = (String) campaigns.get(iterator.next());
                String[] info = campaignInfo.split(";");
                long expireDays = Integer.parseInt(info[0]);
                long savedTime = Long.parseLong(info[1]);
                long currentTime = System.currentTimeMillis();
                // Expiry counts from the start of the saved day, with day boundaries measured from
                // the epoch. For example, an entry saved at day 10 plus 5 hours with 3 expire days
                // gives savedTime - savedTime % DAY as the start of day 10. The entry is then
                // removed once the clock passes the start of day 13.
                if (savedTime - savedTime % DAY + expireDays * DAY < currentTime) {
                    iterator.remove();
                    isNeedUpdate = true;
                }
            } catch (Exception e) {
                // A malformed entry is logged and kept, so it stays in the exclusion list.
                LogUtils.w(TAG, "Exception : ", e);
            }
        }
        if (isNeedUpdate) {
            NcPreference.putAllExceptCampaignData(campaigns);
        }
        return TextUtils.join(",", campaigns.keySet());
    }

    /**
     * Advances by recursion: each native campaign leads to the next call on the same stack until
     * the end of the list.
     */
    private void showNextCampaign() {
        mCurrentPosition++;
        showNativeCampaignInternal();
    }

    private void showNativeCampaignInternal() {
        try {
            // Past the last campaign, including when the list is empty, the walk reports an empty
            // success.
            if (mCurrentPosition >= mCampaigns.size()) {
                onComplete(new NcJSONObject(), null);
                return;
            }

            NcJSONObject campaign = NcJSONObject.toNcJsonObject(mCampaigns.get(mCurrentPosition));
            if (campaign != null) {
                int campaignType = campaign.optInt("eType");
                switch (campaignType) {
                    case TYPE_WEB_VIEW:
                        // Web view campaigns are skipped in the native walk.
                        showNextCampaign();
                        break;
                    case TYPE_NATIVE:
                        if (mCampaignCallback != null) {
                            // The game shows the campaign in this call, and the next one follows
                            // when it returns. Completion is reported after the last one.
                            mCampaignCallback.showNativeCampaign(campaign);
                        }
                        showNextCampaign();
                        break;
                }
            } else {
                onComplete(new NcJSONObject(), null);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
            // An exception from the game's showNativeCampaign callback also lands here and ends
            // the walk with an UNKNOWN error.
            onComplete(null, NcJSONObject.buildError(NcError.Domain.SHOW_CAMPAIGNS, NcError.Error.UNKNOWN));
            return;
        }
    }

    private void showWebCampaignInternal() {
        try {
            NcCampaignWebViewDialog dialog = new NcCampaignWebViewDialog(mCurrentActivity);
            dialog.setCampaignStack(mCampaigns);
            // The listener is set before show, so completion is reported when the dialog closes,
            // not when it opens.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    onComplete(new NcJSONObject(), null);
                }
            });
            if (dialog.getCampaignTotalCount() > 0) {
                dialog.show();
            } else {
                // A dialog with no campaigns is never shown, so completion is reported directly.
                onComplete(new NcJSONObject(), null);
            }

        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
            onComplete(null, NcJSONObject.buildError(NcError.Domain.SHOW_CAMPAIGNS, NcError.Error.INVALID_JSON_DATA));
            return;
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
            onComplete(null, NcJSONObject.buildError(NcError.Domain.SHOW_CAMPAIGNS, NcError.Error.UNKNOWN));
            return;
        }
    }

    /**
     * With shouldReturnNativeData set, success and error are sent to mCallback as separate
     * NcResult calls. Otherwise mCampaignCallback receives only the error, where null means
     * success.
     */
    private void onComplete(JSONObject successData, NcJSONObject error) {
        LogUtils.d(TAG, "onComplete");
        if (shouldReturnNativeData) {
            if (successData != null && mCallback != null) {
                mCallback.onCompleted(NcResultBuilder.buildSuccess(successData));
            }

            if (error != null && mCallback != null) {
                mCallback.onCompleted(NcResultBuilder.buildError(error));
            }
        } else {
            if (mCampaignCallback != null) {
                mCampaignCallback.onComplete(error);
            }
        }
    }

    /**
     * Keeps only the campaigns that match the display mode: "sdk" keeps eType 1, "client" keeps
     * eType 2, "mix" keeps all, and any other mode keeps none. The list is rewritten in place, so
     * the order set by the comparator survives.
     */
    private void refineCampaigns(String display) {
        List<JSONObject> campaigns = new ArrayList<>();

        for (JSONObject campaign : mCampaigns) {
            if (DISPLAY_SDK.equalsIgnoreCase(display) && campaign.optInt("eType") == TYPE_WEB_VIEW) {
                campaigns.add(campaign);
            } else if (DISPLAY_CLIENT.equalsIgnoreCase(display) && campaign.optInt("eType") == TYPE_NATIVE) {
                campaigns.add(campaign);
            } else if (DISPLAY_MIX.equalsIgnoreCase(display)) {
                campaigns.add(campaign);
            }
        }
        mCampaigns.clear();
        mCampaigns.addAll(campaigns);
    }

    /**
     * Filters the prefetched copy for mPlacement by the exclusion ids. Returns null when there is
     * no entry for the placement, or when its campaign array is missing or empty.
     */
    private JSONObject censorPrefetchCampaigns(String except) {
        if (mPrefetchCampaigns == null) {
            return null;
        }

        // Prefetch keys are lowercased when copied, so the placement is lowercased here to match.
        JSONObject prefetchData = mPrefetchCampaigns.get(mPlacement.toLowerCase());
        if (prefetchData == null) {
            return null;
        }

        JSONArray prefetchedCampaigns = prefetchData.optJSONArray("campaigns");
        if (prefetchedCampaigns == null || prefetchedCampaigns.length() == 0) {
            return null;
        }

        JSONArray filteredCampaigns = new JSONArray();

        // Ids are compared as exact strings against each campaign's "id". For example, except
        // "7,9" drops campaigns 7 and 9 and keeps 8.
        String[] exceptArray = except.split(",");

        for (int i = 0; i < prefetchedCampaigns.length(); i++) {
            JSONObject campaign = prefetchedCampaigns.optJSONObject(i);
            boolean hasSameCampaign = false;
            for (String e: exceptArray) {
                if (TextUtils.equals(e, campaign.optString("id"))) {
                    hasSameCampaign = true;
                    break;
                }
            }
            if (!hasSameCampaign) {
                filteredCampaigns.put(campaign);
            }
        }

        try {
            // Writes the filtered array back into this handler's copy. The array stored in
            // CampaignManager is unchanged, because copyPrefetchCampaigns re-parses each entry.
            prefetchData.put("campaigns", filteredCampaigns);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return prefetchData;
    }
}
