package com.mivaria.operate.recharge.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;

/**
 * Pays by opening the pay link of the order post in the app that takes it (WeChat for weixin://);
 * the result is then processing until the inquiry settles it.
 */
public abstract class WechatBase extends AbsPayImpl {

    @Override
    public AlResult<Void> checkOrder(OrderModel order) {
        if (Device.isOhNext() || AlChecker.isWechatInstalled()) {
            return AlResult.OK;
        }
        return new AlResult<>(3, false, Res.string("thee_ope_pay_impl_wechat_not_installed"));
    }

    /**
     * Opens the link: processing (2) when an app took it, failed (3) when none did.
     */
    public static AlResult<Void> open(Activity activity, String link) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            activity.overridePendingTransition(AlContext.options().startInAnim, AlContext.options().startOutAnim);
            return new AlResult<>(2, true, Res.string("thee_ope_pay_status_processing_details"));
        } catch (Exception e) {
            return new AlResult<>(3, false, Res.string("thee_ope_pay_impl_wechat_not_launched"));
        }
    }

    public final void openScheme(Activity activity, String scheme, AlListener<PayStatus> listener) {
        listener.onFinished(toPayStatusResult(open(activity, scheme)));
    }
}
