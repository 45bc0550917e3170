/*
 * Shows the terms agreement dialog for a valid display type and reports back through an
 * NcCallback. showAgreement checks the type first and takes the terms and privacy URLs out of the
 * given map. It then registers the callback with CallbackHelper under ShowAgreement and builds and
 * shows the dialog. A dismissal that the dialog marks as user-cancelled unregisters that callback
 * and reports USER_CANCELED.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.DialogInterface;

import com.sybenex.android.mop.internal.AgreementDialog;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

/**
 * Summary - 약관 동의 화면(AgreementDialog)을 띄우고 결과를 콜백으로 돌려준다.
 */
class AgreementManager {
    private static final String TAG = AgreementManager.class.getSimpleName();

    /** Keys of the terms and privacy policy URLs in the map that showAgreement gets. */
    static final String KEY_TERMS_URL = "terms";
    static final String KEY_PRIVACY_URL = "privacy";

    /**
     * volatile so that a thread passing the unlocked null check in get() sees a fully built
     * instance.
     */
    private static volatile AgreementManager instance;

    static AgreementManager get() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null) {
            synchronized (AgreementManager.class) {
                if (instance == null) {
                    instance = new AgreementManager();
                }
            }
        }
        return instance;
    }

    void showAgreement(Activity activity, int displayType, Map<String, String> tosUrlMap, final NcCallback callback) {
        // The accepted range is TYPE_1 through TYPE_6 inclusive. Any value outside it gets an
        // INVALID_PARAMETER error naming the value, with no callback registered and no dialog
        // shown.
        if (displayType < AgreementDialog.AGREEMENT_DISPLAY_TYPE_1 || displayType > AgreementDialog.AGREEMENT_DISPLAY_TYPE_6) {
            LogUtils.e(TAG, "unknown displayType : %d", displayType);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_AGREEMENT, NcError.Error.INVALID_PARAMETER, "displayType=" + displayType));
            }
            return;
        }

        // A null map or a missing key passes a null URL to the dialog.
        String termsUrl = tosUrlMap == null ? null : tosUrlMap.get(KEY_TERMS_URL);
        String privacyUrl = tosUrlMap == null ? null : tosUrlMap.get(KEY_PRIVACY_URL);

        // The callback is registered before the dialog exists. Only the user-cancel path below
        // removes it here, so any other dismissal sends nothing from this method and leaves it
        // registered.
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.ShowAgreement, callback);

        final AgreementDialog dialog = AgreementDialog.build(activity, displayType, termsUrl, privacyUrl);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.isUserCancelled()) {
                    CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.ShowAgreement);
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(NcError.Domain.SHOW_AGREEMENT, NcError.Error.USER_CANCELED));
                    }
                }
            }
        });
        dialog.show();
    }
}
