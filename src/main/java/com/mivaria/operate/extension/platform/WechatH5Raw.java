package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.channel.WechatBase;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * A page's order on a cloud game's raw channel: the pay link opened as the recharge does.
 */
class WechatH5Raw extends AbsPayImpl {

    @Override
    public boolean checkParams(JSONObject response) {
        return new JSONLint().notEmpty("order_id").notEmpty("url").on(response);
    }

    @Override
    public void doPay(Activity activity, PlatformOrder entity, JSONObject orderInfo, AlListener<PayStatus> listener) {
        listener.onFinished(toPayStatus(WechatBase.open(activity, orderInfo.optString("url"))));
        dismissProgress();
    }
}
