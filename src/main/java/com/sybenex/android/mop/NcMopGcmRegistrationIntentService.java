/*
 * Background worker that reads an integer action extra from each queued intent and runs one of
 * four handlers. Register, update and get each first obtain a token string through getDeviceToken
 * and pass it to the matching PushManager request. Unregister instead calls the instance-id
 * object's a method with the sender id, then asks PushManager to unregister. Both instance-id
 * calls lock on the same static TAG string. Token failures are logged and give null, and that null
 * is still forwarded to PushManager.
 */
package com.sybenex.android.mop;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.a_2;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.io.IOException;

public final class NcMopGcmRegistrationIntentService extends IntentService {
    private static final String TAG = NcMopGcmRegistrationIntentService.class.getSimpleName();

    public static final String BUNDLE_ACTION = "action";

    public static final int ACTION_REGISTER_DEVICE = 0; // GCM token 채번 및 Device 정보를 registerDeviceToken 수행.
    public static final int ACTION_UNREGISTER_DEVICE = 1; // GCM token 삭제 및 MOP에 registerDeviceToken 해지 요청.
    public static final int ACTION_UPDATE_DEVICE = 2; // upateDeviceTokenOptions 수행.
    public static final int ACTION_GET_DEVICE = 3; // getDeviceTokenInfo 수행.

    public NcMopGcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // A missing extra gives -1, which, like any other unknown value, reaches default and does
        // nothing.
        switch (intent.getIntExtra(BUNDLE_ACTION, -1)) {
            case ACTION_REGISTER_DEVICE:
                registerDevice();
                break;
            case ACTION_UNREGISTER_DEVICE:
                unregisterDevice();
                break;
            case ACTION_UPDATE_DEVICE:
                updateDevice();
                break;
            case ACTION_GET_DEVICE:
                getDevice();
                break;
            default:
                break;
        }
    }

    private void registerDevice() {
        PushManager.get().requestRegisterDeviceToken(getDeviceToken());
    }

    private void unregisterDevice() {
        a_2 instanceId = a_2.c(this);
        try {
            // Locking on the shared TAG string keeps this call from overlapping the b call in
            // getDeviceToken while either holds the lock.
            synchronized (TAG) {
                instanceId.a(ResourceUtils.getGcmSenderId(this), "GCM");
            }
        } catch (IOException e) {
            // Only IOException is caught, and it is just logged, so the PushManager unregister
            // request below is still sent.
            LogUtils.e(TAG, "IOException : ", e);
        }
        PushManager.get().requestUnregisterDeviceToken();
    }

    private void updateDevice() {
        PushManager.get().requestUpdateDeviceTokenOptions(getDeviceToken());
    }

    private void getDevice() {
        PushManager.get().requestGetDeviceTokenInfo(getDeviceToken());
    }

    /**
     * Returns the result of the b call for the configured sender id and the scope "GCM". Any
     * Exception is caught, so callers get null instead of a throw.
     */
    private String getDeviceToken() {
        String instanceId = null;

        a_2 instanceID = a_2.c(this);
        try {
            synchronized (TAG) {
                instanceId = instanceID.b(ResourceUtils.getGcmSenderId(this), "GCM", null);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
        LogUtils.d(TAG, "InstanceId : " + instanceId);
        return instanceId;
    }

}
