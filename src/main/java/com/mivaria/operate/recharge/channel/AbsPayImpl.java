/*
 * Base class for recharge channels: create picks an implementation by channel id and run mode, and
 * pay runs a fixed sequence of checks, order posting and the channel-specific doPay. pay runs
 * validate (network, checkOrder, checkParams), then the order mark check, then startPay. startPay
 * shows a loading dialog, posts the order through OrderPoster via postOrder, copies the returned
 * id and amounts onto the order, and hands the reply to doPay. Results from both posting and doPay
 * go through finish, which writes code and message into the shared PayStatus from ApiRecharge,
 * notifies the caller and dismisses the dialog.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.cloud.CloudConfig;
import com.mivaria.operate.cloud.CloudProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.recharge.order.OrderPoster;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbsPayImpl {

    /**
     * Maps channel id to implementation class when not running as a cloud game; the keys are the
     * strings create receives.
     */
    public static final ChainedMap<String, Class<? extends AbsPayImpl>> LOCAL_CHANNELS = new ChainedMap<String, Class<? extends AbsPayImpl>>()
            .chain("54", WechatH5Local.class)
            .chain("77", AliPayLocal.class);

    /**
     * Used by create for cloud games whose config access mode is 1; only this table has an entry
     * for "71".
     */
    public static final ChainedMap<String, Class<? extends AbsPayImpl>> CLOUD_CHANNELS = new ChainedMap<String, Class<? extends AbsPayImpl>>()
            .chain("54", WechatH5Cloud.class)
            .chain("71", AliPayH5Cloud.class)
            .chain("77", AliPayAppCloud.class);

    /**
     * Used for cloud games whose access mode is 2.
     */
    public static final ChainedMap<String, Class<? extends AbsPayImpl>> RAW_CHANNELS = new ChainedMap<String, Class<? extends AbsPayImpl>>()
            .chain("54", WechatH5Raw.class)
            .chain("77", AliPayRaw.class);

    /**
     * Shared by showLoading and dismissDialog; it is set to null only after a successful dismiss,
     * so the next showLoading builds a new dialog.
     */
    public ProgressDialog progressDialog;

    /**
     * Checks run in this order: a zero-pay order always gets ZeroPayImpl, whatever the channel;
     * otherwise a cloud game chooses by access mode, and any other case uses the local table.
     */
    public static AbsPayImpl create(String channel) {
        if (ApiRecharge.getInstance().getOrder().isZeroPay()) {
            return new ZeroPayImpl();
        }

        if (OperateProvider.getInstance().isCloudGame()) {
            CloudProvider cloudProvider = OperateProvider.getInstance().getCloudProvider();
            CloudConfig config = cloudProvider.getConfig();
            AlLog.v("[Cloud] create pay impl, client: %s, config: %s", cloudProvider.getClient(), config);
            if (config != null) {
                // 1: cloud channels, 2: raw channels
                int mode = config.getAccessMode();
                if (mode == 1) {
                    return Reflect.newInstance(CLOUD_CHANNELS.get(channel));
                }
                if (mode == 2) {
                    return Reflect.newInstance(RAW_CHANNELS.get(channel));
                }
            }

            // Reached when the cloud config is null or its access mode is neither 1 nor 2, so
            // callers get no implementation.
            return null;
        }
        return Reflect.newInstance(LOCAL_CHANNELS.get(channel));
    }

    /**
     * Hook for subclasses; validate stops at the first failing result, so a failure here skips
     * checkParams.
     */
    public AlResult<Void> checkOrder(OrderModel order) {
        return AlResult.OK;
    }

    /**
     * Default check on the post reply; subclasses override it with the keys their doPay reads, for
     * example "params" instead of "url".
     */
    public boolean isOrderValid(JSONObject object) {
        return new JSONLint()
                .notEmpty("order_id")
                .notEmpty("url")
                .on(object);
    }

    /**
     * Filters the OrderPoster reply before startPay sees it: a failed request, a coupon amount
     * that is not valid, or a reply failing isOrderValid all become code 3 failures; the first
     * keeps the server message and the other two use string resources.
     */
    public void postOrder(final Activity activity, final OrderModel order, final AlListener<JSONObject> listener) {

        AlListener<JSONObject> alListener = new AlListener<JSONObject>() {
            @Override
            public void onFinished(AlResult<JSONObject> result) {

                if (result.success()) {

                    if (order.isCouponMoneyValid()) {
                        // Code -3088 passes even when the reply lacks the required keys; startPay
                        // then finishes directly with that code instead of calling doPay.
                        if (isOrderValid(result.data()) || result.code() == -3088) {
                            listener.onFinished(result);
                        } else {
                            listener.onFinished(new AlResult<>(3, false,
                                    Res.string("thee_ope_pay_status_failed_details_e_data")));
                        }
                    } else {
                        listener.onFinished(new AlResult<>(3, false,
                                Res.string("thee_ope_pay_status_failed_coupon_money_abnormal")));
                    }


                } else {
                     listener.onFinished(new AlResult<>(3, false, result.message()));
                }
            }
        };
        new OrderPoster().post(activity, order, getExtraParams(), alListener);
    }


    /**
     * Extra fields sent with the order post; empty by default, and AliPayLocal adds "body".
     */
    public Map<String, String> getExtraParams() {
        return new HashMap<>();
    }

    public final ApiRecharge getRecharge() {
        return ApiRecharge.getInstance();
    }

    public final PayStatus getPayStatus() {
        return getRecharge().getPayStatus();
    }

    public final OrderModel getOrder() {
        return getRecharge().getOrder();
    }

    /**
     * Only a showing dialog is dismissed; if dismiss throws, the field keeps the old dialog and
     * showLoading will reuse it.
     */
    public final void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Receives order.getParams() from validate; the default accepts any value.
     */
    public AlResult<Void> checkParams(String params) {
        return AlResult.OK;
    }

    /**
     * A failing validate only shows a toast and returns, so the listener is not called; an invalid
     * mark does call it, with code 5 and tips code 11 written into the shared PayStatus.
     */
    public final void pay(final Activity activity, final OrderModel order, final AlListener<PayStatus> listener) {

        AlResult<Void> result = validate(order);
        if (!result.success()) {
            ActivityExt.toast(result.message());
            return;
        }

        if (!order.isMarkValid()) {
            PayStatus status = getPayStatus()
                    .setCode(5)
                    .setDetails(Res.string("thee_ope_pay_status_failed_mark_abnormal_details"))
                    .setTips(Res.string("thee_ope_pay_status_failed_mark_abnormal_tips"), 11);
            AlResult<PayStatus> pre = new AlResult<>(5, false,
                    Res.string("thee_ope_pay_status_failed_mark_abnormal_details"), status);
            listener.onFinished(pre);
            return;
        }
        startPay(activity, order, listener);
    }

    /**
     * Returns the first failure: no network gives code 184, then checkOrder runs, then
     * checkParams.
     */
    public final AlResult<Void> validate(OrderModel order) {
        if (!AlChecker.isNetworkValid()) {
            return new AlResult<>(184, false,
                    Res.string("thee_network_error_no_connection"));
        }
        AlResult<Void> result = checkOrder(order);
        if (!result.success()) {
            return result;
        }
        AlResult<Void> paramsResult = checkParams(order.getParams());
        if (!paramsResult.success()) {
            return paramsResult;
        }
        return AlResult.OK;
    }

    /**
     * order.prepare() runs before posting, so the posted order carries the prepared state.
     */
    public void startPay(final Activity activity, final OrderModel order, final AlListener<PayStatus> listener) {
        showLoading(activity);
        order.prepare();
        postOrder(activity, order, new AlListener<JSONObject>() {
            @Override
            public void onFinished(AlResult<JSONObject> result) {
                if (result.success()) {
                    JSONObject object = result.data();
                    // optString, optInt and optDouble fall back to "", 0 and NaN when a key is
                    // missing, so a -3088 reply without these keys still overwrites the order
                    // fields.
                    order.setOrderId(object.optString("order_id"));
                    order.setTotalMoney(object.optInt("total_money"));
                    order.setTotalMoneyFloat(object.optDouble("total_money_float"));

                    if (result.code() == -3088) {
                        finish(result, listener);
                    } else {
                        doPay(activity, object, new AlListener<PayStatus>() {
                            @Override
                            public void onFinished(AlResult<PayStatus> payResult) {
                                finish(payResult, listener);
                            }
                        });
                    }
                } else {
                    finish(result, listener);
                }
                // Zero-pay orders are reported here after either outcome, with the post's result
                // code; AliPayLocal reports its own result when its payment completes.
                if (order.isZeroPay()) {
                    DistReporter.reportRechargeEvent(getRecharge().getOrder(), result.code());
                }
            }
        });
    }

    /**
     * Implementations deliver their result to this listener, and startPay passes it through
     * finish.
     */
    public abstract void doPay(Activity activity, JSONObject object, AlListener<PayStatus> listener);

    /**
     * The shared PayStatus gets the code and message before the listener runs, and the dialog is
     * dismissed only after the listener returns.
     */
    public final void finish(AlResult<?> result, AlListener<PayStatus> listener) {
        getPayStatus()
                .setCode(result.code())
                .setMessage(result.message());
        listener.onFinished(toPayStatusResult(result));
        dismissDialog();
    }

    /**
     * Creates the dialog once and re-shows the same instance on later calls while the field keeps
     * it.
     */
    public final void showLoading(Activity activity) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Builds a fresh PayStatus from the code and message, separate from the shared getPayStatus()
     * instance that finish updates.
     */
    public final AlResult<PayStatus> toPayStatusResult(AlResult<?> result) {
        return new AlResult<>(result, new PayStatus(result.code()).setMessage(result.message()));
    }
}
