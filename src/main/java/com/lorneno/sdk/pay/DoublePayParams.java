/*
 * Holds one purchase order as plain settable fields. getBasePay reads each getter into the pay
 * request body under a snake_case name, e.g. getmOrderId as "order_id".
 */
package com.lorneno.sdk.pay;

/**
 * One order as the game gives it; the SDK sends every field to billing.
 */
public class DoublePayParams {
    private String mExtrasParams;
    /**
     * Held as text, so the amount is sent as item_amount in whatever form the caller wrote.
     */
    private String mItemAmount;
    /**
     * A plain int, so an order that never sets it sends a count of 0.
     */
    private int mItemCount;
    private String mItemDescription;
    private String mItemId;
    private String mItemName;
    private String mItemType;
    private String mCurrency;
    private String mOrderId;

    public String getmExtrasParams() {
        return mExtrasParams;
    }

    public void setmExtrasParams(String mExtrasParams) {
        this.mExtrasParams = mExtrasParams;
    }

    public String getmItemAmount() {
        return mItemAmount;
    }

    public void setmItemAmount(String mItemAmount) {
        this.mItemAmount = mItemAmount;
    }

    public int getmItemCount() {
        return mItemCount;
    }

    public void setmItemCount(int mItemCount) {
        this.mItemCount = mItemCount;
    }

    public String getmItemDescription() {
        return mItemDescription;
    }

    public void setmItemDescription(String mItemDescription) {
        this.mItemDescription = mItemDescription;
    }

    public String getmItemId() {
        return mItemId;
    }

    public void setmItemId(String mItemId) {
        this.mItemId = mItemId;
    }

    public String getmItemName() {
        return mItemName;
    }

    public void setmItemName(String mItemName) {
        this.mItemName = mItemName;
    }

    public String getmItemType() {
        return mItemType;
    }

    public void setmItemType(String mItemType) {
        this.mItemType = mItemType;
    }

    public String getmCurrency() {
        return mCurrency;
    }

    public void setmCurrency(String mCurrency) {
        this.mCurrency = mCurrency;
    }

    public String getmOrderId() {
        return mOrderId;
    }

    public void setmOrderId(String mOrderId) {
        this.mOrderId = mOrderId;
    }
}
