/*
 * Feeds RefundListViewItem rows to the refund ListView and turns a tap on a row's button into a
 * ListButtonClickListener call. getView fills a recycled or new row view from the item at that
 * position and tags its button with a Bundle holding the position, payment id, goods key and
 * repayable flag. onClick reads that tag back and forwards the tap only when the flag was true.
 * Items are appended with addItem, and the owner calls notifyDataSetChanged itself.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class RefundListViewAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = RefundListViewAdapter.class.getSimpleName();

    private static final String POSITION = "position";
    private static final String PAYMENT_ID = "paymentId";
    private static final String PG_GOODS_KEY = "pgGoodsKey";
    private static final String IS_REPAYMENT_ABLE = "repaymentAble";

    private static final String REFUND_DISPLAY_DATE_PATTERN = "yyyy.MM.dd HH:mm";

    private List<RefundListViewItem> itemList = new ArrayList<RefundListViewItem>();
    private ListButtonClickListener listButtonClickListener;

    public RefundListViewAdapter(ListButtonClickListener listButtonClickListener) {
        this.listButtonClickListener = listButtonClickListener;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; the adapter only ever appends items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        // A recycled view is reused, but its child views are looked up again on every call.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResourceUtils.getLayoutResId(context, "ncmop_view_refund_list_item"), null);
        }

        TextView createDate = (TextView) convertView.findViewById(ResourceUtils.getIdResId(context, "txt_refund_create_date"));
        TextView title = (TextView) convertView.findViewById(ResourceUtils.getIdResId(context, "txt_refund_title"));
        TextView pgPaymentKey = (TextView) convertView.findViewById(ResourceUtils.getIdResId(context, "txt_refund_pg_payment_key"));
        Button button = (Button) convertView.findViewById(ResourceUtils.getIdResId(context, "btn_refund"));

        RefundListViewItem refundListViewItem = itemList.get(position);

        createDate.setText(Utils.convertDateFormat(refundListViewItem.getPgPaymentSucceeded(), REFUND_DISPLAY_DATE_PATTERN));
        title.setText(refundListViewItem.getPgGoodsName());
        pgPaymentKey.setText(refundListViewItem.getPgPaymentKey());
        button.setText(refundListViewItem.getDisplayAmount());
        // Repayable rows get the enabled drawable, all others the disabled one.
        button.setBackgroundResource(refundListViewItem.isRepaymentAble() ?
            ResourceUtils.getDrawableResId(context, "ncmop_btn_refund_item_enable") :
            ResourceUtils.getDrawableResId(context, "ncmop_btn_refund_item_disable"));
        button.setOnClickListener(this);

        // The tag is rebuilt on each bind, so a recycled button carries the current row's data
        // rather than that of the row it showed before.
        Bundle tag = new Bundle();
        tag.putInt(POSITION, position);
        tag.putString(PAYMENT_ID, refundListViewItem.getPaymentId());
        tag.putString(PG_GOODS_KEY, refundListViewItem.getPgGoodsKey());
        tag.putBoolean(IS_REPAYMENT_ABLE, refundListViewItem.isRepaymentAble());
        button.setTag(tag);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (listButtonClickListener == null) {
            return;
        }

        // A button with no tag leaves isRepaymentAble false, so the tap is ignored just like a tap
        // on a settled row.
        int position = 0;
        String paymentId = null;
        String pgGoodsKey = null;
        boolean isRepaymentAble = false;

        Bundle tag = (Bundle) v.getTag();
        if (tag != null) {
            position = tag.getInt(POSITION);
            paymentId = tag.getString(PAYMENT_ID);
            pgGoodsKey = tag.getString(PG_GOODS_KEY);
            isRepaymentAble = tag.getBoolean(IS_REPAYMENT_ABLE);
        }

        // The flag is the value captured when the row was last bound; after an item is marked not
        // repayable, notifyDataSetChanged rebinds it and refreshes the tag.
        if (isRepaymentAble) {
            listButtonClickListener.onListButtonClick(position, paymentId, pgGoodsKey);
        }
    }

    /**
     * Does not notify the list; callers must call notifyDataSetChanged after adding.
     */
    public void addItem(RefundListViewItem item) {
        itemList.add(item);
    }

    /**
     * Implemented by RefundDialog to start a repayment for the tapped row.
     */
    public interface ListButtonClickListener {
        void onListButtonClick(int position, String paymentId, String pgGoodsKey);
    }
}
