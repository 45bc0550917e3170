/*
 * HTTP task that fetches payment information: its process step hands the parameters given at
 * construction, together with the listener, to CommonPaymentApiManager.getPaymentInfo.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpRequestTask;
import com.sybenex.android.mop.api.NcJSONObject;

public class GetPaymentInfoHttpRequestTask extends HttpRequestTask {

    private static final String TAG = "GetPaymentInfoHttpRequestTask";

    public GetPaymentInfoHttpRequestTask(NcJSONObject params) {
        super(params);
    }

    @Override
    public void process(BaseHttpRequest.Listener listener) {
        CommonPaymentApiManager.get().getPaymentInfo(getParams(), listener);
    }
}
