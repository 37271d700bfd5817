/*
 * Polls the recharge's inquiry for a page's order. Each answer is turned into a PayStatus carrying
 * the result's code and message.
 */
package com.mivaria.operate.extension.platform;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * The recharge's inquiry, for a page's order.
 */
class OrderInquiry extends Inquiry {

    public OrderInquiry(String orderId, AlListener<PayStatus> listener) {
        super(orderId, null, result -> listener.onFinished(
                new AlResult<>(result, new PayStatus(result.code()).setMessage(result.message()))));
    }

    public void query() {
        // Nothing is polled until this is called.
        scheduleInquiry();
    }
}
