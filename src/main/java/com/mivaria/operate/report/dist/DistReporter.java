/*
 * Drives conversion reporting through GDTReporter, BDReporter and KSReporter. initWithConfig first
 * logs the device to sem-recordVidLog, then asks sem-config whether to proceed. initImpl then
 * starts all three SDKs after waiting once for an OAID. The static initialized flag is set only
 * when all three inits return without throwing. That flag gates reportLogin and
 * reportRechargeEvent, which fan each event out to the three reporters.
 */
package com.mivaria.operate.report.dist;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONObject;

public class DistReporter {
  public static final String TAG = "[DIST-CONVERTOR]";
  public static final int RESERVED_DELAY_MS = 800;
  public static final int OA_ID_DELAY_MS = 1000 * 5;
  public static final String FIRST_START_KEY = "KEY_FIRST_START";

  public static volatile boolean initialized;

  public static class SemConfigModel implements ResponseModel {
    public boolean switchOn;

    @Override
    public boolean isSuccess(int status, JSONObject jsonObject) {
      // Success needs HTTP 200, a body code of 0 (a missing code reads as -1 and fails), and a
      // result key.
      return status == 200
          && jsonObject != null
          && jsonObject.optInt("code", -1) == 0
          && jsonObject.has("result");
    }

    @Override
    public void parse(JSONObject jsonObject) {
      // A missing switch key reads as 0, giving switchOn false.
      int result = jsonObject.optInt("switch", 0);
      switchOn = (result == 1);
      AlLog.v("[DIST-CONVERTOR] SemConfigModel parse: switch=" + result + ", switchOn=" + switchOn);
    }
  }

  public static void reportDistInfo(Runnable onReported) {
    final String gameId = TheeOperate.getOptions().getGameId();
    final String vid = OperateProvider.getInstance().deviceInfo().getVid();
    final String channelId = OperateProvider.getInstance().deviceInfo().getChannelId();
    AlLog.v(
        TAG + " Reporting dist info, game_id: %s, vid: %s, channel_id: %s", gameId, vid, channelId);

    Request.post()
        .api(ApiProvider.buildUrl("sem-recordVidLog"))
        .body("game_id", gameId)
        .body("vid", vid)
        .body("channel_id", channelId)
        .body(OperateProvider.getInstance().commonParams())
        .execute(result -> onReported.run());
  }

  public static void runWhenOaIdReady(Runnable runnable) {
    // The OAID is checked once; after the 5000 ms wait the runnable runs even if the OAID is still
    // empty.
    if (TextUtils.isEmpty(OperateProvider.getInstance().deviceInfo().getOaId())) {
      AlLog.v(TAG + " OAId empty, delay %dms", OA_ID_DELAY_MS);
      AlContext.mainHandler.postDelayed(runnable, OA_ID_DELAY_MS);
    } else {
      runnable.run();
    }
  }

  public static void initImpl(Activity activity) {
    final Runnable initTask =
        () -> {
          try {
            GDTReporter.initSdk();
            BDReporter.initSdk(activity);
            KSReporter.initSdk();
            // Set only after all three inits return. If one throws, the later ones are skipped and
            // initialized stays false.
            initialized = true;
            AlLog.v(TAG + " SDK initialized");
          } catch (Exception e) {
            AlLog.e(TAG + " initImpl failed", e);
          }
        };
    AlLog.v(
        TAG + " start initImpl, android_id: %s, oaId: %s",
        OperateProvider.getInstance().deviceInfo().getAndroidId(),
        OperateProvider.getInstance().deviceInfo().getOaId());

    runWhenOaIdReady(initTask);
  }

