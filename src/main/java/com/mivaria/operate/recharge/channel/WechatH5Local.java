package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class WechatH5Local extends WechatBase {

    public static final String WECHAT_SCHEME = "weixin://";

    @Override
    public void doPay(Activity activity, JSONObject object, AlListener<PayStatus> listener) {
        String scheme = object.optString("url");
        AlLog.v("*********: load wechat h5 scheme: %s", scheme);
        // A missing url becomes "" from optString and so also fails this prefix test.
        if (scheme.startsWith(WECHAT_SCHEME)) {
            openScheme(activity, scheme, listener);
        } else {
            AlResult<PayStatus> result = new AlResult<>(3, false,
                    Res.string("thee_ope_pay_impl_wechat_error_miss_protocol"));
            listener.onFinished(toPayStatusResult(result));
        }
        // Runs after either branch, so the dialog closes as soon as the scheme is handed off or
        // rejected.
        dismissDialog();
    }
}
