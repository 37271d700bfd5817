/*
 * Handles an order with nothing to pay. The order only needs a non-empty order_id, and paying
 * reports success at once without opening any app.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * Nothing to pay: the posted order is the whole payment.
 */
class ZeroPayImpl extends AbsPayImpl {

    @Override
    public boolean isOrderValid(JSONObject object) {
        return new JSONLint().notEmpty("order_id").on(object);
    }

    @Override
    public void doPay(Activity activity, JSONObject object, AlListener<PayStatus> listener) {
        // Code 0 with success, so ApiRecharge ends the recharge as paid with no inquiry.
        listener.onFinished(toPayStatusResult(new AlResult<>(0, true, Res.string("thee_ope_pay_status_success_subject"))));
    }
}
