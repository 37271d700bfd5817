package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * Wechat app
 */
class WechatH5Local extends AbsPayImpl {

    public static final String WECHAT_SCHEME = "weixin://";

    public WechatH5Local() {
    }

    @Override
    public boolean checkParams(JSONObject params) {
        // Both keys must be present and non-empty, so doPay can read url without checking it
        // again.
        return new JSONLint().notEmpty("order_id").notEmpty("url").on(params);
    }

    @Override
    public AlResult<Void> prepare() {
        // When Device.isOhNext() is true the install check is skipped and preparation succeeds;
        // otherwise a missing app yields code 3, not successful, with a localized not-installed
        // message.
        if (Device.isOhNext()) {
            return AlResult.OK;
        }
        if (AlChecker.isWechatInstalled()) {
            return AlResult.OK;
        }
        return new AlResult<>(3, false, Res.string("thee_ope_pay_impl_wechat_not_installed"));
    }

    @Override
    public void doPay(Activity activity, PlatformOrder orderInfo, JSONObject results, AlListener<PayStatus> listener) {
        String h5Link = results.optString("url");
        AlLog.v("*********: load wechat h5 url: %s", h5Link);

        if (h5Link.startsWith(WECHAT_SCHEME)) {
            launchWechat(activity, h5Link, listener);
        } else {
            AlResult<PayStatus> status = toPayStatus(
                    new AlResult<Void>(3, false, Res.string("thee_ope_pay_impl_wechat_error_miss_protocol"))
            );
            listener.onFinished(status);
        }

        // The progress indicator is dismissed on both branches, after the listener has already
        // received its status.
        dismissProgress();
    }

    public final void launchWechat(Activity activity, String h5Link, AlListener<PayStatus> listener) {
        // The intent is created outside the try so the catch block can pass it to
        // reportLaunchError.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(h5Link));

            // startActivity throws when no activity handles the intent, for example when the
            // pinned package is absent, and the catch then reports the not-launched error.
            activity.startActivity(intent);

            AlContext.Options options = AlContext.options();
            activity.overridePendingTransition(options.startInAnim, options.startOutAnim);

            // Success here only means the app was started, not that payment completed, so the
            // listener gets a processing status.
            AlResult<Void> r = new AlResult<Void>(2, true,
                    Res.string("thee_ope_pay_status_processing_details"));

            listener.onFinished(toPayStatus(r));
        } catch (Exception e) {
            AlResult<PayStatus> status = toPayStatus(
                    new AlResult<Void>(3, false, Res.string("thee_ope_pay_impl_wechat_not_launched"))
            );

            listener.onFinished(status);

            reportLaunchError(e, intent);
        }
    }

    public final void reportLaunchError(Exception e, Intent intent) {
        // getExtras returns null when the intent carries no extras, and String.valueOf then
        // reports the text null.
        Bundle extras = intent.getExtras();
        new OpeExpReport().event("pay.third.wechat.launch_app")
                .extra(String.valueOf(extras))
                .error(e.toString())
                .report();

        AlLog.e(e, "launch wechat app failed: %s", e.getMessage());
    }
}
