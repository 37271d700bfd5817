package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

/**
 * A cloud game's raw channel: the order's pay link opened as it is, whatever app takes it.
 */
class WechatH5Raw extends WechatBase {

    @Override
    public AlResult<Void> checkOrder(OrderModel order) {
        return AlResult.OK;
    }

    @Override
    public void doPay(Activity activity, JSONObject object, AlListener<PayStatus> listener) {
        openScheme(activity, object.optString("url"), listener);
        dismissDialog();
    }
}
