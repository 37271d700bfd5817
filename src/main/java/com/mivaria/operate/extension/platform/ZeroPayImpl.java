/*
 * Handles a page's order that needs no payment. The backend's answer only has to carry an order
 * id, and paying reports success at once.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * A page's order with nothing to pay.
 */
class ZeroPayImpl extends AbsPayImpl {

    @Override
    public boolean checkParams(JSONObject response) {
        // Only order_id is required here; unlike the raw WeChat channel, no pay url is needed.
        return new JSONLint().notEmpty("order_id").on(response);
    }

    @Override
    public void doPay(Activity activity, PlatformOrder entity, JSONObject orderInfo, AlListener<PayStatus> listener) {
        // No payment step runs: the listener gets a result built from 0, true and the success
        // string resource.
        listener.onFinished(toPayStatus(new AlResult<>(0, true, Res.string("thee_ope_pay_status_success_subject"))));
    }
}
