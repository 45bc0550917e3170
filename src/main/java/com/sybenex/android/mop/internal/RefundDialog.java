/*
 * Lists refundable payments in a scrolling list, lets the user start a repayment for each row and
 * tracks whether every row has been settled. show() asks the subclass for data through
 * getRefundData under a progress spinner. When its handler receives a message, the first batch of
 * rows moves from mRefundKeyList and mRefundListViewItemMap into the adapter, and further batches
 * of ten are added as the list is scrolled to its end. A row button tap goes through the adapter
 * to onListButtonClick and on to requestRePayment. changeListItemByRefundSuccess and
 * showRefundErrorAlert end that round trip, turn the spinner off and update mStatus, which decides
 * when the close paths dismiss the dialog.
 */
package com.sybenex.android.mop.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RefundDialog extends BaseNcDialog
    implements View.OnClickListener, AbsListView.OnScrollListener, RefundListViewAdapter.ListButtonClickListener {
    private static final String TAG = RefundDialog.class.getSimpleName();

    /** 환불 조회 상태 : 성공 */
    public static final int RESULT_ALL_COMPLETED = 0;

    /** 환불 조회 상태 : 진행 중 */
    public static final int RESULT_NOT_COMPLETED = 1;

    /** 환불 조회 상태 : 초기 로딩 에러 */
    public static final int RESULT_INIT_ERROR = -1;

    /** 환불 조회 상태 : 환불 대상 결제 정보 없음 */
    public static final int RESULT_NO_DATA = -2;

    /** 환불 조회 상태 : 미결 구매 상태가 있음 */
    public static final int RESULT_EXIST_UNFINISHED_ORDER_DATA = -3;

    public static final String REFUND_DATE_PATTERN = "yyyy-MM-dd HH:mm";

    /** 한 번에 추가되는 item 개수 */
    private static final int ITEM_COUNT = 10;

    private Button mAllBtn;
    private ImageButton mCloseBtn;
    protected ListView mRefundListView;
    private RefundListViewAdapter mAdapter;
    /**
     * One of the RESULT_ constants; it starts at RESULT_INIT_ERROR on every setupUi and is set
     * here to RESULT_ALL_COMPLETED once the last key is removed, other values being left to
     * subclasses through this protected field.
     */
    protected int mStatus;
    /**
     * Keys of rows still awaiting refund, in display order; getRefundData must fill this and
     * mRefundListViewItemMap before its handler gets a message, because addItem reads both and
     * looks each key up in the map.
     */
    protected List<String> mRefundKeyList;
    protected Map<String, RefundListViewItem> mRefundListViewItemMap;
    /**
     * True while addItem is running, so onScroll does not start another batch in the middle of
     * one.
     */
    private boolean mListViewLock;
    /**
     * Next position in mRefundKeyList to copy into the adapter; it only grows, by up to ITEM_COUNT
     * per addItem call.
     */
    private int mItemIndex;

    protected RefundDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // Copies the host activity's window flags onto this dialog's window so both windows carry
        // the same flags.
        if (mContext instanceof Activity) {
            Activity activity = (Activity)mContext;
            int flag = activity.getWindow().getAttributes().flags;
            getWindow().addFlags(flag);
        }
    }

    private void init() {
        mListViewLock = false;
        mItemIndex = 0;
        mStatus = RefundDialog.RESULT_INIT_ERROR;
        mRefundKeyList = new ArrayList<>();
        mAdapter = new RefundListViewAdapter(this);
        // The spinner cannot be cancelled by the user, so it stays up until progressOff is called
        // by the data handler or by the success and error paths.
        mProgressSpinner.setCancelable(false);
    }

    private void progressOn() {
        mProgressSpinner.show();
    }

    private void progressOff() {
        mProgressSpinner.dismiss();
    }

    private void setData() {
        progressOn();
        // The Handler is created on the thread that calls show, and handleMessage runs there; the
        // message contents are ignored, since any message means the data is ready.
        getRefundData(new Handler() {
            public void handleMessage(Message msg) {
                addItem();
                progressOff();
            };
        });
    }

    @Override
    protected void setupUi() {
        init();
        final Resources res = mContext.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        // Square screens count as landscape. The choice picks a resource prefix, for example
        // "ncmop_refund_land_title_" followed by "header_0", so landscape and portrait use
        // different header and footer strings.
        final boolean isLand = metrics.widthPixels >= metrics.heightPixels;

        final String type = isLand ? "land" : "port";
        final String HEADER = "ncmop_refund_".concat(type).concat("_title_");

        final String headerText0 = ResourceUtils.getString(mContext, HEADER.concat("header_0"));
        final String headerText1 = ResourceUtils.getString(mContext, HEADER.concat("header_1"));
        final String headerText2 = ResourceUtils.getString(mContext, HEADER.concat("header_2"));
        final String footerText0 = ResourceUtils.getString(mContext, HEADER.concat("footer_0"));


        LayoutInflater inflater = LayoutInflater.from(mContext);
        View rootView = inflater.inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_refund"), null);
        View listHeaderView = inflater.inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_refund_list_header"), null);
        View listFooterView = inflater.inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_refund_list_footer"), null);

        setTextForTextView(rootView, "txt_refund_top_title", ResourceUtils.getString(mContext, "ncmop_refund_top_title"));
        mCloseBtn = (ImageButton) rootView.findViewById(ResourceUtils.getIdResId(mContext, "btn_refund_close"));
        mAllBtn = (Button)listFooterView.findViewById(ResourceUtils.getIdResId(mContext, "btn_refund_all"));
        mAllBtn.setText(ResourceUtils.getString(mContext, "ncmop_refund_sumit_btn"));

        mCloseBtn.setOnClickListener(this);
        mAllBtn.setOnClickListener(this);

        setTextForTextView(listHeaderView, "txt_refund_header_0", headerText0);
        setTextForTextView(listHeaderView, "txt_refund_header_1", headerText1);
        setTextForTextView(listHeaderView, "txt_refund_header_2", headerText2);

        setTextForTextView(listFooterView, "txt_refund_footer_0", footerText0);
        setFooterText((TextView) listFooterView.findViewById(ResourceUtils.getIdResId(mContext, "txt_refund_footer_1")),
                ResourceUtils.getString(mContext, "ncmop_refund_title_footer_1"));
        setTextForTextView(listFooterView, "txt_refund_footer_2", ResourceUtils.getString(mContext, "ncmop_refund_title_footer_2"));

        mRefundListView = (ListView)rootView.findViewById(ResourceUtils.getIdResId(mContext, "refund_list_view"));
        // The header is added as not selectable; header and footer both count in the
        // totalItemCount that onScroll sees.
        mRefundListView.addHeaderView(listHeaderView, null, false);
        mRefundListView.addFooterView(listFooterView);
        mRefundListView.setAdapter(mAdapter);
        mRefundListView.setOnScrollListener(this);

        setContentView(rootView);
    }

    @Override
    public void show() {
        super.show();
        // Data is requested after super.show on every show, and the spinner covers the list until
        // the handler adds the first batch.
        setData();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        LogUtils.d(TAG, "dismiss");
    }

    @Override
    public void onClick(View v) {
        if(mCloseBtn == v) {
            dismiss();
        } else if(mAllBtn == v) {
            // The bottom button closes the dialog only once every refund is done; before that,
            // taps on it do nothing.
            if(mStatus == RefundDialog.RESULT_ALL_COMPLETED) {
                dismiss();
            }
        }

    }

    /**
     * 결제 시도
     * @param paymentId
     * @param pgGoodsKey
     */
    protected abstract void requestRePayment(String paymentId, String pgGoodsKey);


    /**
     * 환불 내역 조회
     */
    protected abstract void getRefundData(Handler handler);

    /**
     * 리스트 아이템 중 버튼 클릭 시 이벤트
     * @param position
     * @param paymentId
     * @param pgGoodsKey
     */
    @Override
    public void onListButtonClick(int position, String paymentId, String pgGoodsKey) {
        LogUtils.d(TAG, "List Button : paymentId=[%s], pgGoodsKey=[%s]", paymentId, pgGoodsKey);
        // The spinner stays on until changeListItemByRefundSuccess or showRefundErrorAlert turns
        // it off.
        progressOn();
        requestRePayment(paymentId, pgGoodsKey);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last visible entry reaches the end of the list. Example: with 12 entries
        // (header, ten rows, footer) and 5 visible, it triggers once firstVisibleItem reaches 7.
        // An empty list (total 0) and a batch in progress are skipped, and nothing is added once
        // mItemIndex has passed every key.
        if (firstVisibleItem >= totalItemCount - visibleItemCount
                && totalItemCount != 0 && !mListViewLock) {
            if (mItemIndex < mRefundKeyList.size()) {
                addItem();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public int getStatus() {
        return mStatus;
    }

    private void setTextForTextView(View v, String id, String text){
        TextView textView = (TextView)v.findViewById(ResourceUtils.getIdResId(mContext, id));
        // Empty or null text hides the view with GONE instead of leaving a blank line.
        if ( TextUtils.isEmpty(text) ) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }

    private void setFooterText(TextView textView, String originText){
        if(TextUtils.isEmpty(originText)) {
            return;
        }

        // The first bracketed part of the text becomes a tappable link. Example: "Ask [support]
        // now" becomes "Ask support now", connectText is "support", and the span covers indexes 4
        // to 11. Every bracket character is removed, and the span is placed at the first place the
        // link text occurs in the cleaned string.
        String connectText = null;
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(originText);
        if (matcher.find()) {
            connectText = matcher.group(1);
            originText = originText.replaceAll("\\[|\\]", "");
        }

        if(connectText == null) {
            textView.setText(originText);
        } else {
            // A fully transparent highlight colour hides the tap highlight on the link.
            textView.setHighlightColor(Color.parseColor("#00ffffff"));

            int start = originText.indexOf(connectText);
            int end = start + connectText.length();

            final SpannableString spannableString = SpannableString.valueOf(originText);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.parseColor("#cfa26b"));
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    // Tapping the link opens the refund contact address from NcEnvironment in a
                    // web view, passing its SSO flag, and only when that address is not empty;
                    // mContext must be an Activity for the cast.
                    final String url = NcEnvironment.get().getRefundContactUrl();
                    if (!TextUtils.isEmpty(url)) {
                        NcMobileSdk.openWebView((Activity) mContext, url, NcEnvironment.get().isRefundContactUrlSsoEnabled());
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
            final MovementMethod m = textView.getMovementMethod();
            // A ClickableSpan receives taps only through LinkMovementMethod, so it is installed
            // unless the view already uses it.
            if (m == null || ! (m instanceof LinkMovementMethod)) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * 리스트에 아이템 및 버튼 추가
     */
    private void addItem() {
        mListViewLock = true;
        // Copies at most ITEM_COUNT keys per call, starting at mItemIndex. Example: with 23 keys,
        // successive calls add 10, 10 and 3 rows. Empty keys are skipped but still advance
        // mItemIndex, so they count toward the ten.
        for (int idx = 0 ; mItemIndex < mRefundKeyList.size() && idx < ITEM_COUNT ; idx++) {
            String refundKey = mRefundKeyList.get(mItemIndex);
            if (!TextUtils.isEmpty(refundKey)) {
                RefundListViewItem item = mRefundListViewItemMap.get(refundKey);
                mAdapter.addItem(item);
            }
            mItemIndex++;
        }
        mAdapter.notifyDataSetChanged();
        mListViewLock = false;
    }

    /**
     * 환불 완료 시 리스트 아이템 변경
     * @param refundKey
     */
    protected void changeListItemByRefundSuccess(String refundKey) {
        // refundKey must be in mRefundListViewItemMap, since the item is used without a null
        // check. Marking it not repayable redraws its button with the disabled drawable and makes
        // the adapter ignore further taps on it.
        RefundListViewItem item = mRefundListViewItemMap.get(refundKey);
        item.setRepaymentAble(false);
        mAdapter.notifyDataSetChanged();
        // Removing the key is what lets the size check below detect that the last refund has
        // finished.
        mRefundKeyList.remove(refundKey);
        progressOff();

        // 환불 받을 결제 건이 더 이상 존재하지 않을 때
        if (mRefundKeyList.size() <= 0) {
            // Once every refund is complete, the bottom button starts closing the dialog (see
            // onClick) and shows its enabled background.
            mStatus = RefundDialog.RESULT_ALL_COMPLETED;
            mAllBtn.setBackgroundResource(ResourceUtils.getDrawableResId(mContext, "ncmop_btn_refund_all_enable"));
            showRefundSuccessAlert();
        }

    }

    /**
     * 환불 성공시 알림창
     */
    protected void showRefundSuccessAlert() {
        final String MESSAGE = ResourceUtils.getString(mContext, "ncmop_refund_alert_success_message");

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(MESSAGE);
        // Yes closes this refund dialog as well as the alert; no closes only the alert.
        builder.setPositiveButton(ResourceUtils.getString(mContext, "ncmop_common_yes"), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        builder.setNegativeButton(ResourceUtils.getString(mContext, "ncmop_common_no"), null);
        builder.show();
    }

    /**
     * 환불 실패시 알림창
     */
    protected void showRefundErrorAlert(NcResult ncResult) {
        // Uses the invalid JSON data code as the fallback error number.
        showRefundErrorAlert(NcError.Error.INVALID_JSON_DATA.getErrorCode(), ncResult);
    }

    protected void showRefundErrorAlert(int defaultErrorNo, NcResult ncResult) {
        // errorNo starts at the caller's default. The response's "error" value replaces it when
        // ncResult is given, and -1 is used when there is no result and the status is
        // RESULT_NO_DATA. If reading the value throws, the default stays and the raw response is
        // logged.
        int errorNo = defaultErrorNo;
        try {
            if (ncResult != null) {
                errorNo = ncResult.getError().getInt("error");
            } else if (mStatus == RESULT_NO_DATA) {
                errorNo = -1;
            }
        } catch (Exception e) {
            LogUtils.w(TAG, ncResult.toJsonString());
        }

        String message = null;
        // -1 shows the no-refundable-data message; any other number is passed into the generic
        // error message.
        if (errorNo == -1) {
            // 환불 가능한 내역이 없을 때
            message = ResourceUtils.getString(mContext, "ncmop_refund_alert_no_data");
        } else {
            message = ResourceUtils.getString(mContext, "ncmop_refund_alert_error_message", errorNo);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message);

        builder.setPositiveButton(ResourceUtils.getString(mContext, "ncmop_common_yes"), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming or cancelling the alert closes the refund dialog only for the
                // loading-error and no-data states and when an unfinished order exists; during
                // RESULT_NOT_COMPLETED or RESULT_ALL_COMPLETED the list stays open.
                if (mStatus == RESULT_INIT_ERROR || mStatus == RESULT_NO_DATA || mStatus == RESULT_EXIST_UNFINISHED_ORDER_DATA) {
                    dismiss();
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mStatus == RESULT_INIT_ERROR || mStatus == RESULT_NO_DATA
                                || mStatus == RESULT_EXIST_UNFINISHED_ORDER_DATA) {
                            dismiss();
                        }
                    }
                }).show();
        // The spinner turned on by setData or onListButtonClick is turned off here, after the
        // alert is shown.
        progressOff();
    }
}
