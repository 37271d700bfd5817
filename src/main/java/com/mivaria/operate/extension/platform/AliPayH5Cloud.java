/*
 * Handles the cloud-path Alipay H5 channel, registered under key "71". The order reply must carry
 * a non-empty url and order_id, and that url is what goes to the cloud call.
 */
package com.mivaria.operate.extension.platform;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.channel.AliResultParser;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class AliPayH5Cloud extends CloudPayImpl {

    public AliPayH5Cloud() {
    }

    @Override
    public boolean checkParams(JSONObject response) {
        return new JSONLint().notEmpty("url").notEmpty("order_id").on(response);
    }

    @Override
    public void fillCloudParams(JSONObject rawParams, CloudCallParams cloudParams) {
        String url = rawParams.optString("url");
        AlLog.v("[CLOUD] get alipay params: %s", url);
        // The url goes out as channel_params with channel id 77, and the cloud result is parsed by
        // the same AliResultParser used by the app variant.
        cloudParams.put("channel_id", Integer.parseInt("77"));
        cloudParams.put("channel_params", url);
    }

    @Override
    public void parseResult(JSONObject cloudResult, AlListener<PayStatus> listener) {
        listener.onFinished(AliResultParser.parse(cloudResult.optString("channel_result")));
    }
}
