/*
 * Builds session-authorized POST requests for the user's warehouse items and for the item quota.
 */
package com.sybenex.android.mop.api.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequest {
    private static final String TAG = PaymentRequest.class.getSimpleName();

    public static NcHttpRequest getMyWareHouseItems(JSONObject jobjBody, int nPageIndex , int nPageSize, String sSessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sSessionToken);

        NcJSONObject ncjobjBody;

        // The caller's body is copied by reparsing its text, so the paging keys added below do not
        // change the caller's object; a null or empty body, or a failed copy, starts from an empty
        // object.
        if (jobjBody != null && jobjBody.length() > 0) {
            try {
                ncjobjBody = new NcJSONObject(jobjBody);
            } catch (JSONException e) {
                LogUtils.e(TAG, "JSONException", e);
                ncjobjBody = new NcJSONObject();
            }
        } else {
            ncjobjBody = new NcJSONObject();
        }

        // These keys replace any with the same name in the caller's body, so {"page_index":9} with
        // nPageIndex 2 sends page_index 2.
        ncjobjBody.put("page_index", nPageIndex);
        ncjobjBody.put("page_size", nPageSize);

        // 1 : POST
        NcHttpRequest httpRequest = new NcHttpRequest(1, Apis.MOBILE_WAREHOUSE_GET_MY_ITEMS, ncjobjBody, npAccessToken, listener);

        return httpRequest;
    }

    public static NcHttpRequest getItemQuota(JSONObject jobjBody, String sSessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken npAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sSessionToken);
        // jobjBody is passed through as given, with no copy and no null check.
        NcHttpRequest httpRequest = new NcHttpRequest(1, Apis.ITEM_QUOTA, jobjBody, npAccessToken, listener);
        return httpRequest;
    }
}
