/*
 * Loads abnormal-refund payments that can be paid again and carries out the re-payment for one of
 * them. getRefundData parses the server's "rebilling_payments" array into items keyed by payment
 * id, appends those keys to the list, and signals the handler. requestRePayment starts a chain of
 * asynchronous calls: check for unfinished orders, create an abnormal refund order, purchase it,
 * then finish it. Each step starts the next from its callback. A failure at any step shows the
 * refund error alert and stops the chain. Success updates the list row of the original payment.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sybenex.android.mop.internal.RefundDialog;
import com.sybenex.android.mop.internal.RefundListViewItem;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구글 페이먼트 환불 다이얼로그
 */
class GoogleRefundDialog extends RefundDialog {
    private static final String TAG = GoogleRefundDialog.class.getSimpleName();
    
    /**
     * The constructor is private, so instances come only from build.
     */
    private GoogleRefundDialog(Context context) {
        super(context);
    }
    
    public static GoogleRefundDialog build(Context context) {
        return new GoogleRefundDialog(context);
    }

    @Override
    protected void getRefundData(final Handler handler) {
        NcPayment.getAbnormalRefunds(new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                if (ncResult.isSucceed()) {
                    String refundItemObjStr = ncResult.getData().toString();
                    JSONArray rebillingPaymentsArray = null;
                    try {
                        JSONObject refundItemObj = new JSONObject(refundItemObjStr);
                        // A missing "rebilling_payments" key makes get throw JSONException, which
                        // is handled below by showing the error alert.
                        rebillingPaymentsArray = (JSONArray) refundItemObj.get("rebilling_payments");

                        // A new map is created on each load. Entries with the same payment id
                        // overwrite each other, so the last one wins.
                        mRefundListViewItemMap = new HashMap<String, RefundListViewItem>();
                        for (int i = 0, count = rebillingPaymentsArray.length(); i < count; i++) {
                            JSONObject listObj = (JSONObject) rebillingPaymentsArray.get(i);
                            RefundListViewItem item = new RefundListViewItem();
                            String currencyCode = listObj.optString("currency_code");
                            String paymentAmount = listObj.optString("payment_amount");
                            // All dots are removed before formatting, so "12.50" becomes "1250".
                            // This stripped value is both stored on the item and passed to the
                            // currency formatter.
                            paymentAmount = paymentAmount.replace(".", "");
                            String paymentId = listObj.optString("payment_id");
                            String displayAmount = Utils.convertCurrencySymbolWithAmount(currencyCode, paymentAmount);
                            item.setPaymentId(paymentId);
                            item.setCurrencyCode(currencyCode);
                            item.setPaymentAmount(paymentAmount);
                            item.setDisplayAmount(displayAmount);
                            item.setPgGoodsName(listObj.optString("pg_goods_name"));
                            item.setPgGoodsKey(listObj.optString("pg_goods_key"));
                            item.setPgPaymentKey(listObj.optString("pg_payment_key"));

                            //재결제 가능 여부 >> 모든 항목 가능함
                            item.setRepaymentAble(true);                            
                            // The success time is parsed with the pattern yyyy-MM-dd HH:mm.
                            item.setPgPaymentSucceeded(Utils.convertStringToDate(listObj.optString("pg_payment_succeeded"),
                                    "yyyy-MM-dd HH:mm"));
                            mRefundListViewItemMap.put(paymentId, item);
                        }


                        LogUtils.d(TAG, "RefundListViewItemMap Size : %d", mRefundListViewItemMap.size());
                        // With at least one item, the keys are appended to mRefundKeyList, the
                        // status becomes NORMAL, and handler message 0 is sent. An empty array
                        // sets FAIL and shows the alert with no result.
                        if (mRefundListViewItemMap.size() > 0) {
                            mRefundKeyList.addAll(mRefundListViewItemMap.keySet());
                            mStatus = 1; // refund status NORMAL
                            handler.sendEmptyMessage(0);
                        } else {
                            mStatus = -2; // refund status FAIL
                            showRefundErrorAlert(null);
                        }
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "JSONException : %s", e);
                        showRefundErrorAlert(ncResult);
                    }
                } else {
                    showRefundErrorAlert(ncResult);
                }
            }
        });
    }

    @Override
    protected void requestRePayment(final String paymentId, final String pgGoodsKey) {
        unFinishedOrder(paymentId, pgGoodsKey);
    }

    private void unFinishedOrder(final String paymentId, final String pgGoodsKey) {
        NcPayment.getUnfinishedOrders(new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                if (ncResult.isSucceed()) {
                    JSONObject data = ncResult.getData();
                    JSONArray orderDataArray = data.optJSONArray("order_data");
                    // An order counts as unfinished only if it parses, has a non-empty payment id
                    // and is not a promo. The loop stops at the first one found.
                    boolean isUnfinishedOrderExist = false;
                    if (null != orderDataArray) {
                        for (int i = 0; i < orderDataArray.length(); i++) {
                            OrderDatum orderDatum = OrderDatum.create(orderDataArray.optJSONObject(i));
                            if (null != orderDatum && !TextUtils.isEmpty(orderDatum.getPaymentId()) && !orderDatum.isPromo()) {
                                isUnfinishedOrderExist = true;
                                break;
                            }
                        }
                    }

                    // Any unfinished order blocks re-payment with status -3 and the
                    // EXIST_UNFINISHED_ORDER_DATA error code. Otherwise the refund order is
                    // created.
                    if (isUnfinishedOrderExist) {
                        mStatus = -3;
                        showRefundErrorAlert(NcError.Error.EXIST_UNFINISHED_ORDER_DATA.getErrorCode(), null);
                    } else {
                        GoogleRefundDialog.this.createOrder(paymentId, pgGoodsKey);
                    }
                } else {
                    GoogleRefundDialog.this.showRefundErrorAlert(ncResult);
                }
            }
        });
    }

    private void createOrder(final String paymentId, final String pgGoodsKey) {
        // Creates the new order from the goods key, linked to the original payment id. Its
        // "order_datum" is handed to purchase.
        NcPayment.createAbnormalRefundOrder(pgGoodsKey, 1, paymentId, null, new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                if (ncResult != null && ncResult.isSucceed()) {
                    JSONObject orderDatum = ncResult.getData().optJSONObject("order_datum");
                    GoogleRefundDialog.this.purchase(orderDatum, paymentId);
                } else {
                    showRefundErrorAlert(ncResult);
                }
            }
        });
    }

    private void purchase(JSONObject orderDatum, final String paymentId) {
        // The dialog's context is used for the purchase. The returned order_datum goes to
        // finishOrder, with the original payment id carried along.
        NcPayment.purchase(mContext, orderDatum, new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                if (ncResult != null && ncResult.isSucceed()) {
                    JSONObject data = ncResult.getData();
                    JSONObject orderDatum = data.optJSONObject("order_datum");
                    GoogleRefundDialog.this.finishOrder(orderDatum, paymentId);
                } else {
                    showRefundErrorAlert(ncResult);
                }
            }
        });
    }

    private void finishOrder(JSONObject orderDatum, final String paymentId) {
        NcPayment.finishOrder(orderDatum, new NcCallback() {
            @Override
            public void onCompleted(final NcResult ncResult) {
                if (ncResult != null && ncResult.isSucceed()) {
                    LogUtils.d(TAG, "refund finish order : paymentId=[%s]", paymentId);
                    // The row that is updated is keyed by the original payment id passed down the
                    // chain, not by the new order.
                    changeListItemByRefundSuccess(paymentId);
                }
                else {
                    showRefundErrorAlert(ncResult);
                }
            }
        });
    }
}
