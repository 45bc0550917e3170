/*
 * Holds one refundable payment for the refund list. The adapter reads the goods name, payment key,
 * payment time and display amount to draw a row, and copies the payment id and goods key into the
 * row button's tag, which RefundDialog passes to requestRePayment when the row is tapped. The
 * repayable flag decides both the button's drawable and whether taps are forwarded, and
 * RefundDialog clears it once that payment's refund succeeds.
 */
package com.sybenex.android.mop.internal;

import java.util.Date;

public class RefundListViewItem {
    private String paymentId;                   // 결제 고유 ID
    private String currencyCode;                // 통화 코드
    private String paymentAmount;               // 결제 금액 전체
    private String pgGoodsName;                 // PG 상품 이름
    private int pgGoodsType;                    // PG 상품 타입
    private String pgGoodsKey;                  // PG 상품 키
    private String pgPaymentKey;                // PG 결제 ID
    private Date pgPaymentSucceeded;            // PG 결제 일시
    private String displayAmount;               // 표시용 결제 금액
    private boolean isRepaymentAble;            // 재결제, 환불 가능한 아이템

    public String getPaymentId() {
        return paymentId;
    }
    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }
    public String getCurrencyCode() {
        return currencyCode;
    }
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
    public String getPaymentAmount() {
        return paymentAmount;
    }
    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = paymentAmount;
    }
    public String getPgGoodsName() {
        return pgGoodsName;
    }
    public void setPgGoodsName(String pgGoodsName) {
        this.pgGoodsName = pgGoodsName;
    }
    public int getPgGoodsType() {
        return pgGoodsType;
    }
    public void setPgGoodsType(int pgGoodsType) {
        this.pgGoodsType = pgGoodsType;
    }
    public String getPgGoodsKey() {
        return pgGoodsKey;
    }
    public void setPgGoodsKey(String pgGoodsKey) {
        this.pgGoodsKey = pgGoodsKey;
    }
    public String getPgPaymentKey() {
        return pgPaymentKey;
    }
    public void setPgPaymentKey(String pgPaymentKey) {
        this.pgPaymentKey = pgPaymentKey;
    }
    /**
     * The adapter formats this time for display with the "yyyy.MM.dd HH:mm" pattern.
     */
    public Date getPgPaymentSucceeded() {
        return pgPaymentSucceeded;
    }
    public void setPgPaymentSucceeded(Date pgPaymentSucceeded) {
        this.pgPaymentSucceeded = pgPaymentSucceeded;
    }
    /**
     * Used as the row button's label exactly as stored.
     */
    public String getDisplayAmount() {
        return displayAmount;
    }
    public void setDisplayAmount(String displayAmount) {
        this.displayAmount = displayAmount;
    }

    public boolean isRepaymentAble() {
        return isRepaymentAble;
    }
    /**
     * Setting false shows on screen only after the adapter is notified, as
     * changeListItemByRefundSuccess does.
     */
    public void setRepaymentAble(boolean isRepaymentAble) {
        this.isRepaymentAble = isRepaymentAble;
    }
}
