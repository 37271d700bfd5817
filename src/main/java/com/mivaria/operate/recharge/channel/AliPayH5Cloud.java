/*
 * Cloud Alipay H5 channel: requires "url" and "order_id" in the order reply, forwards the url as
 * the channel parameters with channel id 77, and turns the cloud's "channel_result" string into a
 * pay status with AliResultParser.
 */
package com.mivaria.operate.recharge.channel;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class AliPayH5Cloud extends CloudPayImpl {

    @Override
    public boolean isOrderValid(JSONObject object) {
        return new JSONLint()
                .notEmpty("url")
                .notEmpty("order_id")
                .on(object);
    }

    @Override
    public void fillCallParams(JSONObject object, CloudCallParams callParams) {
        // The H5 payment address from the reply is passed on unchanged as the channel parameters.
        String url = object.optString("url");
        AlLog.v("[CLOUD] get alipay params: %s", url);
        callParams.put("channel_id", Integer.parseInt("77"));
        callParams.put("channel_params", url);
    }

    @Override
    public void handleCloudResult(JSONObject result, AlListener<PayStatus> listener) {
        // A missing "channel_result" reaches the parser as an empty string, because optString
        // falls back to "".
        listener.onFinished(AliResultParser.parse(result.optString("channel_result")));
    }
}
