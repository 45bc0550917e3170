/*
 * Builds a campaign popup and controls how it shows, loads and closes. setCampaign inflates a
 * layout chosen by the campaign's template, adds a title bar (with or without a check box),
 * configures the WebView and sets padding from the size settings. The root view stays invisible
 * until showView applies the stored alpha and starts the display timer, and loadUrl loads the
 * campaign URL. The WebViewClient intercepts ncmop links to log clicks, open web or market
 * targets, forward other events and close the popup. Every close goes through sendCampaignViewLog,
 * which reports the display duration and tears down the WebView before the listener is told.
 */
package com.sybenex.android.mop;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONObject;

class CampaignView {
    private static final String TAG = "CampaignView";

    /**
     * URLs with this scheme, matched case-insensitively, are handled here and the WebView never
     * navigates to them.
     */
    private static final String SCHEME_NC_MOP = "ncmop";
    /**
     * action_code values for campaign_action links: "1" loads return_url in this WebView, "2"
     * hands return_url to an external activity.
     */
    private static final String ACTION_WEB = "1";
    private static final String ACTION_MARKET = "2";
    /**
     * contentMode values that select which padding calculation setCampaignSize runs; any other
     * value leaves the padding unchanged.
     */
    private static final int PADDING_MODE = 1;
    private static final int ASPECT_TO_FIT_MODE = 2;

    /**
     * Event types passed to onWebViewClientPageEvent, sent only when loadUrl was called with
     * displayProgress true.
     */
    public static final int PAGE_STARTED = 0;
    public static final int PAGE_FINISHED = 1;

    /**
     * onClose is for closing this view only; onAllDismiss is for the campaign_close_all=yes link
     * flag.
     */
    interface OnEventListener {
        void onWebViewClientPageEvent(int eventType);

        void onClose();

        void onAllDismiss();
    }

    private WebView mWebView;
    private String mUrl;
    private JSONObject mCampaign;
    private CheckBox mCheckBox;
    /**
     * Opacity percent applied by showView as mAlpha / 100f; setCampaignAlpha turns a missing or
     * non-positive value into 100.
     */
    private int mAlpha;

    /**
     * Set by showView; sendCampaignViewLog subtracts it from the current time, so a view shown at
     * 1000 ms and closed at 4500 ms reports 3500.
     */
    private long mDisplayStartTime;
    private OnEventListener mOnEventListener;
    /**
     * Set by loadUrl before loading starts, so onPageStarted for that load already sees the new
     * value.
     */
    private boolean mDisplayProgress;

    private Context mContext;

    private View mRootView;

