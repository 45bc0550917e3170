package com.sybenex.android.mop.billing.google.api;

import com.sybenex.android.mop.api.data.PayTryRequest;

import java.util.HashMap;

/**
 * Google Play 등록.
 */

public class GooglePayTryRequest extends PayTryRequest {
    private static final String TAG = GooglePayTryRequest.class.getSimpleName();

    /**
     * 잠재적 결제를 위한 등록요청 Request.
     *
     * @param apiRequestParams API 요청 파라미터.
     */
    public GooglePayTryRequest(HashMap<String, Object> apiRequestParams) {
        super(apiRequestParams);
    }


    /**
     * Every pg_goods_type except 3 and 4, including 0, maps to "inapp"; both values are Google
     * Play Billing item types.
     */
    @Override
    public String getItemType() {
        String itemType = "inapp";
        // 상품 유형 3, 4는 구독 상품으로 처리한다.
        if (pg_goods_type == 3
                || pg_goods_type == 4) {
            itemType = "subs";
        }

        return itemType;
    }

}
