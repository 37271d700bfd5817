/*
 * Drives one web-started payment at a time and reports results back to the page. pay parses the
 * order JSON, resets state, picks an implementation through AbsPayImpl.createImpl and forwards the
 * outcome to the Listener, registering an activity lifecycle callback when the code is 2. On each
 * resume of the host activity while resultCode is not 0, inquire queries the order status and
 * reports it through onInquiryResult, unregistering the callback on success. createListener adapts
 * both callbacks into JavaScript calls on an AlWebView.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONStringer;

public class PlatformPay {

    /**
     * Last known outcome: -1 after pay resets, then the pay code for non-2 results and the inquiry
     * code after each inquiry. Once it is 0, resumes stop triggering inquiries.
     */
    public int resultCode;
    /**
     * Blocks overlapping inquiries; it is set before the query starts and cleared in the query's
     * callback.
     */
    public boolean paying;
    public PlatformOrder order;
    public Listener listener;
    public ActivityLifecycle lifecycleCallback;

    public final void inquire(Activity activity) {

        // Returns at once while a query is running.
        if (paying) {
            return;
        }

        paying = true;

        final ProgressDialog loading = ProgressDialog
                .show(activity, Res.string("thee_ope_pay_inquiring"));

        AlListener<PayStatus> payInquiry = (result) -> {
            AlLog.v("///////*******: %s", result);
            resultCode = result.code();

            // Code 0 reports success and unregisters the resume callback. Code 2 also reports
            // success but keeps the callback, so the next resume queries again, and any other code
            // reports failure with the inquiry's message.
            if (resultCode == 0) {
                notifyResult(true, 0,
                        Res.getString(Res.string("thee_ope_pay_status_success_subject")));
                unregisterLifecycle(activity);
            } else if (resultCode == 2) {
                notifyResult(true, 2,
                        Res.getString(Res.string("thee_ope_pay_status_processing_subject")));
            } else {
                notifyResult(false, resultCode, result.message());
            }

            loading.dismiss();
            paying = false;
        };

        // Uses the order's current id, which AbsPayImpl.pay replaces with the server's order_id
        // before doPay.
        new OrderInquiry(order.getOrderId(), payInquiry).query();
    }

    public final void registerLifecycle(Activity host) {
        lifecycleCallback = new ActivityLifecycle() {
            @Override
            public void onActivityResumed(Activity activity) {
                super.onActivityResumed(activity);

                // The identity check makes resumes of other activities in the application do
                // nothing.
                if (host == activity && resultCode != 0) {
                    inquire(activity);
                }
            }
        };

        // The callback is registered on the Application, so it stays active until
        // unregisterLifecycle or release removes it.
        host.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    public final void unregisterLifecycle(Activity activity) {
        // Does nothing when nothing is registered; clearing the field lets registerLifecycle start
        // fresh.
        if (lifecycleCallback != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
            lifecycleCallback = null;
        }
    }

    public void pay(Activity activity, String data, Listener listener) {

        AlLog.v("[FAB] receive js pay request: %s", data);

        // Each call starts clean: a new order, no running inquiry, resultCode -1, any previous
        // resume callback removed and the old listener dropped.
        order = new PlatformOrder(data);
        paying = false;
        resultCode = -1;
        unregisterLifecycle(activity);
        this.listener = null;

        AlLog.v("[FAB] create order from js args: %s", order);

        int code = order.validate();
        // Only a validate code of 0 goes on; any other code is shown as a toast and no listener is
        // called.
        if (code == 0) {
            this.listener = listener;
            AbsPayImpl payImpl = AbsPayImpl.createImpl(order.getChannel(), order.getAmount());

            // Captured before paying, so onPayResult carries the id as it was at this point, even
            // though the pay flow later replaces the order's id with the server's.
            final String outTradeNo = order.getOrderId();

            if (payImpl != null) {
                payImpl.startPay(activity, order, result -> {
                    int payCode = result.code();
                    this.listener.onPayResult(result.success(), payCode, result.message(),
                            outTradeNo);

                    // Code 2 registers the resume callback and leaves resultCode at -1, so the
                    // first return to the activity triggers inquire. Any other code is stored and
                    // ends the flow.
                    if (payCode == 2) {
                        registerLifecycle(activity);
                    } else {
                        resultCode = payCode;
                    }
                });
            } else {
                // createImpl returned null, so the page gets code 3 with a no-channel message.
                this.listener.onPayResult(false, 3,
                        Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel")),
                        outTradeNo);
            }

        } else {
            ActivityExt.toast(code);
        }
    }

    public void release(Activity activity) {
        unregisterLifecycle(activity);
    }

    public static void resumeInquire(PlatformPay payCenter, Activity activity) {
        payCenter.inquire(activity);
    }

    public static int getResultCode(PlatformPay payCenter) {
        return payCenter.resultCode;
    }

    public final void notifyResult(boolean success, int code, String msg) {
        // Sends the inquiry outcome through onInquiryResult together with the order's current id.
        listener.onInquiryResult(success, code, msg, order.getOrderId());
    }

    public static Listener createListener(AlWebView alWebView,
            final String jsMethod,
            final String jsProgressMethod) {

        return new Listener() {
            @Override
            public void onPayResult(boolean success, int code, String message,
                    String orderId) {
                invokeJs(jsMethod, success, code, message, orderId);
            }

            @Override
            public void onInquiryResult(boolean success, int code, String message,
                    String orderId) {
                invokeJs(jsProgressMethod, success, code, message, orderId);
            }

            private void invokeJs(String jsMethod, boolean success, int code, String message,
                    String orderId) {
                // Nothing is sent when there is no web view or no method name, so an empty
                // progress method name turns off inquiry updates.
                if (alWebView == null || TextUtils.isEmpty(jsMethod)) {
                    return;
                }

                JSONStringer json = new JSONStringer();

                try {
                    json.object()
                            .key("success").value(success)
                            .key("code").value(code)
                            .key("message").value(message)
                            .key("orderId").value(orderId)
                            .endObject();

                    // The page receives one JSON object argument, for example
                    // {"success":false,"code":3,"message":"...","orderId":"A1"}.
                    alWebView.invokeJsMethod(jsMethod, json.toString());
                } catch (JSONException e) {
                    // ignored
                }
            }
        };
    }

    public interface Listener {
        // result of the pay call itself
        void onPayResult(boolean success, int code, String message, String orderId);

        // result of the order inquiry after returning to the page
        void onInquiryResult(boolean success, int code, String message, String orderId);
    }
}
