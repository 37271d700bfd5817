package com.mivaria.operate.recharge.order;

import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.support.ChainedMap;

import org.json.JSONObject;

import java.util.Map;

/**
 * The order being paid: the game's price and order id (its mark), the product, the role, and what
 * the backend gives back (order id, totals).
 */
public class OrderModel {

    public static final int MAX_MARK_LENGTH = 64;

    private double price;
    private int money;
    private int couponMoney;
    private String mark;
    private String params = "";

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

    public static OrderModel from(TheeOrder theeOrder, String payType) {
        OrderModel order = new OrderModel();
        order.price = theeOrder.getPrice();
        order.mark = theeOrder.getCpOrderId();
        order.commodity = theeOrder.getProductName();
        order.params = new JSONObject(theeOrder.getRole()).toString();
        order.payType = payType;
        return order;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    /**
     * The game's values sent with the order, as JSON.
     */
    public String getParams() {
        return params;
    }

    public boolean isZeroPay() {
        return price == 0d;
    }

    /**
     * The coupon takes off no more than the price.
     */
    public boolean isCouponMoneyValid() {
        return couponMoney >= 0 && couponMoney <= money;
    }

    /**
     * The game's order id: present and at most 64 characters.
     */
    public boolean isMarkValid() {
        return mark != null && !mark.isEmpty() && mark.length() <= MAX_MARK_LENGTH;
    }

    /**
     * Before the post: the price in fen, nothing from an earlier post.
     */
    public void prepare() {
        money = (int) Math.round(price * 100);
        orderId = null;
        reported = false;
    }

    /**
     * What the order post sends.
     */
    public Map<String, String> toParams() {
        return new ChainedMap<String, String>().chain("money", String.valueOf(money)).chain("coupon_money", String.valueOf(couponMoney))
                .chain("mark", mark).chain("product", commodity).chain("channel", payType).chain("params", params);
    }

    public String getCommodity() {
        return commodity;
    }

    public void setCommodity(String commodity) {
        this.commodity = commodity;
    }
}
