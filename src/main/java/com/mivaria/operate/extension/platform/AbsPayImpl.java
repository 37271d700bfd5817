/*
 * Holds the shared base for payment channel implementations and the factory that picks one.
 * createImpl chooses a concrete class by channel code from one of three maps, depending on a zero
 * charge, cloud-game mode and the cloud access mode. A caller then runs startPay, which checks the
 * network and prepare(), then pay. pay shows progress, posts the order through OrderPoster, checks
 * the reply with the subclass's checkParams and hands it to doPay. finishPay converts the result
 * to PayStatus, delivers it and dismisses the dialog held in progressDialog.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.cloud.CloudConfig;
import com.mivaria.operate.cloud.CloudProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

import org.json.JSONObject;

abstract class AbsPayImpl {

    /**
     * Looked up by createImpl when the game is not a cloud game.
     */
    public static final ChainedMap<String, Class<? extends AbsPayImpl>> localPayImpls = new ChainedMap<String, Class<? extends AbsPayImpl>>()
            .chain("54", WechatH5Local.class)
            .chain("77", AliPayLocal.class);

    /**
     * Looked up when the cloud access mode is 1; it is the only map with an entry for "71".
     */
    public static final ChainedMap<String, Class<? extends AbsPayImpl>> cloudPayImpls = new ChainedMap<String, Class<? extends AbsPayImpl>>()
            .chain("54", WechatH5Cloud.class)
            .chain("71", AliPayH5Cloud.class)
            .chain("77", AliPayAppCloud.class);

    /**
     * Looked up when the cloud access mode is 2.
     */
    public static final ChainedMap<String, Class<? extends AbsPayImpl>> rawPayImpls = new ChainedMap<String, Class<? extends AbsPayImpl>>()
            .chain("54", WechatH5Raw.class)
            .chain("77", AliPayRaw.class);

    /**
     * A charge of exactly 0.0 always yields ZeroPayImpl, whatever the channel code. Otherwise a
     * cloud game with a null config gives null, mode 1 uses cloudPayImpls, mode 2 uses rawPayImpls
     * and any other mode gives null, while non-cloud play uses localPayImpls. For example, code
     * "71" with charge 6.0 in cloud mode 1 gives AliPayH5Cloud, so callers must handle a null
     * result.
     */
    public static AbsPayImpl createImpl(String channelCode, double charge) {

        AbsPayImpl payImpl;

        // nothing to charge
        if (charge == 0.0d) {
            payImpl = new ZeroPayImpl();
        } else if (OperateProvider.getInstance().isCloudGame()) {
            // cloud access
            CloudProvider cloudProvider = OperateProvider.getInstance().getCloudProvider();
            CloudConfig cloudConfig = cloudProvider.getConfig();
            AlLog.v("[Cloud] create pay impl, client: %s, config: %s", cloudProvider.getClient(),
                    cloudConfig);

            // With no config, no map can be chosen; PlatformPay treats the resulting null as "no
            // channel".
            if (cloudConfig == null) {
                payImpl = null;
            } else {
                // 1: cloud service channels, 2: raw channels
                switch (cloudProvider.getConfig().getAccessMode()) {
                    case 1:
                        payImpl = Reflect.newInstance(cloudPayImpls.get(channelCode));
                        break;

                    case 2:
                        payImpl = Reflect.newInstance(rawPayImpls.get(channelCode));
                        break;

                    default:
                        payImpl = null;
                }
            }
        } else {
            // local access
            payImpl = Reflect.newInstance(localPayImpls.get(channelCode));
        }

        return payImpl;
    }

    /**
     * Shared by showProgress, dismissProgress and subclasses; null means no dialog has been
     * created or the last one was dismissed.
     */
    public ProgressDialog progressDialog;

    public AbsPayImpl() {

    }

    /**
     * Creates the dialog once and afterwards reuses it, showing it again if it is hidden, so
     * repeated calls do not open a second dialog.
     */
    public final void showProgress(Activity activity) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity,
                    Res.string("thee_ope_loading"));
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public final void dismissProgress() {
        // Only a showing dialog is dismissed and cleared, so a hidden one stays referenced for
        // showProgress to reuse. An exception from dismiss is swallowed and leaves the field set.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ignored) {
            }
        }
    }

    public abstract boolean checkParams(JSONObject response);

    /**
     * Hook for subclass preconditions; the default always succeeds.
     */
    public AlResult<Void> prepare() {
        return AlResult.OK;
    }

    public final AlResult<Void> checkOrder(PlatformOrder entity) {

        // With no network, the result is code 184 with a no-connection message, and prepare is not
        // called; a failed prepare result is returned unchanged.
        if (!AlChecker.isNetworkValid()) {
            return new AlResult<>(184, false, Res
                    .string("thee_network_error_no_connection"));
        }

        AlResult<Void> checkRet = prepare();

        if (!checkRet.success()) {
            return checkRet;
        }

        return AlResult.OK;
    }

    public abstract void doPay(Activity activity, PlatformOrder entity,
            JSONObject orderInfo, AlListener<PayStatus> listener);

    public void requestOrder(Activity activity, PlatformOrder entity, final AlListener<JSONObject> listener) {

        new OrderPoster().post(activity, entity, result -> {

            if (result.success()) {
                final JSONObject orderInfo = result.data();

                // The reply is accepted when the subclass's checkParams passes, or when the code
                // is -3088 even if checkParams fails. Any other successful reply becomes code 3
                // with a data-error message.
                if (checkParams(orderInfo) || result.code() == -3088) {
                    listener.onFinished(result);
                } else {
                    listener.onFinished(new AlResult<>(3, false, Res
                            .string("thee_ope_pay_status_failed_details_e_data")));
                }
            } else {
                // A failed post becomes code 3 but keeps its own message.
                listener.onFinished(new AlResult<>(3, false,
                        result.message()));
            }
        });
    }

    public void pay(Activity activity, PlatformOrder entity, final AlListener<PayStatus> listener) {
        showProgress(activity);

        requestOrder(activity, entity, result -> {
            if (result.success()) {
                JSONObject orderInfo = result.data();

                // The server's order_id replaces the entity's id before doPay, so code that reads
                // the same entity later, such as PlatformPay's inquiry, sees the server's id.
                entity.setOrderId(orderInfo.optString("order_id"));

                doPay(activity, entity, orderInfo, result1 -> finishPay(result1, listener));
            } else {
                // A failure skips doPay but still goes through finishPay, so the progress dialog
                // is dismissed.
                finishPay(result, listener);
            }
        });
    }

    public final AlResult<PayStatus> toPayStatus(AlResult<?> result) {
        // Builds a PayStatus from the result's code and message and pairs it with the original
        // result.
        return new AlResult<>(result, new PayStatus(result.code()).setMessage(result.message()));
    }

    public final void finishPay(AlResult<?> result, AlListener<PayStatus> listener) {
        // The listener is notified before the dialog is dismissed.
        listener.onFinished(toPayStatus(result));
        dismissProgress();
    }

    public final void startPay(Activity activity, PlatformOrder entity,
            final AlListener<PayStatus> listener) {

        // If validation fails, the method only shows a toast and returns; the listener is not
        // called in that case.
        AlResult<Void> checkRet = checkOrder(entity);

        if (!checkRet.success()) {
            ActivityExt.toast(checkRet.message());
            return;
        }

        pay(activity, entity, listener);
    }
}
