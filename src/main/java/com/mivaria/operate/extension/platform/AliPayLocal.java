/*
 * Handles the local Alipay channel by running the Alipay SDK's PayTask on a worker thread and
 * returning its result through a Handler. doPay first dismisses the base class's progress dialog
 * and starts the blocking pay call off the calling thread. The raw result string is then posted as
 * MSG_PAY_RESULT, and the handler parses it, reports code-3 failures and calls the listener.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.channel.AliResultParser;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class AliPayLocal extends AbsPayImpl {

    public static final int MSG_PAY_RESULT = 1;

    public AliPayLocal() {
    }

    @Override
    public boolean checkParams(JSONObject response) {
        return new JSONLint().notEmpty("params").notEmpty("order_id")
                .on(response);
    }

    @Override
    public void doPay(final Activity activity, PlatformOrder entity, JSONObject orderInfo,
            final AlListener<PayStatus> listener) {

        dismissProgress();

        final String params = orderInfo.optString("params");

        // Built with the Looper-less constructor, the Handler binds to the calling thread's
        // Looper, so doPay must run on a thread that has one or the constructor throws.
        final Handler handler = new Handler(msg -> {
            if (msg.what == MSG_PAY_RESULT) {
                AlResult<PayStatus> payStatus = AliResultParser.parse((String) msg.obj);

                // Only code 3 is sent as an exception event; other non-success codes reach the
                // listener without a report.
                if (payStatus.code() == 3) {
                    reportFailure(payStatus.code(), params, payStatus.message());
                }

                listener.onFinished(payStatus);
            }

            // Returning false lets the Handler's own handleMessage run too, which does nothing
            // further for a plain Handler.
            return false;
        });

        new Thread(() -> {
            final PayTask alipay = new PayTask(activity);

            AlLog.v("AliPay pay will start: %s", alipay.getVersion());

            // pay blocks until the SDK returns, which is why it runs on its own thread instead of
            // the caller's.
            String result = alipay.pay(params, true);

            AlLog.v("AliPay(%s) result: %s", alipay.getVersion(), result);

            handler.obtainMessage(MSG_PAY_RESULT, result).sendToTarget();
        }).start();
    }

    public final void reportFailure(int code, String params, String message) {
        // The event name embeds the channel code, giving pay.third.77.invoke_api, and carries the
        // order params and the parsed message.
        new OpeExpReport().event(String.format("pay.third.%s.invoke_api", "77"))
                .setData(params)
                .setMessage(message)
                .setCode(code)
                .report();
    }
}
