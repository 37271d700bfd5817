/*
 * Handles the cloud-path Alipay app channel: it requires params and order_id in the order reply,
 * forwards params to the cloud call with channel id 77, and turns the cloud's channel_result
 * string into a PayStatus through AliResultParser.
 */
package com.mivaria.operate.extension.platform;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.channel.AliResultParser;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class AliPayAppCloud extends CloudPayImpl {

    public AliPayAppCloud() {
    }

    @Override
    public boolean checkParams(JSONObject response) {
        return new JSONLint().notEmpty("params").notEmpty("order_id")
                .on(response);
    }

    @Override
    public void fillCloudParams(JSONObject rawParams, CloudCallParams cloudParams) {
        String params = rawParams.optString("params");
        AlLog.v("[CLOUD] get alipay params: %s", params);
        // The id is parsed from a literal string, so it is stored as the int 77, not as a string.
        cloudParams.put("channel_id", Integer.parseInt("77"));
        cloudParams.put("channel_params", params);
    }

    @Override
    public void parseResult(JSONObject cloudResult, AlListener<PayStatus> listener) {
        listener.onFinished(AliResultParser.parse(cloudResult.optString("channel_result")));
    }
}
