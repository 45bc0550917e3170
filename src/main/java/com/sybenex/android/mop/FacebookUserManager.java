/*
 * Returns the Facebook user id that the Facebook bridge currently holds, either on a direct call
 * or through the module callback registered when the singleton is first built. Everything runs
 * synchronously: the callback is invoked before getFacebookUserId returns, with NOT_LOGGED_IN when
 * the bridge has no id.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;

class FacebookUserManager extends BaseManager {
    private static final String TAG = "FacebookUserManager";

    /**
     * volatile so the double-checked lock in get() cannot publish a partly built instance.
     */
    private static volatile FacebookUserManager mInstance;

    private FacebookUserManager() {
        // Registered once, on the first get(), so the module callback works only after that.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_USER, internalCallback);
    }

    public static FacebookUserManager get() {
        if (mInstance == null) {
            synchronized (FacebookUserManager.class) {
                if (mInstance == null) {
                    mInstance = new FacebookUserManager();
                }
            }
        }
        return mInstance;
    }

    private InternalCallback internalCallback = new InternalCallback() {
        @Override
        public Object callback(Object... params) {
            // params[0] selects the operation and params[1] must be the NcCallback; unknown ids
            // are ignored, and null is returned in every case.
            int callbackId = (Integer) params[0];
            switch (callbackId) {
                // get facebook user id
                case Constants.MODULE_FACEBOOK_USER_GET_ID: {
                    NcCallback callback = (NcCallback) params[1];
                    getFacebookUserId(callback);
                    break;
                }
            }
            return null;
        }
    };

    void getFacebookUserId(NcCallback callback) {
        final String userId = FacebookBridge.get().getUserId();
        // An empty or null id is reported as NOT_LOGGED_IN; no further lookup is tried.
        if (TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.GET_FACEBOOK_USER_ID, NcError.Error.NOT_LOGGED_IN));
            }
            return;
        }
        // Success data is the single key facebook_user_id.
        NcJSONObject object = new NcJSONObject();
        object.put("facebook_user_id", userId);
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess(object));
        }
    }
}
