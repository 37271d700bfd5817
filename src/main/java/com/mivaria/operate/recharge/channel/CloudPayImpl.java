/*
 * Pays through the cloud provider. doPay builds call params holding the order id, lets the
 * subclass add its own, and sends them. A successful cloud call hands its JSON to the subclass to
 * read the result; a failed call goes straight to the listener as a pay-status result.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;

import org.json.JSONObject;

/**
 * A cloud game's channel: the cloud client pays with the params the channel fills, and the
 * channel reads its result.
 */
public abstract class CloudPayImpl extends AbsPayImpl {

    public abstract void fillCallParams(JSONObject object, CloudCallParams callParams);

    public abstract void handleCloudResult(JSONObject result, AlListener<PayStatus> listener);

    @Override
    public void doPay(Activity activity, JSONObject object, AlListener<PayStatus> listener) {
        // A missing order_id is sent as an empty string, as optString gives.
        CloudCallParams params = new CloudCallParams().put("order_id", object.optString("order_id"));
        fillCallParams(object, params);
        OperateProvider.getInstance().getCloudProvider().pay(params, result -> {
            if (result.success()) {
                handleCloudResult(result.data(), listener);
            } else {
                listener.onFinished(toPayStatusResult(result));
            }
        });
    }
}