  public static void initWithConfig(Activity activity) {
    reportDistInfo(
        () ->
            Request.post()
                .api(ApiProvider.buildUrl("sem-config"))
                .body(OperateProvider.getInstance().commonParams())
                .execute(
                    SemConfigModel.class,
                    result -> {
                      // Defaults to true, so a failed or empty config response still initializes
                      // the SDKs; only an explicit switch value other than 1 stops it.
                      boolean switchOn = true;
                      if (result.success() && result.data() != null) {
                        switchOn = result.data().switchOn;
                        AlLog.v(TAG + " config switch: %s", switchOn ? "ON" : "OFF");
                      } else {
                        AlLog.e(TAG + " get config failed: %s, fallback to init", result);
                      }
                      if (switchOn) {
                        initImpl(activity);
                      }
                    }));
  }

  public static void reportLogin() {
    if (!initialized) {
      AlLog.v(TAG + " not initialized, skip login report");
      return;
    }

    // Read before any delay, so a delayed task reports with the value seen here. The key is
    // cleared only after all three reporters return.
    final boolean firstStart = SdkPreference.get(FIRST_START_KEY, true);

    final Runnable loginTask =
        () -> {
          GDTReporter.reportLogin(firstStart);
          // bytedance
          BDReporter.reportRegister(firstStart);
          KSReporter.reportLogin(firstStart);
          // mark launched
          if (firstStart) {
            SdkPreference.set(FIRST_START_KEY, false);
          }
        };

    if (TextUtils.isEmpty(OperateProvider.getInstance().deviceInfo().getOaId())) {
      AlLog.v(
          TAG + " OAId empty, delay %dms to report %s event",
          OA_ID_DELAY_MS + RESERVED_DELAY_MS,
          (firstStart ? "register + login" : "login"));
      // Waits 5800 ms (5000 + 800), longer than the init delay, then runs without checking the
      // OAID again.
      AlContext.mainHandler.postDelayed(loginTask, OA_ID_DELAY_MS + RESERVED_DELAY_MS);
    } else {
      loginTask.run();
    }
  }

  public static void reportRechargeEvent(final OrderModel order, int ret) {
    // order.reported turns a second call for the same order into a no-op once a report has gone
    // out.
    if (order == null
        || order.reported
        || TextUtils.isEmpty(order.getOrderId())) {
      // avoid duplicated recharge event
      return;
    }

    if (!initialized) {
      AlLog.v(TAG + " not initialized, skip recharge report");
      return;
    }

    final int money = order.getTotalMoney();
    final double moneyFloat = order.getTotalMoneyFloat();
    // Rounding avoids truncation: 0.99 * 100 is 98.999... in double, which rounds to 99 fen.
    final int moneyFen = (int) Math.round(moneyFloat * 100);
    // The check uses the int total, so an order whose int total is 0 is skipped even if moneyFloat
    // is positive, and it is not marked reported.
    if (money <= 0) {
      AlLog.v(TAG + " invalid amount: %s, skip report", money);
      return;
    }
    final String channelId = channelFromPayType(order.getPayType());

    // Each reporter gets a different form of the amount: GDT the fen value, BD the int total, KS
    // the float.
    GDTReporter.reportPurchase(order, ret, channelId, moneyFen);
    BDReporter.reportPurchase(order, ret, channelId, money);
    KSReporter.reportPurchase(order, ret, moneyFloat);

    AlLog.v(
        TAG
            + "onEventPurchase, payId: %s, commodity: %s, channelId: %s, success: %s, "
            + "totalMoneyFloat: %s, totalMoney: %s, totalMoneyFen: %s ",
        order.getOrderId(),
        order.getCommodity(),
        channelId,
        ret == 0,
        moneyFloat,
        money,
        moneyFen);

    // Marked only after all three reporters were called, so an early return above or a thrown
    // exception leaves it unmarked.
    order.reported = true;
  }

  public static String channelFromPayType(String payType) {
    if (TextUtils.isEmpty(payType)) {
      return "wechat";
    }
    // Pay types "77" and "71" map to alipay; any other value, including null or empty, maps to
    // wechat.
    return (payType.equals("77") || payType.equals("71")) ? "alipay" : "wechat";
  }
}
