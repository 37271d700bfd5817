/*
 * Cloud WeChat H5 channel: forwards the reply's "url" as the channel parameters with channel id 54
 * and, whatever the cloud returns, reports code 2 as a successful "processing" status, so the
 * final outcome is not known when the listener runs.
 */
package com.mivaria.operate.recharge.channel;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class WechatH5Cloud extends CloudPayImpl {

    @Override
    public void fillCallParams(JSONObject object, CloudCallParams callParams) {
        // optString gives "" if "url" is missing, and that empty value is forwarded as the channel
        // parameters.
        String url = object.optString("url");
        AlLog.v("[CLOUD] get wechat h5 scheme: %s", url);
        callParams.put("channel_id", Integer.parseInt("54"));
        callParams.put("channel_params", url);
    }

    @Override
    public void handleCloudResult(JSONObject result, AlListener<PayStatus> listener) {
        // The result JSON is not read; success with code 2 means the payment is still in progress.
        listener.onFinished(toPayStatusResult(new AlResult<>(2, true,
                Res.string("thee_ope_pay_status_processing_details"))));
    }
}
