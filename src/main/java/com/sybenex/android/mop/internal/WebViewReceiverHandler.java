/*
 * Routes URI events from two kinds of web view to the listener registered for that kind.
 * `onReceive` picks the listener by sender type. `sendEvent` then reads the URI host as the action
 * name. Only the `custom_value` action is handled, and it passes the `values` query parameter, or
 * null when that is blank. Listeners live in static fields that the setters replace, and a null
 * listener silently drops events.
 */
package com.sybenex.android.mop.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.sybenex.android.mop.OnWebViewEventListener;
import com.sybenex.android.mop.utils.LogUtils;

public class WebViewReceiverHandler {

  private static final String TAG = WebViewReceiverHandler.class.getSimpleName();

  private static OnWebViewEventListener mWebViewEventListener;
  private static OnWebViewEventListener mCampaignWebViewEventListener;

  public static void setWebViewEventListener(OnWebViewEventListener webViewEventListener) {
    mWebViewEventListener = webViewEventListener;
  }
  public static void setCampaignWebViewEventListener(
      OnWebViewEventListener campaignWebViewEventListener) {
    mCampaignWebViewEventListener = campaignWebViewEventListener;
  }

  private static class Action {
    private static final String ON_CUSTOM_VALUE = "custom_value";
  }

  private static class UriParam {
    private static final String VALUES = "values";
  }

  // senderType: 0 = web view, 1 = campaign web view
  public static void onReceive(int senderType, Uri uri) {
    // Sender types other than 0 and 1 are ignored without logging.
    if (senderType == 0) {
      sendEvent(mWebViewEventListener, uri);
    } else if (senderType == 1) {
      sendEvent(mCampaignWebViewEventListener, uri);
    }
  }

  private static void sendEvent(OnWebViewEventListener webViewEventListener, Uri uri) {
    // Logs whether each listener is unset, both of them, no matter which one this event targets.
    LogUtils.d(TAG, "web : %s, campaign : %s", (mWebViewEventListener == null), (mCampaignWebViewEventListener == null));
    if (webViewEventListener != null) {
      String action = uri.getHost();

      switch (action) {
        case Action.ON_CUSTOM_VALUE:
          String values = uri.getQueryParameter(UriParam.VALUES);
          webViewEventListener
              .onCustomValueEvent(values == null || TextUtils.isEmpty(values.trim()) ? null : values);
          break;
        default:
          LogUtils.w(TAG, "no register action name.");
          break;
      }
    }
  }
}
