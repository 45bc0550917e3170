/*
 * Static campaign entry points that check their arguments with Validate, then hand off to
 * CampaignManager or WebViewReceiverHandler. A failed check returns before any hand-off.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.List;

public class NcCampaign {

  private static final String TAG = "NcCampaign";

  public static void showWebTypeCampaignOrGetNativeTypeCampaignData(Activity activity, String placement, NcCallback callback) {
    Validate validate = new Validate(TAG, "showWebTypeCampaignOrGetNativeTypeCampaignData");
    validate.addValidator(new NotNullValidator("activity", activity));
    // placement must be non-empty, not just non-null, while activity only needs to be non-null.
    validate.addValidator(new NotEmptyValidator("placement", placement));
    if (!validate.isValid(callback, Domain.SHOW_WEB_TYPE_CAMPAIGN_OR_GET_NATIVE_TYPE_CAMPAIGN_DATA)) {
      return;
    }

    CampaignManager.get().showCampaigns(activity, placement, callback);
  }

  /**
   * 캠페인 이벤트를 받기 위한 리스너를 등록
   * @param onWebViewEventListener
   */
  public static void setOnWebViewEventListener(final OnWebViewEventListener onWebViewEventListener) {
    // This Validate gets a third argument of false and is checked with the no-argument isValid, so
    // no callback or Domain receives a failure. A null listener is simply not set.
    Validate validate = new Validate(TAG, "setOnWebViewEventListener", false);
    validate.addValidator(new NotNullValidator("onWebViewEventListener", onWebViewEventListener));
    if (!validate.isValid()) {
      return;
    }

    WebViewReceiverHandler.setCampaignWebViewEventListener(onWebViewEventListener);
  }

  /**
   * 캠페인 미리 받기
   * @param placements
   * @param callback
   */
  public static void prefetchCampaigns(final List<String> placements, final NcCallback callback) {
    Validate validate = new Validate(TAG, "prefetchCampaigns");
    // placements itself is not checked. It reaches isValid only as a format argument, alongside
    // the callback.
    if (!validate.isValid(callback, Domain.PREFETCH_CAMPAIGNS,
        "placements=%s", placements)) {
      return;
    }

    CampaignManager.get().prefetchCampaigns(placements, callback);
  }

  /**
   * Callback shape with one method for native campaign data and one for completion.
   */
  public interface NcCampaignCallback {
    public void showNativeCampaign(NcJSONObject jsonObject);
    public void onComplete(NcJSONObject jsonObject);
  }

}
