/*
 * Robolectric tests for the IM port: host broadcasts passed on to the app's listeners, saving and
 * loading options, end-to-end delivery from a test server, report buffering and upload, and the
 * MultiPersist id and pref cache. setUp starts the server, initialises ImProvider and registers a
 * message listener and a socket-state listener that both append to `heard`, so every test asserts
 * on that one list in arrival order. tearDown releases the daemon initializer and service lock
 * that a wake-up creates, then nulls both static fields so the next test starts with no daemon.
 */
package com.mivaria.operate.im.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.api.IMMedia;
import com.mivaria.operate.im.port.api.IMOptions;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.component.MultiPersist;
import com.mivaria.operate.im.port.control.broadcast.HostBroadcastReceiver;
import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.task.ReportFlushTask;
import com.mivaria.operate.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.ImServer;
import backend.Routes;

@RunWith(RobolectricTestRunner.class)
public class ImPortTest {

    Application app;
    /**
     * Each pushed message lands here as "from:content", with " (offline)" added for offline ones,
     * and each socket state as its enum name; tests compare the whole list or check that it
     * contains an entry.
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = Sdk.app();
        ImServer.start();
        ImProvider.init(app);
        MobileIM.addMessageListener(messages -> {
            for (PushResult message : messages) {
                heard.add(message.from + ":" + message.content + (message.offline ? " (offline)" : ""));
            }
        });
        MobileIM.setSocketStateListener(state -> heard.add(state.name()));
    }

    @After
    public void tearDown() {
        // Both fields are static and outlive a test; they are only set after a wake_up, so release
        // them only then, or the calls would run on null.
        if (DeliverService.remoteInitializer != null) {
            DeliverService.remoteInitializer.release();
            DeliverService.serviceLock.release();
        }
        DeliverService.remoteInitializer = null;
        DeliverService.serviceLock = null;
    }

    /**
     * The "action" extra chooses what HostBroadcastReceiver does; each caller adds the extras that
     * branch reads, such as "notifies" or "state".
     */
    static Intent host(String action) {
        return new Intent(HostBroadcastReceiver.ACTION_HOST_MESSAGE).putExtra("action", action);
    }

    @Test
    public void hostReceiverHandsOnMessagesStatesAndWakesTheDaemon() {
        ArrayList<NotifyModel> notifies = new ArrayList<>(Arrays.asList(new NotifyModel("1", "客服", "你好", 1, true)));
        // The model's final true flag is what gives this entry its " (offline)" suffix in the
        // expected list below.
        new HostBroadcastReceiver().onReceive(app, host("push_message").putParcelableArrayListExtra("notifies", notifies));
        new HostBroadcastReceiver().onReceive(app, host("state_changed").putExtra("state", "ONLINE"));
        // A state_changed broadcast with no "state" extra is heard as OFFLINE, as the assertion
        // that follows shows.
        new HostBroadcastReceiver().onReceive(app, host("state_changed"));
        assertEquals("[客服:你好 (offline), ONLINE, OFFLINE]", heard.toString());

        // wake_up creates the daemon initializer; a later start of DeliverService must keep that
        // same object and leave the service lock held.
        new HostBroadcastReceiver().onReceive(app, host("wake_up"));
        assertNotNull(DeliverService.remoteInitializer);
        Object daemon = DeliverService.remoteInitializer;
        new DeliverService().onStartCommand(null, 0, 0);
        assertSame(daemon, DeliverService.remoteInitializer);
        assertTrue(DeliverService.serviceLock.isLocked());
    }

    @Test
    public void optionsAreSavedAndLoadedBack() {
        ImProvider.Options options = new ImProvider.Options(app);
        options.setDebuggable(true);
        options.setAppId("app-1");
        options.setAppSecret("secret");
        options.setUser("u1", "t1");
        options.setClientId("ch");
        options.setEnv("TEST");
        ServiceHelper.saveOptions(options);
        assertEquals(options.toString(), ServiceHelper.loadOptions(app).toString());
        assertEquals("secret t1", ServiceHelper.loadOptions(app).getAppSecret() + " " + ServiceHelper.loadOptions(app).getToken());
    }

