/*
 * Holds one payment order's fields and moves them between three forms: an Android Parcel, JSON
 * parsed by create and written by toJsonObject or toJsonString, and a short developer payload
 * string that carries only the payment ids. The protected Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them. setPaymentAmount is the only setter with a side
 * effect: it also recomputes displayPrice, which has no setter of its own. Fields absent from the
 * JSON keep the defaults declared below.
 */
package com.sybenex.android.mop;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDatum implements Parcelable {
    private static final String TAG = OrderDatum.class.getSimpleName();

    /**
     * Integer codes stored in the status field; CANCELED is the only negative one, and CREATED is
     * the default for a new object and for JSON without a status.
     */
    public class Status {
        public static final int CANCELED = -1;

        public static final int CREATED = 1;

        public static final int PURCHASED = 2;

        public static final int DELIVERED = 3;

        public static final int FINISHED = 4;
    }

    private static final boolean DEFAULT_IS_NEW_ORDER = true;

    private static final boolean DEFAULT_IS_PROMO = false;

    private static final int DEFAULT_STATUS = Status.CREATED;

    private static final double DEFAULT_DISPLAY_PRICE = 0L;

    private static final long DEFAULT_PAYMENT_AMOUNT = 0L;

    private static final int DEFAULT_GOODS_TYPE = 0;

    private static final String KEY_PAYMENT_ID = "payment_id";

    private static final String KEY_PAYMENT_KEY = "payment_key";

    private static final String KEY_GOODS_KEY = "goods_key";

    private static final String KEY_GOODS_NAME = "goods_name";

    private static final String KEY_GOODS_TYPE = "goods_type";

    private static final String KEY_PAYMENT_AMOUNT = "payment_amount";

    private static final String KEY_DISPLAY_PRICE = "display_price";

    private static final String KEY_PARENT_PAYMENT_ID = "parent_payment_id";

    private static final String KEY_CURRENCY_CODE = "currency_code";

    private static final String KEY_IS_PROMO = "is_promo";

    private static final String KEY_IS_NEW_ORDER = "is_new_order";

    private static final String KEY_STATUS = "status";

    /**
     * Keys used only by getDeveloperPayload; PaymentUtils reads the same literal "pid" and "ppid"
     * strings back, so renaming them here breaks that parsing.
     */
    private static final String KEY_DEVELOPER_PAYLOAD_PID = "pid";

    private static final String KEY_DEVELOPER_PAYLOAD_PPID = "ppid";

    private String paymentId;

    private String paymentKey;

    private String goodsKey;

    private String goodsName;

    private int goodsType = DEFAULT_GOODS_TYPE;

    private long paymentAmount = DEFAULT_PAYMENT_AMOUNT;

    /**
     * Kept in step with paymentAmount only through setPaymentAmount; the Parcel constructor
     * restores it directly, and create never reads display_price from the JSON.
     */
    private double displayPrice = DEFAULT_DISPLAY_PRICE;

    private String parentPaymentId;

    private String currencyCode;

    private boolean isPromo = DEFAULT_IS_PROMO;

    private boolean isNewOrder = DEFAULT_IS_NEW_ORDER;

    private int status = DEFAULT_STATUS;

    public OrderDatum() {
    }

    /**
     * Any field added to writeToParcel must be read here at the same position, or every later
     * value is read misaligned. Booleans travel as one byte, and any non-zero byte reads as true.
     */
    protected OrderDatum(Parcel in) {
        paymentId = in.readString();
        paymentKey = in.readString();
        goodsKey = in.readString();
        goodsName = in.readString();
        goodsType = in.readInt();
        paymentAmount = in.readLong();
        displayPrice = in.readDouble();
        parentPaymentId = in.readString();
        currencyCode = in.readString();
        isPromo = in.readByte() != 0;
        isNewOrder = in.readByte() != 0;
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentId);
        dest.writeString(paymentKey);
        dest.writeString(goodsKey);
        dest.writeString(goodsName);
        dest.writeInt(goodsType);
        dest.writeLong(paymentAmount);
        dest.writeDouble(displayPrice);
        dest.writeString(parentPaymentId);
        dest.writeString(currencyCode);
        dest.writeByte((byte) (isPromo ? 1 : 0));
        dest.writeByte((byte) (isNewOrder ? 1 : 0));
        dest.writeInt(status);
    }

    /**
     * Returns 0 because no file descriptors or other special objects are written to the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderDatum> CREATOR = new Creator<OrderDatum>() {
        @Override
        public OrderDatum createFromParcel(Parcel in) {
            return new OrderDatum(in);
        }

        @Override
        public OrderDatum[] newArray(int size) {
            return new OrderDatum[size];
        }
    };

    /**
     * Returns null only for a null argument. For string fields, isNull is true both for a missing
     * key and for an explicit JSON null, so either gives null; optString alone would give "" or
     * the text "null". Numeric and boolean fields fall back to their defaults when missing or
     * unreadable.
     */
    public static OrderDatum create(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        OrderDatum orderDatum = new OrderDatum();
        orderDatum.setPaymentId(jsonObject.isNull(KEY_PAYMENT_ID) ? null : jsonObject.optString(KEY_PAYMENT_ID));
        orderDatum.setPaymentKey(jsonObject.isNull(KEY_PAYMENT_KEY) ? null : jsonObject.optString(KEY_PAYMENT_KEY));
        orderDatum.setGoodsKey(jsonObject.isNull(KEY_GOODS_KEY) ? null : jsonObject.optString(KEY_GOODS_KEY));
        orderDatum.setGoodsType(jsonObject.optInt(KEY_GOODS_TYPE, DEFAULT_GOODS_TYPE));
        orderDatum.setGoodsName(jsonObject.isNull(KEY_GOODS_NAME) ? null : jsonObject.optString(KEY_GOODS_NAME));
        // Going through setPaymentAmount also fills displayPrice; for example, payment_amount
        // 1990000 gives displayPrice 1.99.
        orderDatum.setPaymentAmount(jsonObject.optLong(KEY_PAYMENT_AMOUNT, DEFAULT_PAYMENT_AMOUNT));
        orderDatum.setParentPaymentId(jsonObject.isNull(KEY_PARENT_PAYMENT_ID) ? null : jsonObject.optString(KEY_PARENT_PAYMENT_ID));
        orderDatum.setCurrencyCode(jsonObject.isNull(KEY_CURRENCY_CODE) ? null : jsonObject.optString(KEY_CURRENCY_CODE));
        orderDatum.setIsPromo(jsonObject.optBoolean(KEY_IS_PROMO, DEFAULT_IS_PROMO));
        orderDatum.setIsNewOrder(jsonObject.optBoolean(KEY_IS_NEW_ORDER, DEFAULT_IS_NEW_ORDER));
        orderDatum.setStatus(jsonObject.optInt(KEY_STATUS, DEFAULT_STATUS));

        return orderDatum;
    }

    /**
     * Parse errors in malformed text reach the caller as the declared exception, so this overload
     * does not return null for bad text.
     */
    public static OrderDatum create(final String jsonString) throws Exception {
        return create(new JSONObject(jsonString));
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentKey() {
        return paymentKey;
    }

    public void setPaymentKey(String paymentKey) {
        this.paymentKey = paymentKey;
    }

    public String getGoodsKey() {
        return goodsKey;
    }

    public void setGoodsKey(String goodsKey) {
        this.goodsKey = goodsKey;
    }

    public int getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(int goodsType) {
        this.goodsType = goodsType;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public long getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(long paymentAmount) {
        this.paymentAmount = paymentAmount;
        // The cast to double keeps the fraction that integer division would drop, so 2500000
        // becomes 2.5 and 0 stays 0.0.
        this.displayPrice = (double) paymentAmount / 1000000L;
    }

    public double getDisplayPrice() {
        return displayPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public boolean isPromo() {
        return isPromo;
    }

    public void setIsPromo(boolean isPromo) {
        this.isPromo = isPromo;
    }

    public boolean isNewOrder() {
        return isNewOrder;
    }

    public void setIsNewOrder(boolean isNewOrder) {
        this.isNewOrder = isNewOrder;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getParentPaymentId() {
        return parentPaymentId;
    }

    public void setParentPaymentId(String parentPaymentId) {
        this.parentPaymentId = parentPaymentId;
    }

    /**
     * Empty or null strings are written as JSON null, so a round trip through create turns an
     * empty goodsName into null. put throws JSONException for a NaN or infinite double; the error
     * is then logged, and the returned object holds only the keys added before that point.
     */
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_PAYMENT_ID, TextUtils.isEmpty(paymentId) ? JSONObject.NULL : paymentId);
            object.put(KEY_PAYMENT_KEY, TextUtils.isEmpty(paymentKey) ? JSONObject.NULL : paymentKey);
            object.put(KEY_GOODS_KEY, TextUtils.isEmpty(goodsKey) ? JSONObject.NULL : goodsKey);
            object.put(KEY_GOODS_NAME, TextUtils.isEmpty(goodsName) ? JSONObject.NULL : goodsName);
            object.put(KEY_GOODS_TYPE, goodsType);
            object.put(KEY_PAYMENT_AMOUNT, paymentAmount);
            object.put(KEY_DISPLAY_PRICE, displayPrice);
            object.put(KEY_PARENT_PAYMENT_ID, TextUtils.isEmpty(parentPaymentId) ? JSONObject.NULL : parentPaymentId);
            object.put(KEY_CURRENCY_CODE, TextUtils.isEmpty(currencyCode) ? JSONObject.NULL : currencyCode);
            object.put(KEY_IS_PROMO, isPromo);
            object.put(KEY_IS_NEW_ORDER, isNewOrder);
            object.put(KEY_STATUS, status);
        } catch (JSONException e) {
            LogUtils.e(TAG, "org.json.JSONException : ", e);
        }
        return object;
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }

    /**
     * Adds pid and ppid only when those ids are non-empty, so the result is "{}" when both are
     * empty. PaymentUtils.checkRefund treats a payload as a refund only when both keys are
     * present, and getPaymentIdByDeveloperPayload reads pid back.
     */
    public String getDeveloperPayload() {
        JSONObject developerPayload = new JSONObject();
        try {
            if (!TextUtils.isEmpty(paymentId)) {
                developerPayload.put(KEY_DEVELOPER_PAYLOAD_PID, paymentId);
            }
            if (!TextUtils.isEmpty(parentPaymentId)) {
                developerPayload.put(KEY_DEVELOPER_PAYLOAD_PPID, parentPaymentId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return developerPayload.toString();
    }

    /**
     * Prints unset strings as null; parentPaymentId is the only string field printed without
     * quotes.
     */
    @Override
    public String toString() {
        return "OrderDatum{" +
                "paymentId='" + paymentId + '\'' +
                ", paymentKey='" + paymentKey + '\'' +
                ", goodsKey='" + goodsKey + '\'' +
                ", goodsName='" + goodsName + '\'' +
                ", goodsType=" + goodsType +
                ", paymentAmount=" + paymentAmount +
                ", displayPrice=" + displayPrice +
                ", parentPaymentId=" + parentPaymentId +
                ", currencyCode='" + currencyCode + '\'' +
                ", isPromo=" + isPromo +
                ", isNewOrder=" + isNewOrder +
                ", status=" + status +
                '}';
    }
}
