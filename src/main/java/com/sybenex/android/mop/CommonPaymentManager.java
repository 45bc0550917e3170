/*
 * Singleton that asks the server for per-item quotas. getItemQuotas builds the request body from
 * the app id, pg_id, game account id and the requested item keys, adds the caller's extra fields,
 * and sends it through BillingApiManager.getQuota. The reply data or error reaches the callback as
 * an NcResult, and errors are tagged with the domain the caller passes in.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonPaymentManager extends BaseManager {
    private static volatile CommonPaymentManager mInstance;
    private static final String TAG = CommonPaymentManager.class.getSimpleName();

    private CommonPaymentManager() {}

    static CommonPaymentManager get() {
        if (mInstance == null) {
            synchronized (CommonPaymentManager.class) {
                if (mInstance == null) {
                    mInstance = new CommonPaymentManager();
                }
            }
        }
        return mInstance;
    }

    void getItemQuotas(List<String> itemIds, Map<String, Object> extraData,
                       final NcCallback callback, final NcError.Domain domain) {
        NcJSONObject params = new NcJSONObject();
        params.put("app_id", NcMobileSdk.getAppId());
        params.put("pg_id", NcEnvironment.get().getPgId());
        params.put("game_account_id", NcPreference.getGameAccountId());
        // The list becomes a JSON array under pg_goods_keys. For example, items a and b become
        // ["a","b"].
        params.put("pg_goods_keys", new JSONArray(itemIds));

        // Extra entries are put after the fixed fields, so a duplicate key such as app_id is
        // written last. Null extraData adds nothing.
        if(extraData != null){
            for (String key: extraData.keySet()){
                params.put(key, extraData.get(key));
            }
        }
        BillingApiManager.get().getQuota(params, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                JSONObject jsonObject = response.getData();
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(jsonObject));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // checkSessionError runs here as well as inside BillingApiManager.getQuota before
                // it calls onError, so one failed request passes through the session check twice.
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if(callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(domain, response));
                        }
                    }
                });
            }
        });
    }
}
