package com.mivaria.operate.extension.platform;

import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * An order a web page asks for: {"channel", "amount" (yuan), "product", "mark", "order_id"}; the
 * order post then gives it the backend's order id.
 */
public class PlatformOrder extends OrderModel {

    private String channel = "";
    private double amount = -1;

    public PlatformOrder(String data) {
        try {
            JSONObject json = new JSONObject(data);
            channel = json.optString("channel");
            amount = json.optDouble("amount", -1);
            setPrice(amount);
            setPayType(channel);
            setMark(json.optString("mark"));
            setCommodity(json.optString("product"));
            prepare();
            setOrderId(json.optString("order_id", null));
        } catch (Exception ignored) {
        }
    }

    public String getChannel() {
        return channel;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * 0 when the order can be paid, else the string resource telling why not.
     */
    public int validate() {
        if (channel.isEmpty() || amount < 0 || !isMarkValid()) {
            return Res.string("thee_ope_pay_order_invalid");
        }
        return 0;
    }

    @Override
    public String toString() {
        return "PlatformOrder{channel=" + channel + ", amount=" + amount + ", orderId=" + getOrderId() + '}';
    }
}
