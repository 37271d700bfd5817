/*
 * Wraps the ByteDance conversion SDK: it initializes the SDK from the SEM config, forwards
 * register and purchase events, and fetches an OAID on a background thread. Each reporting entry
 * point first checks isReportEnabled and returns early when it is true. A successful purchase is
 * parked in pendingOrder. When the SDK's lifecycle callback confirms the "purchase" event was
 * sent, that order goes on to ChannelReport and the slot is cleared. Failed purchases and init
 * failures clear the slot.
 */
package com.mivaria.operate.report.dist;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.bytedance.ads.convert.flat.k.a;
import com.bytedance.ads.convert.flat.k.b;
import com.bytedance.ads.convert.flat.k.d;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.report.ChannelReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.track.Tracker;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BDReporter {
  public static final String EVENT_PURCHASE = "purchase";
  public static final int OA_ID_TIMEOUT_MS = 3000;

  /**
   * Single-slot hand-off between reportPurchase and the SDK send-success callback. volatile makes
   * a write on one thread visible to the callback's thread. A newer purchase replaces an older
   * parked one.
   */
  public static volatile OrderModel pendingOrder;

  public static OrderModel getPendingOrder() {
    return pendingOrder;
  }

  // true when reporting is not switched on in the SEM config and should be skipped
  public static boolean isReportEnabled() {
    final ConfigModel configModel = OperateProvider.getInstance().config();
    // A missing config or semConfig also returns true, so callers skip all BD work.
    if (configModel != null && configModel.semConfig != null) {
      return !configModel.semConfig.enabled;
    }
    return true;
  }

  public static OrderModel setPendingOrder(OrderModel order) {
    return pendingOrder = order;
  }

  public static void fetchOaId(Context context, AlListener<String> listener) {
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                final b ttOAConvert = new b(new b.a(context));
                try {
                  String oaid = null;

                  // The compareAndSet on e lets only the first caller submit work into f. f is
                  // then waited on for at most OA_ID_TIMEOUT_MS. A timeout or any other Throwable
                  // goes to the catch, which cancels f and delivers code 3.
                  if (ttOAConvert.e.compareAndSet(false, true))
                    ttOAConvert.f =
                        com.bytedance.ads.convert.flat.o.a.b.b()
                            .submit(new a(ttOAConvert));

                  if (ttOAConvert.g == null && ttOAConvert.f != null) {
                    d BDOaidInfo =
                        ttOAConvert.f.get(OA_ID_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    AlLog.v(
                        "[BD-CONVERTOR] BD-SDK oaId: %s",
                        BDOaidInfo == null ? "" : BDOaidInfo.a);
                    // Only a non-empty value counts as success. An empty value, a null result, or
                    // a non-null g falls through to the code-3 failure below.
                    if (BDOaidInfo != null && !TextUtils.isEmpty(BDOaidInfo.a)) {
                      oaid = BDOaidInfo.a;
                      deliver(new AlResult<>(AlResult.OK, oaid));
                      return;
                    }
                  }
                  deliver(new AlResult<>(3, false, "bdOaId:" + "fail to get tt oaId"));
                } catch (Throwable e) {
                  if (ttOAConvert.f != null) {
                    ttOAConvert.f.cancel(true);
                  }
                  if (ttOAConvert.g != null) {
                    ttOAConvert.g.h = e.getMessage();
                  }
                  AlLog.v("[BD-CONVERTOR] get tt oaId error: %s", e.getMessage());
                  deliver(new AlResult<>(3, false, "bdOaId:" + e.getMessage()));
                }
              }

              private void deliver(final AlResult<String> result) {
                // The listener is called through AlContext.mainHandler rather than directly on
                // this worker thread.
                AlContext.mainHandler.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        listener.onFinished(result);
                      }
                    });
              }
            })
        .start();
  }

  public static void initSdk(Activity activity) {
    if (isReportEnabled()) return;

    // Reached only when isReportEnabled returned false, which requires both config() and semConfig
    // to be non-null, so they are not checked again here.
    ConfigModel.SemConfig config = OperateProvider.getInstance().config().semConfig;
    AlLog.v("[BD-CONVERTOR] ####### init BD sdk with config: %s(ttOAIDEnabled)", config.ttOAIDEnabled);

    BDConvertConfig BDConvertConfig = new BDConvertConfig();

    // send the launch event automatically
    BDConvertConfig.setAutoSendLaunchEvent(true);
    BDConvertConfig.setEnableLog(AlLog.debuggable());

    // report session start events
    BDConvertConfig.setPlaySessionEnable(true);
    if (config.ttOAIDEnabled) {
      // let the BD sdk fetch the OAID itself
      BDConvertConfig.setEnableOAID(true);
    } else {
      // supply our own OAID to the BD sdk
      BDConvertConfig.setCustomOaidCallback(
          () -> {
            // Evaluated when the SDK invokes the callback, so it returns whatever deviceInfo holds
            // at that moment rather than at init time.
            String oaid = OperateProvider.getInstance().deviceInfo().getOaId();
            AlLog.v("[BD-CONVERTOR] set custom oaid for BD sdk: %s", oaid);
            return oaid;
          });

      // disable the sdk's own OAID fetching
      BDConvertConfig.setEnableOAID(false);
    }

    // supply our own android id to the BD sdk
    BDConvertConfig.setCustomAndroidIDCallback(() -> OperateProvider.getInstance().deviceInfo().getAndroidId());

    BDConvertConfig.setLifecycleCallback(
        new BDConvertLifecycleCallback() {
          @Override
          public void onInitSuccess() {
            AlLog.v("[BD-CONVERTOR] init success");
          }

          @Override
          public void onInitFailure(int reason, Throwable throwable) {
            AlLog.v("[BD-CONVERTOR] init failure, reason: %d, cause: %s", reason, throwable);
            // Clears the parked order so it is not handed to ChannelReport.
            setPendingOrder(null);
          }

          @Override
          public void onEventSendSuccess(String label, String requestId) {
            AlLog.v(
                "[BD-CONVERTOR] event send success, event: %s, requestId: %s", label, requestId);

            // Only the purchase label triggers the channel report; other labels are just logged.
            if (EVENT_PURCHASE.equals(label)) {
              ChannelReport.reportRecharge(getPendingOrder());
              setPendingOrder(null);
            }
          }

          @Override
          public void onEventSendFailure(
              String label, int reason, String requestId, Throwable throwable) {
            AlLog.v(
                "[BD-CONVERTOR] event send failure, event: %s, reason: %d, requestId: %s, cause: %s",
                label, reason, requestId, throwable);
          }

          @Override
          public void onOtherError(int reason, Throwable throwable) {
            AlLog.v("[BD-CONVERTOR] other error, reason: %d, cause: %s", reason, throwable);
          }
        });

    BDConvert.INSTANCE.init(activity.getApplicationContext(), BDConvertConfig, activity);
    // Committed right after the init call rather than from onInitSuccess.
    Tracker.make("mailiang_active").put("additional_information", "头条").commit();
  }

  public static void reportRegister(boolean firstStart) {
    if (isReportEnabled()) return;

    // Register is sent only on first start; later starts send nothing from here.
    if (firstStart) {
      // bytedance
      AlLog.v("[BD-CONVERTOR] ####### onEventRegister");
      ConvertReportHelper.onEventRegister("phone", true);
    }
  }

  public static void reportPurchase(
      final OrderModel order, int thirdRet, String channel, int money) {
    if (isReportEnabled()) return;

    AlLog.v("[BD-CONVERTOR] ####### onPurchase, totalMoney: " + money);
    // Only a successful purchase (thirdRet 0) is parked for ChannelReport. A failure clears the
    // slot, though the SDK still receives the event with its success flag false.
    if (thirdRet == 0) {
      setPendingOrder(order);
    } else {
      setPendingOrder(null);
    }
    // DistReporter passes getTotalMoney() as money here, not the fen value it gives GDTReporter.
    ConvertReportHelper.onEventPurchase(
        "game_item", order.getCommodity(), "", 1, channel, "¥", thirdRet == 0, money);
    Tracker.make("mailiang_recharge")
        .put("total_money", money)
        .put("result", thirdRet == 0)
        .put("pay_method", order.getPayType())
        .put("additional_information", "头条")
        .put("additional_information_2", order.getOrderId())
        .commit();
  }
}
