/*
 * Checks DistReporter, which starts the attribution reporters behind the sem-config switch. It
 * sends activation, register and purchase events to BDConvert and to the backend's event-track and
 * sem routes. setUp clears the static initialized flag and the BDConvert config so each test
 * starts uninitialized. It also records how many event-track calls exist, so trackedSince reads
 * only calls made afterwards.
 */
package com.mivaria.operate.report.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.flat.k.b;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.Routes;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    Activity activity;
    int tracked;

    @Before
    public void setUp() {
        Sdk.app();
        DistReporter.initialized = false;
        BDConvert.INSTANCE.config = null;
        b.oaid = "oa-1";
        tracked = Backend.callsTo("event-track").size();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Routes.semSwitch = 1;
        // Restores the default sem-config route, which the first test replaces with a failing one.
        Backend.routes.put("sem-config", call -> Backend.ok(new org.json.JSONObject().put("switch", Routes.semSwitch)));
    }

    List<String> trackedSince() {
        List<String> out = new ArrayList<>();
        List<Backend.Call> calls = Backend.callsTo("event-track");
        for (Backend.Call call : calls.subList(tracked, calls.size())) {
            // Only mailiang events count, formatted as event, additional_information and
            // total_money joined by colons.
            if (call.query.get("event").startsWith("mailiang"))
                out.add(call.query.get("event") + ":" + call.query.get("additional_information") + ":" + call.query.get("total_money"));
        }
        return out;
    }

    @Test
    public void initThroughTheSwitch() {
        Sdk.init(activity);
        Sdk.await(() -> DistReporter.initialized);
        assertEquals("oa-1", BDConvert.INSTANCE.config.customOaidCallback.getOaid());
        // The oaid goes in through the custom callback, with the converter's own OAID lookup
        // turned off.
        assertFalse(BDConvert.INSTANCE.config.enableOAID);
        Sdk.await(() -> trackedSince().size() == 3);
        // One activation per channel: three events, one for each reporter.
        assertTrue(trackedSince().containsAll(List.of("mailiang_active:广点通:null", "mailiang_active:头条:null", "mailiang_active:快手:null")));
        assertEquals("1001", Backend.callsTo("sem-recordVidLog").get(0).param("game_id"));

        // off: no init
        DistReporter.initialized = false;
        Routes.semSwitch = 0;
        int asked = Backend.callsTo("sem-config").size();
        DistReporter.initWithConfig(activity);
        Sdk.await(() -> Backend.callsTo("sem-config").size() > asked);
        // Six seconds of clock pass any delayed init, so a flag that is still false means switch 0
        // blocks it.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(DistReporter.initialized);

        // config fetch failure: init anyway
        Backend.routes.put("sem-config", call -> new Backend.Reply(500, "text/plain", "down".getBytes()));
        DistReporter.initWithConfig(activity);
        Sdk.await(() -> DistReporter.initialized);

        // the config gone (released) when the delayed init runs: BD stays off, the others init
        DistReporter.initialized = false;
        OperateProvider.getInstance().setConfig(null);
        // initImpl runs at once, without the switch or a delay, so the flag is set on return.
        DistReporter.initImpl(activity);
        assertTrue(DistReporter.initialized);
    }

    @Test
    public void initWaitsForTheOaIdOnce() {
        b.oaid = null;
        Sdk.init(activity);
        Sdk.await(() -> OperateProvider.getInstance().deviceInfo().getOaId().isEmpty());
        List<String> ran = new ArrayList<>();
        DistReporter.runWhenOaIdReady(() -> ran.add("init"));
        // With no oaid the task waits 5000 ms: at 4999 it has not run, and one more ms runs it
        // once.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertTrue(ran.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("[init]", ran.toString());
    }

    @Test
    public void purchaseOncePerOrderThenTheChannelReport() {
        Sdk.init(activity);
        Sdk.await(() -> DistReporter.initialized);
        OrderModel order = new OrderModel();
        order.setOrderId("o-1");
        order.setTotalMoney(0);
        // A zero total is not reported and not marked reported.
        DistReporter.reportRechargeEvent(order, 0);
        assertFalse(order.reported);

        order.setTotalMoney(629);
        order.setTotalMoneyFloat(6.29);
        order.setPayType("71");
        order.setCommodity("60 钻石");
        int channelReports = Backend.callsTo("sem-addVidOrderLog").size();
        // Two calls make one report: the reported flag stops the second, as seen in only one more
        // sem-addVidOrderLog call.
        DistReporter.reportRechargeEvent(order, 0);
        DistReporter.reportRechargeEvent(order, 0);
        assertTrue(order.reported);
        // Pay type 71 appears as alipay, and the amount is the integer total 629.
        assertEquals("purchase|game_item,60 钻石,1,alipay,¥,true,629", BDConvert.INSTANCE.events.get(BDConvert.INSTANCE.events.size() - 1));
        Sdk.await(() -> Backend.callsTo("sem-addVidOrderLog").size() == channelReports + 1);
        assertEquals("o-1", Backend.callsTo("sem-addVidOrderLog").get(channelReports).param("order_id"));
        Sdk.await(() -> trackedSince().size() == 6);
        // Two reporters take total_money 629, and one takes the float 6.29.
        assertTrue(trackedSince().containsAll(List.of("mailiang_recharge:广点通:629", "mailiang_recharge:头条:629", "mailiang_recharge:快手:6.29")));
        assertEquals(null, BDReporter.getPendingOrder());
    }

    @Test
    public void registerOnlyOnTheFirstStart() {
        // Three logins, one of them before init, yield one register event in all, and
        // FIRST_START_KEY ends false.
        DistReporter.reportLogin();
        Sdk.init(activity);
        Sdk.await(() -> DistReporter.initialized);
        DistReporter.reportLogin();
        DistReporter.reportLogin();
        long registers = BDConvert.INSTANCE.events.stream().filter(e -> e.startsWith("register")).count();
        assertEquals(1, registers);
        assertFalse(SdkPreference.get(DistReporter.FIRST_START_KEY, true));

        assertEquals("alipay", DistReporter.channelFromPayType("77"));
        assertEquals("wechat", DistReporter.channelFromPayType("54"));
        // A null pay type falls back to wechat.
        assertEquals("wechat", DistReporter.channelFromPayType(null));
        assertEquals("oa-1", OperateProvider.getInstance().deviceInfo().getOaId());
    }
}