    private WebViewClient mWebViewClient = new WebViewClient() {
        // Returns true for ncmop URLs so the WebView never loads them, and leaves other schemes to
        // the default handling. The campaign_action host logs a click, runs the action and then
        // may close the view. Any other ncmop host goes to WebViewReceiverHandler, and only
        // custom_value may also close the view.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            LogUtils.d(TAG, "shouldOverrideUrlLoading : %s", url);
            Uri uri = Uri.parse(url);
            if (SCHEME_NC_MOP.equalsIgnoreCase(uri.getScheme())) {
                String host = uri.getHost();
                // Both flags count only when they equal "yes", ignoring case, and close-all is
                // checked first in processClose.
                String campaignCloseAll = uri.getQueryParameter("campaign_close_all");
                String webViewClose = uri.getQueryParameter("wv_close");
                if ("campaign_action".equals(host)) {
                    MapManager.get().sendCampaignClickLog(mCampaign.optString("id"), null, null);

                    String actionCode = uri.getQueryParameter("action_code");
                    String returnUrl = uri.getQueryParameter("return_url");

                    if (TextUtils.equals(actionCode, ACTION_WEB) && !TextUtils.isEmpty(returnUrl)) {
                        // mWebView is null after sendCampaignViewLog has torn the view down, so
                        // the web action is then skipped.
                        if (mWebView != null) {
                            LogUtils.d(TAG, "WEB LoadUrl : %s", returnUrl);
                            mWebView.loadUrl(returnUrl, Utils.getCustomHeaderForWebView());
                        }
                    } else if (TextUtils.equals(actionCode, ACTION_MARKET) && !TextUtils.isEmpty(returnUrl)) {
                        redirectMarket(returnUrl);
                    }
                    processClose(campaignCloseAll, webViewClose);
                } else {
                    // 1: campaign action event
                    WebViewReceiverHandler.onReceive(1, uri);

                    if ("custom_value".equals(host)) {
                        processClose(campaignCloseAll, webViewClose);
                    }
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Page events go to the listener only when the caller asked for progress through
            // loadUrl(true).
            if (!mDisplayProgress) {
                return;
            }

            if (mOnEventListener != null) {
                mOnEventListener.onWebViewClientPageEvent(PAGE_STARTED);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!mDisplayProgress) {
                return;
            }

            if (mOnEventListener != null) {
                mOnEventListener.onWebViewClientPageEvent(PAGE_FINISHED);
            }
        }

        // With no listener nothing happens and nothing is logged. campaign_close_all=yes logs the
        // view and calls onAllDismiss, not onClose. Otherwise wv_close=yes closes through
        // cancelWithLog. With neither flag the view stays open.
        private void processClose(String campaignCloseAll, String webViewClose) {
            if (mOnEventListener == null) return;

            if ("yes".equalsIgnoreCase(campaignCloseAll)) {
                sendCampaignViewLog();
                mOnEventListener.onAllDismiss();
            } else if ("yes".equalsIgnoreCase(webViewClose)) {
                cancelWithLog();
            }
        }

        private void redirectMarket(String marketUri) {
            LogUtils.d(TAG, "Market URI : %s", marketUri.toString());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(marketUri));
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtils.e(TAG, "Exception : ", e);
            }
        }
    };

    CampaignView(Context context) {
        mContext = context;
    }

    /**
     * The order matters because setCampaignUi creates mRootView, and the alpha and size steps both
     * use it. Exceptions from building the UI reach the caller.
     */
    void setCampaign(JSONObject campaign) throws Exception {
        mCampaign = campaign;
        setCampaignUi();
        setCampaignAlpha();
        setCampaignSize();
    }

    View getRootView() {
        return mRootView;
    }

    void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setCampaignUi() throws Exception {
        int template = 0;

        mAlpha = 100;

        template = mCampaign.optInt("template");

        if (template == 11 || template == 21) {
            mRootView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_campaign_webview_dialog_up_bar"), null);
        } else {
            mRootView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_campaign_webview_dialog_down_bar"), null);
        }

        NcJSONObject valueObj = NcJSONObject.toNcJsonObject(mCampaign.optJSONObject("values"));
        String title;
        RelativeLayout barLayout = null;

        // templates 20 and 21 show a plain title bar without the "don't show again" check box
        if (template == 20 || template == 21) {

            barLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_campaign_title_bar"), null);
            title = valueObj.optString("bTitle");
        } else {
            barLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_campaign_n_date_bar"), null);
            title = valueObj.optString("uTitle");

            // mCheckBox is only assigned here and stays null for templates 20 and 21; the title
            // click handler and sendCampaignViewLog both test for that.
            mCheckBox = (CheckBox) barLayout.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_campaign_check_n_date"));
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Checking the box closes the view at once. sendCampaignViewLog then sees it
                    // checked and, for templates 10 and 11, stores the exclusion.
                    if (isChecked) {
                        cancelWithLog();
                    }
                }
            });
        }

        barLayout.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_campaign_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelWithLog();
            }
        });

        TextView titleTv = (TextView) barLayout.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_campaign_title"));
        titleTv.setText(title);

        // Tapping the title toggles the box, so a tap that checks it also closes the view.
        if (mCheckBox != null) {
            titleTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mCheckBox.toggle();
                }
            });
        }

        LinearLayout titleLayout = (LinearLayout) mRootView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_campaign_bar_container"));
        titleLayout.addView(barLayout);

        mWebView = (WebView) mRootView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_campaign_webview"));
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setVerticalScrollbarOverlay(true);
        // Cache and history are cleared so a campaign page is not served from an earlier load or
        // reached by going back.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        // WebView timers are process-wide, so this resumes JavaScript timers for every WebView,
        // not just this one.
        mWebView.resumeTimers();
        mWebView.getSettings().setUserAgentString(Utils.getCustomUserAgentForWebView(mWebView));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setDomStorageEnabled(true);

        // The URL is only stored here and is not loaded until loadUrl is called.
        mUrl = valueObj.optString("url");
    }

    private void setCampaignAlpha() {

        int alpha = mCampaign.optInt("alpha", 100);
        mAlpha = alpha <= 0 ? 100 : alpha;
        LogUtils.d(TAG, "campaign alpha : %s", mAlpha);
        // Alpha 0 keeps the view invisible until showView applies mAlpha.
        mRootView.setAlpha(0);
    }

    /**
     * In padding mode, values are percentages of the screen. For example, with a 2000 px height,
     * top 10 and bottom 20 give 200 px and 400 px. Aspect-to-fit mode instead computes a box and
     * places the free space around it.
     */
    private void setCampaignSize() {
        int contentMode = mCampaign.optInt("contentMode");
        if (contentMode == PADDING_MODE) {
            JSONObject padding = mCampaign.optJSONObject("padding");
            int topRate = 0;
            int bottomRate = 0;
            int leftRate = 0;
            int rightRate = 0;

            if (padding != null) {
                int[] verticalResult = getPaddingValue(padding.optInt("top"),
                        padding.optInt("bottom"));
                topRate = verticalResult[0];
                bottomRate = verticalResult[1];
                int[] horizontalResult = getPaddingValue(padding.optInt("left"),
                        padding.optInt("right"));
                leftRate = horizontalResult[0];
                rightRate = horizontalResult[1];
            }

            // When all rates are zero, including when getPaddingValue rejected them, the layout's
            // own padding is kept.
            if (topRate > 0 || bottomRate > 0 || leftRate > 0 || rightRate > 0) {
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                LogUtils.d(TAG, "setCampaignSize width=%d, height=%d, densityDpi=%d",
                        metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
                int top = metrics.heightPixels * topRate / 100;
                int bottom = metrics.heightPixels * bottomRate / 100;
                int left = metrics.widthPixels * leftRate / 100;
                int right = metrics.widthPixels * rightRate / 100;

                LogUtils.d(TAG, "setCampaignSize top=%d, bottom=%d, left=%d, right=%d ",
                        top, bottom, left, right);
                mRootView.setPadding(left, top, right, bottom);
            }

        } else if (contentMode == ASPECT_TO_FIT_MODE) {
            JSONObject aspectToFit = mCampaign.optJSONObject("aspectToFit");
            double width = 0;
            double height = 0;
            double scale = 1;
            double topMarginRate = 50;
            double leftMarginRate = 50;

            if (aspectToFit != null) {
                width = aspectToFit.optInt("width");
                height = aspectToFit.optInt("height");

                if (aspectToFit.has("scale")) {
                    // The defaults are scale 1 and margin rates 50, so missing keys give a
                    // full-size box that is centered.
                    scale = getScaleValue(aspectToFit.optInt("scale"));
                }

                if (aspectToFit.has("topMarginRate")) {
                    topMarginRate = getMarginRateValue(aspectToFit.optInt("topMarginRate"));
                }
                if (aspectToFit.has("leftMarginRate")) {
                    leftMarginRate = getMarginRateValue(aspectToFit.optInt("leftMarginRate"));
                }
            }

            if (height > 0 || width > 0) {
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                LogUtils.d(TAG, "setCampaignSize width=%d, height=%d, densityDpi=%d",
                        metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);

                final int screenWidth = metrics.widthPixels;
                final int screenHeight = metrics.heightPixels;

                // Only a box larger than the screen is shrunk, by the larger overflow ratio, so
                // the aspect ratio is kept. Example on a 1080x1920 screen with a 2160x1920 box,
                // scale 100 and margins 50: finalScale 2, target 1080x960, verticalRate 0.5,
                // horizontalRate 0, giving top 480, bottom 480, left 0 and right 0.
                double widthScale = (width > screenWidth) ? (width / screenWidth) : 1;
                double heightScale = (height > screenHeight) ? (height / screenHeight) : 1;
                double finalScale = widthScale >= heightScale ? widthScale : heightScale;

                double targetWidth = (width / finalScale) * scale;
                double targetHeight = (height / finalScale) * scale;

                // verticalRate and horizontalRate are the fractions of the screen left free by the
                // box. The margin rate sets how that space is split: top gets topMarginRate
                // percent and bottom gets the rest, so 0 puts the box at the top and 100 at the
                // bottom.
                double verticalRate = 1 - targetHeight / screenHeight;
                double horizontalRate = 1 - targetWidth / screenWidth;
                double leftRate = 1 - leftMarginRate / 100;
                double topRate = 1 - topMarginRate / 100;

                int top = (int) (screenHeight * verticalRate * (1 - topRate));
                int left = (int) (screenWidth * horizontalRate * (1 - leftRate));
                int bottom = (int) (screenHeight * verticalRate * topRate);
                int right = (int) (screenWidth * horizontalRate * leftRate);

                LogUtils.d(TAG, "Padding size top:%d, left:%d, bottom:%d, right:%d"
                        , top, left, bottom, right);

                mRootView.setPadding(left, top, right, bottom);
            }
        }
    }

    /**
     * Values 1..100 become a fraction, for example 80 becomes 0.8; 0 or anything above 100 gives
     * 1.0.
     */
    private double getScaleValue(int scale) {
        int value = 100;
        if (scale < 1 || scale > 100) {
            value = 100;
        } else {
            value = scale;
        }

        return value / 100d;
    }

    /**
     * Both values must be non-negative and add up to less than 100, otherwise both become 0. For
     * example, (30, 20) stays (30, 20), while (40, 60) becomes (0, 0) because it adds up to 100.
     */
    private int[] getPaddingValue(int first, int second) {
        int[] result = new int[]{0, 0};

        if (first >= 0 && second >= 0 && 100 - first - second > 0) {
            result[0] = first;
            result[1] = second;
        }

        return result;
    }

    /**
     * Values 0..100 inclusive are kept; anything outside that range becomes 50, which centers the
     * box.
     */
    private int getMarginRateValue(int marginRate) {
        int value = 50;
        if (marginRate < 0 || marginRate > 100) {
            value = 50;
        } else {
            value = marginRate;
        }

        return value;
    }


    void loadUrl(boolean displayProgress) {
        mDisplayProgress = displayProgress;

        // Does nothing once the WebView has been torn down.
        if (mWebView != null) {
            LogUtils.d(TAG, "WEB LoadUrl : %s", mUrl);
            mWebView.loadUrl(mUrl, Utils.getCustomHeaderForWebView());
        }
    }

    void showView() {
        mDisplayStartTime = System.currentTimeMillis();
        mRootView.setAlpha(mAlpha / 100f);
    }

    /**
     * The listener is called without a null check, so setOnEventListener must have been called
     * before any close path runs.
     */
    void cancelWithLog() {
        sendCampaignViewLog();
        mOnEventListener.onClose();
    }

    /**
     * The exclusion is saved only for templates 10 and 11 with the box checked, storing the
     * campaign id, the values' uDate and the current time. An exception there is logged so the
     * view log is still sent. The WebView is then stopped, cleared and set to null, so later
     * loadUrl calls and web actions do nothing.
     */
    private void sendCampaignViewLog() {
        LogUtils.d(TAG, "Campaign cancel");

        if (mCampaign != null) {
            try {
                int template = mCampaign.optInt("template");
                JSONObject valuesObj = mCampaign.optJSONObject("values");
                NcJSONObject values = NcJSONObject.toNcJsonObject(valuesObj);

                if (template == 10 || template == 11) {
                    if (mCheckBox != null && mCheckBox.isChecked()) {
                        NcPreference.putExceptCampaignData(mCampaign.optString("id"),
                                values.optInt("uDate"), System.currentTimeMillis());
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception : ", e);
            }

            long displayedDuration = System.currentTimeMillis() - mDisplayStartTime;
            LogUtils.d(TAG, "cancel displayedDuration : %s", displayedDuration);
            MapManager.get().sendCampaignViewLog(mCampaign.optString("id"), displayedDuration, null, null);
        }

        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.clearView();
            mWebView = null;
        }
    }
}