    @Test
    public void serverMessagesReachTheHostListener() throws Exception {
        // nanoTime keeps the uid unique, so tokens, logins and pushes that the shared server holds
        // from other tests cannot match it.
        String uid = "im-" + System.nanoTime();
        Routes.imTokens.put(uid, "tok");
        // Pushed before the client logs in, so it is delivered as an offline message once the
        // login completes.
        ImServer.push(uid, "m0", "系统", "欢迎");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Login runs asynchronously after init, so the test waits for both the offline message and
        // the server marking the uid online.
        new MobileIM.Initializer(activity).options(new IMOptions()).media(new IMMedia().appKey("k").user(uid, "tok")).init();
        Sdk.await(() -> heard.contains("系统:欢迎 (offline)") && ImServer.isOnline(uid));
        assertTrue(heard.contains("ONLINE"));
        assertEquals("tok", ImServer.logins.get(uid).getString("token"));
        ImServer.push(uid, "m1", "客服", "在吗");
        Sdk.await(() -> heard.contains("客服:在吗"));
        // After the second push, the id of the last delivered message is stored under "last_id" in
        // the "session" pref of the store for app key "k" and this uid.
        assertEquals("m1", MultiPersist.fromParts("k", uid).getPref("session").get("last_id", ""));

        // An empty uid and token log the user out; the server sees the connection go offline.
        MobileIM.setUser("", "");
        Sdk.await(() -> !ImServer.isOnline(uid));
    }

    @Test
    public void reportFiltersBuffersAndUploadsAtTen() throws Exception {
        // Under this config, debug lines are dropped and a reported message's "content" field is
        // emptied, as the next assertions show.
        Report.configure(new Config(1, Arrays.asList("content")));
        Report.start();
        // ReportInstance is a singleton, so its buffer may still hold events from earlier tests;
        // clearing it makes the counts below exact.
        ReportInstance.getInstance().getBuffer().clear();
        Report.debug("dropped %d", 1);
        assertEquals(0, ReportInstance.getInstance().getBuffer().size());

        Report.reportMessageReceipt(PBThee.Message.newBuilder().setId("m9").setContent("secret").build(), true);
        PBThee.Event receipt = ReportInstance.getInstance().getBuffer().get(0);
        PBThee.MessageReceiptEvent event = PBThee.MessageReceiptEvent.parseFrom(receipt.getData());
        assertEquals("m9/", event.getMessage().getId() + "/" + event.getMessage().getContent());
        assertEquals(PBThee.MessageReceiptEvent.Status.OFFLINE, event.getStatus());
        // An id compared by its part above one million stays within 5 of the receipt's, and the
        // last six digits grow; e.g. receipt 1700000000000123 and next 1700000000000124.
        long next = Report.generateEventId();
        assertEquals(receipt.getId() / 1000000L, next / 1000000L, 5);
        assertTrue(next % 1000000L > receipt.getId() % 1000000L);

        // Routes.imReports is shared, so only uploads past this baseline count.
        int uploads = Routes.imReports.size();
        // The receipt plus these eight lines make nine buffered events, one short of the upload
        // size, so no upload happens yet.
        for (int i = 0; i < 8; i++) {
            Report.info("line %d", i);
        }
        assertEquals(uploads, Routes.imReports.size());
        // The tenth event empties the buffer at once, while the upload it starts completes
        // asynchronously.
        Report.error("last");
        assertEquals(0, ReportInstance.getInstance().getBuffer().size());
        Sdk.await(() -> Routes.imReports.size() > uploads);
        // The body is a stream of length-delimited Events; parseDelimitedFrom returns null at end
        // of stream, which ends the loop.
        ByteArrayInputStream sent = new ByteArrayInputStream(Routes.imReports.get(uploads));
        List<PBThee.Event.Type> types = new ArrayList<>();
        PBThee.Event one;
        while ((one = PBThee.Event.parseDelimitedFrom(sent)) != null) {
            types.add(one.getType());
        }
        assertEquals(10, types.size());
        assertEquals(PBThee.Event.Type.MESSAGE_RECEIPT, types.get(0));
        // The receipt comes first, and the other nine are the eight info lines and the one error
        // line.
        assertEquals(9, types.stream().filter(t -> t == PBThee.Event.Type.RUNTIME_LOG).count());

        // a reply refusing the events keeps them for the next flush
        Routes.refuseImReports = true;
        // Rows go straight into the database so that only the flush path is tested; while the
        // route refuses them they stay, and the next accepted upload empties the table.
        DBManager.getInstance().insert(Arrays.asList(receipt.toByteArray()));
        ReportFlushTask.upload();
        Routes.refuseImReports = false;
        assertTrue(DBManager.getInstance().count() > 0);
        ReportFlushTask.upload();
        assertEquals(0, DBManager.getInstance().count());
    }

    @Test
    public void multiPersistIdsAndCachedPrefs() {
        // fromParts derives uniqueId from the two parts and makes this object the current
        // instance; prefs are cached by key and named "multi_pref_select_" + uniqueId + "_" + key.
        MultiPersist persist = MultiPersist.fromParts("?", "??");
        assertEquals("Pz8_", persist.uniqueId);
        assertSame(persist, MultiPersist.getInstance());
        assertSame(persist.getPref("a"), persist.getPref("a"));
        assertEquals("multi_pref_select_Pz8__a", persist.getPref("a").name);
        assertFalse(State.ONLINE == State.valueOf("OFFLINE"));
    }
}
