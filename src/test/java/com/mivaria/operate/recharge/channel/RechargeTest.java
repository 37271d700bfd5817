/*
 * Drives recharge flows end to end against the local Backend routes. An order is posted to
 * pay-order, and a channel is picked from the configured pay_type and the cloud access_mode. The
 * channel opens its app or page, and an inquiry polls pay-fetchOrder until the order reads as
 * paid. setUp logs in the payer account, and each test reads outcomes from the results list that
 * the recharge callback fills. tearDown restores pay type 77, drops the cloud config and clears
 * the PayTask answer so the next test starts from the same config.
 */
package com.mivaria.operate.recharge.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.alipay.sdk.app.PayTask;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.GeneralHtmlFragment;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.testing.Sdk;
import com.norsadex.gamesdk.core.channel.NorsaDexPlatformModuleImpl;
import com.norsadex.gamesdk.core.open.entity.NorsaDexPayInfo;
import com.norsadex.gamesdk.core.open.entity.NorsaDexRoleInfo;
import com.norsadex.gamesdk.core.open.listener.NorsaDexCallback;
import com.norsadex.gamesdk.core.platform.entity.NorsaDexPlatOrderInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Routes;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    Activity game;
    final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Sdk.app();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk.init(game);
        Routes.User user = Routes.user("payer");
        // An account is only added when the backend user has none yet.
        if (user.accounts.isEmpty()) {
            Routes.addAccount(user);
        }
        LoginEntity login = new LoginEntity();
        login.parse(user.login());
        // Parses the backend's login reply and hands it to the user provider, as a real login
        // would.
        OperateProvider.getInstance().getUserProvider().onLogin(login);
    }

    @After
    public void tearDown() throws Exception {
        payType("77");
        Routes.config.remove("cloud");
        PayTask.setAnswer(null);
    }

    void payType(String type) throws Exception {
        Routes.config.getJSONObject("order").put("pay_type", type);
        // Sdk.ready runs after the change so the new pay_type is picked up from the config.
        Sdk.ready(game);
    }

    /** Runs the clock on while background calls answer, until the condition holds. */
    static void settle(BooleanSupplier condition) {
        // Sleeps in real time so background threads can answer, then moves the main clock 250 ms.
        // The 400 rounds cap the wait near 8 s of real time before the final assertion fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    void recharge(double price, String mark) {
        // Every answer is logged as ok, code and message, for example true 0 followed by the
        // message.
        TheeOperate.recharge(game, new TheeOrder(price, mark, "60 钻石").roleId("r1"),
                (ok, code, message) -> results.add(ok + " " + code + " " + message));
    }

    @Test
    public void sdkPayThroughAlipayIsCancelledByTheUser() {
        NorsaDexPlatformModuleImpl module = new NorsaDexPlatformModuleImpl();
        module.onCreate(game, null);
        NorsaDexPlatOrderInfo order = new NorsaDexPlatOrderInfo();
        order.orderId = "cp-1";
        // The price string 6 is posted as money 600, a factor of 100, with a fixed body and the
        // platform order id as mark.
        module.sdkPay(new NorsaDexPayInfo("60 钻石", "6", new NorsaDexRoleInfo("s", "S", "r", "R", "1", "9")), order,
                new NorsaDexCallback<String>() {
                    @Override public void onSuccess(String result) { results.add("success " + result); }
                    @Override public void onFail(int code, String message) { results.add("fail " + code + " " + message); }
                });
        // PayTask's answer, reset to null in tearDown, comes back as code 1 through onFail.
        settle(() -> !results.isEmpty());
        assertEquals("[fail 1 用户中途取消]", results.toString());
        Routes.Order posted = Routes.orders.get(com.mivaria.operate.recharge.ApiRecharge.getInstance().getOrder().getOrderId());
        assertEquals("600", posted.form.get("money"));
        assertEquals("游戏充值", posted.form.get("body"));
        assertEquals("cp-1", posted.form.get("mark"));
    }

    @Test
    public void wechatOpensItsSchemeAndTheInquirySettlesOncePaid() throws Exception {
        payType("54");
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        Shadows.shadowOf(game.getPackageManager()).installPackage(wechat);
        recharge(6, "cp-2");
        // The channel only starts its activity once the order post answers, hence the wait.
        settle(() -> Shadows.shadowOf(game).peekNextStartedActivity() != null);
        Intent opened = Shadows.shadowOf(game).getNextStartedActivity();
        assertTrue(opened.getDataString().startsWith("weixin://"));
        // 2.5 s of clock with the order still unpaid gives the inquiry no verdict.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(results.isEmpty());
        // The prepayid in the opened scheme is the backend order's key; marking it paid lets the
        // next inquiry round succeed.
        Routes.orders.get(opened.getData().getQueryParameter("prepayid")).paid = true;
        settle(() -> !results.isEmpty());
        assertEquals("true 0 支付成功", results.get(0));
    }

    @Test
    public void zeroOrderNeedsNoChannel() throws Exception {
        // Pay type 99 has no channel, yet a zero price succeeds and posts money 0.
        payType("99");
        recharge(0, "cp-3");
        settle(() -> !results.isEmpty());
        assertEquals("true 0 支付成功", results.get(0));
        assertEquals("0", Routes.orders.get(com.mivaria.operate.recharge.ApiRecharge.getInstance().getOrder().getOrderId()).form.get("money"));
    }

    @Test
    public void channelChoiceByCloudModeAndMissingChannel() throws Exception {
        payType("99");
        recharge(6, "cp-4");
        // Read without settling: an unknown channel fails before any network call.
        assertEquals("false 3 暂不支持该支付方式", results.get(0));

        // access_mode 1 routes pay type 77 through cloud-pay, counted before and after.
        Routes.config.put("cloud", new JSONObject().put("access_mode", 1));
        payType("77");
        int cloudCalls = Backend.callsTo("cloud-pay").size();
        recharge(6, "cp-5");
        settle(() -> results.size() == 2);
        assertEquals("false 1 用户中途取消", results.get(1));
        assertEquals(cloudCalls + 1, Backend.callsTo("cloud-pay").size());

        // Only Sdk.ready is called here, since the pay type stays 77; mode 2 opens the backend's
        // /pay/o- page instead of a channel.
        Routes.config.put("cloud", new JSONObject().put("access_mode", 2));
        Sdk.ready(game);
        recharge(6, "cp-6");
        settle(() -> Shadows.shadowOf(game).peekNextStartedActivity() != null);
        assertTrue(Shadows.shadowOf(game).getNextStartedActivity().getDataString().startsWith(Backend.host() + "/pay/o-"));

        // Mode 3 is treated like a missing channel, failing with code 3 at once.
        Routes.config.put("cloud", new JSONObject().put("access_mode", 3));
        Sdk.ready(game);
        recharge(6, "cp-7");
        assertEquals("false 3 暂不支持该支付方式", results.get(2));
    }

    @Test
    public void pageOrderReachesItsJsCallbackAndIsInquiredOnReturn() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        Shadows.shadowOf(game.getPackageManager()).installPackage(wechat);
        GeneralHtmlFragment.show(game, new JSONObject("{\"url\":\"https://page/shop\"}"));
        // GeneralHtmlFragment.show starts an OperateActivity, which is built from that intent to
        // reach the fragment.
        ActivityController<OperateActivity> controller = Robolectric.buildActivity(OperateActivity.class,
                Shadows.shadowOf(game).getNextStartedActivity()).setup();
        GeneralHtmlFragment page = (GeneralHtmlFragment) controller.get().fragment;
        // The last two arguments name the JS callbacks that the order result and later progress
        // are evaluated into.
        page.jsInterface.pay("{\"channel\":\"54\",\"amount\":1.5,\"mark\":\"cp-8\",\"product\":\"月卡\",\"order_id\":\"page-8\"}", "onPay", "onProgress");
        org.robolectric.shadows.ShadowWebView web = Shadows.shadowOf(page.webView.webView);
        settle(() -> String.valueOf(web.getLastEvaluatedJavascript()).startsWith("onPay"));
        // Strips the onPay(" prefix and the ") suffix and unescapes the quotes to get the JSON
        // argument back.
        JSONObject paid = new JSONObject(web.getLastEvaluatedJavascript().replaceAll("^onPay\\(\"|\"\\)$", "").replace("\\\"", "\""));
        // Code 2 arrives with the page's own order_id while the order is still unpaid.
        assertEquals(2, paid.getInt("code"));
        assertEquals("page-8", paid.getString("orderId"));
        Routes.orders.values().stream().filter(o -> "cp-8".equals(o.form.get("mark"))).forEach(o -> o.paid = true);
        // Pausing and resuming counts as a return to the page and triggers the inquiry that
        // reports code 0 through onProgress.
        controller.pause().resume();
        settle(() -> String.valueOf(web.getLastEvaluatedJavascript()).startsWith("onProgress"));
        assertTrue(web.getLastEvaluatedJavascript().contains("\\\"code\\\":0"));
    }

    @Test
    public void validationAndPostRules() throws Exception {
        // An empty mark fails with code 5, and ApiRecharge keeps that status.
        recharge(6, "");
        settle(() -> !results.isEmpty());
        assertEquals("false 5 游戏订单号异常", results.get(0));
        assertEquals(5, com.mivaria.operate.recharge.ApiRecharge.getInstance().getPayStatus().getCode());

        ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network a toast shows and no callback is added, so results stays at one.
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        recharge(6, "cp-9");
        ShadowLooper.idleMainLooper();
        assertEquals("网络连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertEquals(1, results.size());
        Shadows.shadowOf(network).setActiveNetworkInfo(connected);

        Backend.Route post = Backend.routes.get("pay-order");
        // A pay-order reply with code -3088 and total_money 0 is reported as success with that
        // code and message, and no channel order is made.
        Backend.routes.put("pay-order", call -> Backend.json(200, new JSONObject().put("code", -3088).put("message", "已抵扣")
                .put("result", new JSONObject().put("order_id", "o-c").put("total_money", 0))));
        int alipayCalls = Routes.orders.size();
        recharge(6, "cp-10");
        settle(() -> results.size() == 2);
        // The original route is put back before the asserts, so a failed assert cannot leave it
        // replaced.
        Backend.routes.put("pay-order", post);
        assertEquals("true -3088 已抵扣", results.get(1));
        assertEquals(alipayCalls, Routes.orders.size());
    }

    @Test
    public void inquiryRoundsThenTheChannelRule() {
        List<AlResult<Void>> verdicts = new ArrayList<>();
        new Inquiry("o-none", "77", verdicts::add).scheduleInquiry();
        new Inquiry("o-none", "54", verdicts::add).scheduleInquiry();
        settle(() -> verdicts.size() == 2);
        // There are six pay-fetchOrder calls for o-none across both inquiries, the rounds for an
        // order that never reads as paid.
        assertEquals(6, Backend.callsTo("pay-fetchOrder").stream().filter(c -> "o-none".equals(c.param("order_id"))).count());
        // Once the rounds run out, one channel's verdict is failure code 3 and the other's is
        // success code 2.
        assertTrue(verdicts.stream().anyMatch(r -> r.code() == 3 && !r.success()));
        assertTrue(verdicts.stream().anyMatch(r -> r.code() == 2 && r.success()));

        Backend.Route fetch = Backend.routes.get("pay-fetchOrder");
        // A 503 from pay-fetchOrder gives code 2 with the network message.
        Backend.routes.put("pay-fetchOrder", call -> new Backend.Reply(503, "text/plain", "down".getBytes()));
        new Inquiry("o-none", "77", verdicts::add).scheduleInquiry();
        settle(() -> verdicts.size() == 3);
        Backend.routes.put("pay-fetchOrder", fetch);
        assertEquals("2 网络异常，请稍后重试", verdicts.get(2).code() + " " + verdicts.get(2).message());
    }

    @Test
    public void alipayResultCodes() {
        // resultStatus 9000 maps to 0, and 8000 and 6004 map to 2. 6001 maps to 1, with the memo
        // as message and 1 as the status code, and 4000 maps to 3.
        assertEquals(0, AliResultParser.parse("resultStatus={9000};memo={};result={ok}").code());
        assertEquals(2, AliResultParser.parse("resultStatus={8000};memo={}").code());
        assertEquals(2, AliResultParser.parse("resultStatus={6004};memo={}").code());
        AlResult<PayStatus> cancelled = AliResultParser.parse("resultStatus={6001};memo={取消了}");
        assertEquals("1 false 取消了 1", cancelled.code() + " " + cancelled.success() + " " + cancelled.message() + " " + cancelled.data().getCode());
        // A null result gets the failure message.
        assertEquals("3 支付失败", AliResultParser.parse("resultStatus={4000};memo={}").code() + " " + AliResultParser.parse(null).message());
    }
}
