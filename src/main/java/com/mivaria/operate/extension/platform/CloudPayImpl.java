/*
 * Pays a page's order through the cloud provider. The call carries the backend's order_id and the
 * fields a subclass adds from the order info. A successful answer is handed to the subclass to
 * parse. A failed one finishes the listener with its converted status.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;

import org.json.JSONObject;

/**
 * A page's order paid by the cloud client, as the recharge's cloud channels do.
 */
abstract class CloudPayImpl extends AbsPayImpl {

    public abstract void fillCloudParams(JSONObject rawParams, CloudCallParams cloudParams);

    /**
     * Only reached on success, and it must finish the listener itself; doPay does not.
     */
    public abstract void parseResult(JSONObject cloudResult, AlListener<PayStatus> listener);

    @Override
    public void doPay(Activity activity, PlatformOrder entity, JSONObject orderInfo, AlListener<PayStatus> listener) {
        CloudCallParams params = new CloudCallParams().put("order_id", entity.getOrderId());
        fillCloudParams(orderInfo, params);
        OperateProvider.getInstance().getCloudProvider().pay(params, result -> {
            if (result.success()) {
                parseResult(result.data(), listener);
            } else {
                listener.onFinished(toPayStatus(result));
            }
        });
    }
}
