/*
 * Handles the cloud-path WeChat H5 channel: it accepts any order reply, forwards the reply's url
 * with channel id 54 to the cloud call, and does not parse what the cloud returns.
 */
package com.mivaria.operate.extension.platform;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class WechatH5Cloud extends CloudPayImpl {

    public WechatH5Cloud() {
    }

    @Override
    public boolean checkParams(JSONObject response) {
        // Always true, so requestOrder accepts every successful order reply without checking for
        // url or order_id.
        return true;
    }

    @Override
    public void fillCloudParams(JSONObject rawParams, CloudCallParams cloudParams) {
        String url = rawParams.optString("url");
        AlLog.v("[CLOUD] get wechat h5 scheme: %s", url);
        cloudParams.put("channel_id", Integer.parseInt("54"));
        cloudParams.put("channel_params", url);
    }

    @Override
    public void parseResult(JSONObject cloudResult, AlListener<PayStatus> listener) {
        // Whatever the cloud returns, the listener gets code 2 marked as success, so PlatformPay
        // registers its resume check and the final outcome comes from the later order inquiry.
        listener.onFinished(toPayStatus(new AlResult<>(2, true,
                Res.string("thee_ope_pay_status_processing_details"))));
    }
}
