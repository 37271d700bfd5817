package com.mivaria.operate.recharge.order;

/**
 * The order being paid.
 */
public class OrderModel {

    /** Set once the attribution reports have counted it. */
    public boolean reported;

    private String orderId;
    private int totalMoney;
    private double totalMoneyFloat;
    private String payType;
    private String commodity;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * In fen, as the backend gives it.
     */
    public int getTotalMoney() {
        return totalMoney;
    }

    public void setTotalMoney(int totalMoney) {
        this.totalMoney = totalMoney;
    }

    /**
     * In yuan.
     */
    public double getTotalMoneyFloat() {
        return totalMoneyFloat;
    }

    public void setTotalMoneyFloat(double totalMoneyFloat) {
        this.totalMoneyFloat = totalMoneyFloat;
    }

    /**
     * The pay channel's code, e.g. "77".
     */
    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getCommodity() {
        return commodity;
    }

    public void setCommodity(String commodity) {
        this.commodity = commodity;
    }
}
