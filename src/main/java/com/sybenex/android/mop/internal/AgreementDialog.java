/*
 * Shows a consent dialog whose rows are chosen by a display type; each row pairs a checkbox with a
 * label, a required or optional suffix and possibly a link icon. The constructor wires the views
 * and texts for that type. Each checkbox change re-evaluates whether the start button is enabled,
 * and for types 1 and 6 a check also queues a timestamped toast, with toasts shown one every two
 * seconds. Either start button builds a push-option result from the box states, delivers it once
 * to the ShowAgreement callback and dismisses the dialog. Closing or pressing back marks the
 * dialog as cancelled by the user without calling the callback.
 */
package com.sybenex.android.mop.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.CallbackHelper;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AgreementDialog extends BaseNcDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = AgreementDialog.class.getSimpleName();

    public static final int AGREEMENT_DISPLAY_TYPE_1 = 1;
    public static final int AGREEMENT_DISPLAY_TYPE_2 = 2;
    public static final int AGREEMENT_DISPLAY_TYPE_3 = 3;
    public static final int AGREEMENT_DISPLAY_TYPE_4 = 4;
    public static final int AGREEMENT_DISPLAY_TYPE_5 = 5;
    public static final int AGREEMENT_DISPLAY_TYPE_6 = 6;

    //ui resource key
    private final String UI_STRING = "ncmop_agreement_ui_";

    //response key
    private final String RESPONSE_PUSH_AD = "ad_push_enable";
    private final String RESPONSE_PUSH_AD_NIGHT = "night_push_enable";
    private final String RESPONSE_PUSH_OPTIONS = "push_options";
    private final String RESPONSE_EXTRA = "extra";
    private final String RESPONSE_NEWSLETTER = "newsletter_enable";
    /**
     * Flags go into the result as the strings "1" and "0", not as booleans.
     */
    private final String RESPONSE_ON = "1";
    private final String RESPONSE_OFF = "0";

    //agreement text entry
    private class AgreementText {
        /**
         * Suffix of a string resource key; setAgreementTexts prefixes it with UI_STRING, so
         * "privacy" becomes ncmop_agreement_ui_privacy.
         */
        private String resourceText;
        /**
         * Only picks the suffix text and color in makeRequiredSpan; whether the start button is
         * enabled is decided by row index in clickCheckBox.
         */
        private boolean required;
        /**
         * When true, a tappable link icon is appended to the label, and tapping it calls
         * onLinkClick with the row index.
         */
        private boolean linked;

        public AgreementText(String resourceText, boolean required, boolean linked) {
            this.resourceText = resourceText;
            this.required = required;
            this.linked = linked;
        }

        public String getResourceText() {
            return resourceText;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isLinked() {
            return linked;
        }
    }

    //display type
    private int mDisplayType;

    /**
     * Opened by the link icon on row 0.
     */
    private String mTermsUrl;
    /**
     * Opened by the link icon on row 1.
     */
    private String mPrivacyUrl;

    //view
    private View mView;

    private List<CheckBox> mAgreementCheckList;
    private List<TextView> mAgreementTxtList;
    private TableRow mAgreementSub;

    private Button mAgreementAndStart;
    private Button mStart;
    private ImageButton mClose;

    //toast
    private Locale mLocale;
    private String mPushAdDayToastText;
    private String mPushAdNightToastText;
    private String mDateFormat;
    /**
     * Toasts waiting to be shown; the head stays in the queue while it is visible and is removed
     * only after its delay.
     */
    private Queue<Toast> mToastQueue;
    /**
     * True while a show-and-wait chain is active, so that showToast does not start a second chain.
     */
    private boolean mToastQueueRunning;

    /**
     * Set only by the agree-and-start button; once true, onClick ignores every button, so a second
     * tap cannot deliver the result twice.
     */
    private boolean mStartClicked;

    /**
     * Set by the close button and by back; the start paths never set it.
     */
    private boolean mUserCancelled;

    /**
     * Entry i of each array drives chk_agreement_i and txt_agreement_i, so the order is part of
     * the layout contract. Every type puts game service at row 0 and privacy at row 1, and
     * clickCheckBox and onLinkClick rely on that. Type 3 matches type 2 except that row 2 has no
     * link.
     */
    private final Map<Integer, AgreementText[]> AGREEMENT_DISPLAY_TEXT_LIST = new HashMap<Integer, AgreementText[]>() {{

        put(AGREEMENT_DISPLAY_TYPE_1, new AgreementText[]{
                new AgreementText("game_service", true, true),
                new AgreementText("privacy", true, true),
                new AgreementText("push_option_ad_night", false, false),
        });

        put(AGREEMENT_DISPLAY_TYPE_2, new AgreementText[]{
                new AgreementText("game_service", true, true),
                new AgreementText("privacy", true, true),
                new AgreementText("transfer_personal_information", true, true),
        });

        put(AGREEMENT_DISPLAY_TYPE_3, new AgreementText[]{
                new AgreementText("game_service", true, true),
                new AgreementText("privacy", true, true),
                new AgreementText("transfer_personal_information", true, false),
        });

        put(AGREEMENT_DISPLAY_TYPE_4, new AgreementText[]{
                new AgreementText("game_service", true, true),
                new AgreementText("privacy", true, true),
        });

        //with newsletter option
        put(AGREEMENT_DISPLAY_TYPE_5, new AgreementText[]{
                new AgreementText("game_service", true, true),
                new AgreementText("privacy", true, true),
                new AgreementText("newsletter", false, false),
        });

        //with day and night push options
        put(AGREEMENT_DISPLAY_TYPE_6, new AgreementText[]{
                new AgreementText("game_service", true, true),
                new AgreementText("privacy", true, true),
                new AgreementText("push_option_ad_day", false, false),
                new AgreementText("push_option_ad_night", false, false),
        });
    }};

    private AgreementDialog(Context context, int displayType, String termsUrl, String privacyUrl) {
        super(context);
        this.mDisplayType = displayType;
        this.mTermsUrl = termsUrl;
        this.mPrivacyUrl = privacyUrl;

        // Locale used when formatting toast timestamps.
        this.mLocale = mContext.getResources().getConfiguration().locale;

        this.mToastQueue = new ConcurrentLinkedQueue<>();
        this.mToastQueueRunning = false;

        // setDisplayType reads mView, which only setupUi assigns, so the view must already be
        // inflated when this runs.
        this.setDisplayType(this.mDisplayType);
    }

    public static AgreementDialog build(Context context, int displayType, String termsUrl, String privacyUrl) {
        return new AgreementDialog(context, displayType, termsUrl, privacyUrl);
    }

    @Override
    protected void setupUi() {
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_agreement"), null);
        setContentView(mView);
        // A floating window wraps its content; the layout is made for the screen's width.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * setInstance must run first because setAgreementTexts writes into the lists it fills, and the
     * switch below uses the sub row it looks up.
     */
    private void setDisplayType(int displayType) {
        this.setInstance(displayType);
        this.setAgreementTexts(displayType);

        // Only types 1 and 6 show the sub row and load the toast texts and date format. For the
        // other types these stay null, and onCheckedChanged shows toasts only for these two types.
        switch (displayType) {
            case AGREEMENT_DISPLAY_TYPE_1:
                TextView agreementSub = (TextView) mView.findViewById(ResourceUtils.getIdResId(mContext, "txt_agreement_sub_0"));
                agreementSub.setText(ResourceUtils.getString(mContext, "ncmop_agreement_ui_game_service_sub_text_deprecated"));

                this.mAgreementSub.setVisibility(View.VISIBLE);

                this.mPushAdDayToastText = ResourceUtils.getString(mContext, "ncmop_agreement_ui_toast_push_option_ad");
                this.mPushAdNightToastText = ResourceUtils.getString(mContext, "ncmop_agreement_ui_toast_push_option_ad_night");
                this.mDateFormat = ResourceUtils.getString(mContext, "ncmop_agreement_ui_toast_push_option_date_format");
                break;

            case AGREEMENT_DISPLAY_TYPE_6:
                TextView agreementSub1 = (TextView) mView.findViewById(ResourceUtils.getIdResId(mContext, "txt_agreement_sub_0"));
                agreementSub1.setText(ResourceUtils.getString(mContext, "ncmop_agreement_ui_game_service_sub_text"));

                this.mAgreementSub.setVisibility(View.VISIBLE);

                this.mPushAdDayToastText = ResourceUtils.getString(mContext, "ncmop_agreement_ui_toast_push_option_ad_day");
                this.mPushAdNightToastText = ResourceUtils.getString(mContext, "ncmop_agreement_ui_toast_push_option_ad_night");
                this.mDateFormat = ResourceUtils.getString(mContext, "ncmop_agreement_ui_toast_push_option_date_format");
                break;
        }

    }

    private void setInstance(int displayType) {
        this.mAgreementTxtList = new ArrayList<>();
        this.mAgreementCheckList = new ArrayList<>();

        // displayType must be a key of the map: any other key makes get return null, and reading
        // length then throws. The layout must also hold chk_agreement_i and txt_agreement_i for
        // each row index.
        for (int i = 0; i < AGREEMENT_DISPLAY_TEXT_LIST.get(displayType).length; i++) {
            //check box
            this.mAgreementCheckList.add((CheckBox) mView.findViewById(ResourceUtils.getIdResId(mContext, "chk_agreement_" + i)));
            this.mAgreementCheckList.get(i).setOnCheckedChangeListener(this);
            this.mAgreementCheckList.get(i).setVisibility(View.VISIBLE);

            //text
            this.mAgreementTxtList.add((TextView) mView.findViewById(ResourceUtils.getIdResId(mContext, "txt_agreement_" + i)));
            this.mAgreementTxtList.get(i).setVisibility(View.VISIBLE);
        }

        this.mAgreementSub = ((TableRow) mView.findViewById(ResourceUtils.getIdResId(mContext, "tablerow_agreement_sub")));
        this.mAgreementAndStart = (Button) mView.findViewById(ResourceUtils.getIdResId(mContext, "btn_agreement_and_start"));
        this.mStart = (Button) mView.findViewById(ResourceUtils.getIdResId(mContext, "btn_start"));
        this.mClose = (ImageButton) mView.findViewById(ResourceUtils.getIdResId(mContext, "btn_agreement_close"));

        this.mAgreementAndStart.setOnClickListener(this);
        this.mStart.setOnClickListener(this);
        this.mClose.setOnClickListener(this);

        // Set after setOnClickListener because registering a listener makes an Android view
        // clickable. The start button stays disabled until clickCheckBox finds the required boxes
        // checked.
        this.mStart.setClickable(false);
    }

    private void setAgreementTexts(int displayType) {
        AgreementText[] agreementTexts = this.AGREEMENT_DISPLAY_TEXT_LIST.get(displayType);
        for (int index = 0; index < agreementTexts.length; index++) {
            // Copied to a final local so that the anonymous span can capture the row index.
            final int i = index;
            AgreementText agreementText = agreementTexts[i];

            //text
            if (agreementText != null) {
                String innerText = ResourceUtils.getString(mContext, UI_STRING + agreementText.getResourceText());
                SpannableString requiredSpan = makeRequiredSpan(agreementText.isRequired());

                // Label followed by the suffix; the click span set next covers exactly this text,
                // so tapping anywhere on it toggles the row's checkbox.
                SpannableString text = new SpannableString(TextUtils.concat(innerText, requiredSpan));
                // Kept apart from text so that the link icon is appended after the toggle span and
                // its own click does not also toggle the box.
                CharSequence displayText = text;
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Drops the underline a ClickableSpan draws by default, so the label reads
                        // as plain text.
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View view) {
                        mAgreementCheckList.get(i).setChecked(!mAgreementCheckList.get(i).isChecked());
                    }
                }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (agreementText.isLinked()) {
                    displayText = TextUtils.concat(displayText, makeLinkedSpan(displayType, i));
                }

                // Clickable spans only receive taps through a link movement method. The override
                // clears the selection and sets a transparent highlight so that tapped text is not
                // tinted.
                mAgreementTxtList.get(i).setMovementMethod(new LinkMovementMethod() {
                    @Override
                    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                        Selection.removeSelection(buffer);
                        widget.setHighlightColor(Color.argb(0, 0, 0, 0));

                        return super.onTouchEvent(widget, buffer, event);
                    }
                });

                mAgreementTxtList.get(i).setText(displayText);
            } else {
                mAgreementTxtList.get(i).setVisibility(View.GONE);
            }
        }
    }

    private SpannableString makeRequiredSpan(boolean required) {

        String text = required ? ResourceUtils.getString(mContext, "ncmop_agreement_ui_required") : ResourceUtils.getString(mContext, "ncmop_agreement_ui_optional");
        // Required and optional suffixes get different colors.
        ForegroundColorSpan foregroundColorSpan = required ? new ForegroundColorSpan(Color.parseColor("#b88964")) : new ForegroundColorSpan(Color.parseColor("#868686"));

        SpannableString requiredSpan = new SpannableString(text);
        requiredSpan.setSpan(foregroundColorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return requiredSpan;
    }

    private SpannableString makeLinkedSpan(final int displayType, final int index) {
        // Three spaces; the image and click spans cover only index 1, which leaves a space on each
        // side of the icon.
        SpannableString linkedSpan = new SpannableString("   ");
        Bitmap bm = ResourceUtils.getBitmapFromResource(mContext, "ncmop_img_agreement_link");

        linkedSpan.setSpan(new ImageSpan(mContext, bm, ImageSpan.ALIGN_BOTTOM) {
            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                Drawable b = getDrawable();
                canvas.save();

                // Places the icon so its bottom sits half the font descent above the line bottom.
                // Example: bottom 60, drawable bottom 24 and descent 8 give a margin of 4 and
                // transY 60-24-4 = 32.
                int margin = paint.getFontMetricsInt().descent / 2;
                int transY = bottom - b.getBounds().bottom - margin;
                canvas.translate(x, transY);

                b.draw(canvas);
                canvas.restore();
            }
        }, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        linkedSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onLinkClick(displayType, index);
            }
        }, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return linkedSpan;
    }

    /**
     * Casts the context to Activity, so links 0 and 1 need the dialog to be built with an
     * Activity. Index 2 opens a nested popup whose button ticks row 2; only type 2 has a link on
     * row 2.
     */
    private void onLinkClick(int displayType, int index) {
        if (index == 0) {
            NcMobileSdk.openWebView((Activity) mContext, this.mTermsUrl, false, null);
        } else if (index == 1) {
            NcMobileSdk.openWebView((Activity) mContext, this.mPrivacyUrl, false, null);
        } else if (index == 2) {
            // Inside this anonymous dialog, dismiss() closes the popup itself, not the agreement
            // dialog.
            new BaseNcDialog(mContext) {
                @Override
                protected void setupUi() {
                    View view = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_agreement_gdpr_popup"), null);

                    Button gdpr = (Button) view.findViewById(ResourceUtils.getIdResId(mContext, "btn_agreement_gdpr"));
                    ImageButton close = (ImageButton) view.findViewById(ResourceUtils.getIdResId(mContext, "btn_agreement_gdpr_close"));

                    gdpr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checking row 2 fires onCheckedChanged, which re-evaluates the start
                            // button.
                            mAgreementCheckList.get(2).setChecked(true);
                            dismiss();
                        }
                    });

                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

                    setContentView(view);
                    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Once agree-and-start has run, the dialog is on its way out and further taps are dropped.
        if (this.mStartClicked) {
            return;
        }

        if (view == this.mAgreementAndStart) {
            clickAgreementAndStart();
        } else if (view == this.mStart) {
            clickStart();
        } else if (view == this.mClose) {
            clickClose();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Runs on both check and uncheck so the start button follows every change; toasts below
        // run only on check.
        clickCheckBox();

        if (!b) {
            return;
        }

        switch (this.mDisplayType) {
            // Type 1 ties the day toast to row 0 and the night toast to row 2; type 6 uses rows 2
            // and 3.
            case AGREEMENT_DISPLAY_TYPE_1:
                if (compoundButton == this.mAgreementCheckList.get(0)) {
                    showToast(this.mPushAdDayToastText);
                } else if (compoundButton == this.mAgreementCheckList.get(2)) {
                    showToast(this.mPushAdNightToastText);
                }

                break;

            case AGREEMENT_DISPLAY_TYPE_6:
                if (compoundButton == this.mAgreementCheckList.get(2)) {
                    showToast(this.mPushAdDayToastText);
                } else if (compoundButton == this.mAgreementCheckList.get(3)) {
                    showToast(this.mPushAdNightToastText);
                }

                break;
        }
    }

    private void showToast(String text) {
        // The message is the text, " - ", then the current time formatted with mDateFormat in the
        // dialog's locale.
        String dateTime = Utils.getFullDateTimeForDateFormat(System.currentTimeMillis(), this.mDateFormat, this.mLocale);
        this.mToastQueue.add(Toast.makeText(this.mContext, text + " - " + dateTime, Toast.LENGTH_SHORT));

        // Starts the chain only when idle; otherwise the running chain reaches the new toast in
        // turn.
        if (!this.mToastQueueRunning) {
            showToastQueue();
        }
    }

    /**
     * Shows the head, removes it after 2000 ms, and recurses until the queue is empty, then clears
     * the running flag. The Handler binds to the calling thread's looper.
     */
    private synchronized void showToastQueue() {
        this.mToastQueueRunning = true;
        if (this.mToastQueue.size() > 0) {
            this.mToastQueue.peek().show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mToastQueue.remove();

                    if (mToastQueue.size() == 0) {
                        mToastQueueRunning = false;
                    } else {
                        showToastQueue();
                    }
                }
            }, 2000);
        }
    }

    private void clickAgreementAndStart() {
        this.mStartClicked = true;

        // Checking each unchecked box fires onCheckedChanged, so clickCheckBox and any push toasts
        // run for it before the result is built.
        for (CheckBox agreement : this.mAgreementCheckList) {
            if (!agreement.isChecked()) {
                agreement.setChecked(true);
            }
        }

        clickStart();
    }

    private void clickStart() {
        // With no callback registered, no result is sent but the dialog is still dismissed.
        NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.ShowAgreement);
        if (callback != null) {
            NcJSONObject result = new NcJSONObject();
            NcJSONObject pushOptions = new NcJSONObject();
            // Ad push defaults to on; only type 6 overwrites it from a checkbox.
            pushOptions.put(RESPONSE_PUSH_AD, RESPONSE_ON);

            // Example: type 6 with row 2 unchecked and row 3 checked gives push_options
            // {ad_push_enable:"0", night_push_enable:"1"}.
            if (this.mDisplayType == AGREEMENT_DISPLAY_TYPE_1) {
                pushOptions.put(RESPONSE_PUSH_AD_NIGHT, this.mAgreementCheckList.get(2).isChecked() ? RESPONSE_ON : RESPONSE_OFF);
            }

            if (this.mDisplayType == AGREEMENT_DISPLAY_TYPE_5) {
                NcJSONObject extra = new NcJSONObject();
                extra.put(RESPONSE_NEWSLETTER, this.mAgreementCheckList.get(2).isChecked() ? RESPONSE_ON : RESPONSE_OFF);
                result.put(RESPONSE_EXTRA, extra);
            }

            if (this.mDisplayType == AGREEMENT_DISPLAY_TYPE_6) {
                pushOptions.put(RESPONSE_PUSH_AD, this.mAgreementCheckList.get(2).isChecked() ? RESPONSE_ON : RESPONSE_OFF);
                pushOptions.put(RESPONSE_PUSH_AD_NIGHT, this.mAgreementCheckList.get(3).isChecked() ? RESPONSE_ON : RESPONSE_OFF);
            }

            result.put(RESPONSE_PUSH_OPTIONS, pushOptions);

            LogUtils.d(TAG, "result data : %s", result);
            callback.onCompleted(NcResultBuilder.buildSuccess(result));
            // Unregistered right after the call so the result is delivered at most once.
            CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.ShowAgreement);
        }

        dismiss();
    }

    private void clickCheckBox() {
        // Disabled first, then re-enabled below only if the required rows are checked.
        mStart.setBackgroundResource(ResourceUtils.getDrawableResId(mContext, "ncmop_btn_agreement_disable"));
        mStart.setClickable(false);

        boolean start = false;

        //required
        if (mAgreementCheckList.get(0).isChecked() && mAgreementCheckList.get(1).isChecked()) {
            start = true;
        }

        // Types 2 and 3 also require row 2, the personal information transfer row.
        if (this.mDisplayType == AGREEMENT_DISPLAY_TYPE_2 || this.mDisplayType == AGREEMENT_DISPLAY_TYPE_3) {
            if (start && mAgreementCheckList.get(2).isChecked()) {
                start = true;
            } else {
                start = false;
            }
        }

        //start
        if (start) {
            mStart.setBackgroundResource(ResourceUtils.getDrawableResId(mContext, "ncmop_btn_agreement_enable"));
            mStart.setClickable(true);
        }
    }

    private void clickClose() {
        dismiss();
        // Neither close nor back invokes the ShowAgreement callback; isUserCancelled reports this
        // flag instead.
        mUserCancelled = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mUserCancelled = true;
    }

    public boolean isUserCancelled() {
        return mUserCancelled;
    }
}
