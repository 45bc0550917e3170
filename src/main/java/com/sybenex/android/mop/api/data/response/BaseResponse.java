/*
 * Base for parsed responses; success defaults to true unless a subclass overrides it.
 */
package com.sybenex.android.mop.api.data.response;

public abstract class BaseResponse {

    public boolean isSuccess() {
        return true;
    }

}
