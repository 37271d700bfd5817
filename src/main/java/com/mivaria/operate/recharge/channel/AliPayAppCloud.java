/*
 * Cloud Alipay app channel: requires "params" and "order_id" in the order reply, forwards "params"
 * as the channel parameters with channel id 77, and turns the cloud's "channel_result" string into
 * a pay status with AliResultParser.
 */
package com.mivaria.operate.recharge.channel;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class AliPayAppCloud extends CloudPayImpl {

    @Override
    public boolean isOrderValid(JSONObject object) {
        return new JSONLint()
                .notEmpty("params")
                .notEmpty("order_id")
                .on(object);
    }

    @Override
    public void fillCallParams(JSONObject object, CloudCallParams callParams) {
        String params = object.optString("params");
        AlLog.v("[CLOUD] get alipay params: %s", params);
        // The channel id is sent as the integer 77, parsed from its string form.
        callParams.put("channel_id", Integer.parseInt("77"));
        callParams.put("channel_params", params);
    }

    @Override
    public void handleCloudResult(JSONObject result, AlListener<PayStatus> listener) {
        // optString yields "" when "channel_result" is missing, and that empty string is what the
        // parser receives.
        listener.onFinished(AliResultParser.parse(result.optString("channel_result")));
    }
}
