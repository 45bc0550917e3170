/*
 * Single-method callback through which an HttpResponse is delivered to onComplete.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.api.HttpResponse;

public interface PurchaseCallback {
    void onComplete(HttpResponse response);
}
