/*
 * Runs one recharge at a time through a single shared instance. start records the order, resets
 * the status, picks the pay channel by the order's pay type and starts the payment. A processing
 * answer (code 2) hands the order to an Inquiry, and its settled result then ends the recharge
 * like any other. end records the status, reports the event and tells the listener.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;

import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * The recharge in progress: its order and status. A processing result is settled by the inquiry.
 */
public class ApiRecharge {

    private static final ApiRecharge INSTANCE = new ApiRecharge();

    private OrderModel order;
    private PayStatus payStatus = new PayStatus(-1);

    public static ApiRecharge getInstance() {
        return INSTANCE;
    }

    public OrderModel getOrder() {
        return order;
    }

    public PayStatus getPayStatus() {
        return payStatus;
    }

    public void start(Activity activity, OrderModel order, TheeListener listener) {
        this.order = order;
        // A fresh status with code -1 means "no result yet", so a reader between start and end
        // does not see the previous recharge's outcome.
        this.payStatus = new PayStatus(-1);
        AbsPayImpl payImpl = AbsPayImpl.create(order.getPayType());
        // No channel exists for this pay type: the listener hears failure code 3 at once, and the
        // status stays -1.
        if (payImpl == null) {
            listener.onResult(false, 3, Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel")));
            return;
        }
        payImpl.pay(activity, order, result -> {
            // Code 2 is processing; only the inquiry can turn it into a final answer.
            if (result.code() == 2) {
                new Inquiry(order.getOrderId(), order.getPayType(), settled -> end(order, settled, listener)).scheduleInquiry();
            } else {
                end(order, result, listener);
            }
        });
    }

    private void end(OrderModel order, AlResult<?> result, TheeListener listener) {
        payStatus.setCode(result.code()).setMessage(result.message());
        DistReporter.reportRechargeEvent(order, result.code());
        // Code 2 counts as not successful even when the result carries success. For example, an
        // inquiry ending with NO_RESULT (2, true) reaches the listener as false with code 2.
        listener.onResult(result.success() && result.code() != 2, result.code(), result.message());
    }
}
