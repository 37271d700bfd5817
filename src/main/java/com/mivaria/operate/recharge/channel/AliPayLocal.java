/*
 * Local Alipay channel: posts the order with a "body" field from the provider config, then runs
 * the Alipay SDK PayTask on a new thread and hands its result string back through a Handler to the
 * thread that called doPay. There the result is parsed by AliResultParser, a code 3 result is
 * reported as an invoke event, the recharge event is reported, and the listener is called.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

class AliPayLocal extends AbsPayImpl {

    /**
     * Used in the invoke report tag, giving "pay.third.77.invoke_api".
     */
    public static final String CHANNEL_ID = "77";

    /**
     * The only message what value the handler acts on.
     */
    public static final int MSG_RESULT = 1;

    @Override
    public boolean isOrderValid(JSONObject object) {
        return new JSONLint()
                .notEmpty("params")
                .notEmpty("order_id")
                .on(object);
    }

    @Override
    public Map<String, String> getExtraParams() {
        ConfigModel configModel = OperateProvider.getInstance().config();
        // configModel.orderInfo must be non-null here; its body becomes the "body" extra post
        // field.
        return new ChainedMap<String, String>()
                .chain("body", configModel.orderInfo.body);
    }

    @Override
    public void doPay(final Activity activity, JSONObject object, final AlListener<PayStatus> listener) {
        // Closes the loading dialog before the SDK takes over; otherwise finish would close it
        // only after the payment returns.
        dismissDialog();
        final String paramsStr = object.optString("params");
        // Created on the calling thread, so that thread needs a Looper; the callback then runs
        // there instead of on the worker thread.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_RESULT) {
                    AlResult<PayStatus> result = AliResultParser.parse((String) msg.obj);
                    // Only code 3 results are reported, with the raw params and the parsed
                    // message.
                    if (result.code() == 3) {
                        reportInvoke(result.code(), paramsStr, result.message());
                    }

                    DistReporter.reportRechargeEvent(getOrder(), result.code());
                    listener.onFinished(result);
                }
                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing in the base Handler.
                return false;
            }
        });

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                AlLog.v("AliPay pay will start: %s", alipay.getVersion());
                // PayTask.pay blocks until the payment ends, which is why it runs on its own
                // thread; true asks the SDK to show its loading UI.
                String result = alipay.pay(paramsStr, true);
                AlLog.v("AliPay(%s) result: %s", alipay.getVersion(), result);
                Message msg = handler.obtainMessage();
                msg.what = MSG_RESULT;
                msg.obj = result;
                msg.sendToTarget();
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Sends an exception-report event carrying the tag, the params, and the parsed code and
     * message.
     */
    public final void reportInvoke(int code, String params, String msg) {
        String tag = String.format("pay.third.%s.invoke_api", CHANNEL_ID);
        new OpeExpReport()
                .event(tag)
                .setData(params)
                .setMessage(msg)
                .setCode(code)
                .report();
    }
}
