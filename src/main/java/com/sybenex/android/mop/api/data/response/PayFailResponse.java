/*
 * Failure reply: the constructor ignores its JSON, and isSuccess keeps the inherited true.
 */
package com.sybenex.android.mop.api.data.response;

import com.sybenex.android.mop.api.NcJSONObject;

public class PayFailResponse extends BaseResponse {

    public PayFailResponse(NcJSONObject jsonObject) {
    }

}
