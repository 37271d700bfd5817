/*
 * Exercises NorsaDexPlatformModuleImpl under Robolectric against the local HTTP backend. setUp
 * starts that backend before the SDK reads its host, builds an activity and calls the module's
 * onCreate. Each test then drives init, role reports, exit dialogs, the price and meta-data
 * utilities, or the full-screen splash. Callback outcomes are appended as strings to events, and
 * the assertions compare their order and text. The main looper is advanced by hand because
 * dialogs, delayed posts and callback results run on it.
 */
package com.norsadex.gamesdk.core.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;

import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.testing.Sdk;
import com.norsadex.gamesdk.core.open.entity.NorsaDexRoleInfo;
import com.norsadex.gamesdk.core.open.listener.NorsaDexCallback;
import com.norsadex.gamesdk.core.open.listener.NorsaDexExitCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import backend.Routes;

@RunWith(RobolectricTestRunner.class)
public class ChannelModuleTest {

    Activity activity;
    NorsaDexPlatformModuleImpl module;
    /**
     * Shared by the callbacks of one test; compared through toString, so an init failure reads
     * "[fail:-2000]".
     */
    final List<String> events = new ArrayList<>();

    final NorsaDexCallback<String> initCallback = new NorsaDexCallback<String>() {
        @Override public void onSuccess(String result) { events.add("success:" + result); }
        // Only the code is kept; the message is dropped, so the assertions cannot see it.
        @Override public void onFail(int code, String message) { events.add("fail:" + code); }
    };

    @Before
    public void setUp() {
        // Must come before the activity is built, because Sdk.app starts the backend and sets
        // thee.api.host before AlContext and NetworkContext are initialised.
        Sdk.app();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new NorsaDexPlatformModuleImpl();
        module.onCreate(activity, null);
    }

    void initThroughSplash(String channelId) {
        Sdk.channelId(channelId);
        module.sdkInit(activity, initCallback);
        // Moves the main looper clock on 2000 ms so that work sdkInit posts with a delay, such as
        // the splash dismissal, runs before the test checks events.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void initStopsAtTheCryptGateWithItsRetryDialog() {
        initThroughSplash("1001");
        // The backend always refuses conf-tok, so init halts on a retry dialog instead of calling
        // back; await keeps idling the looper until the dialog exists.
        Sdk.await(() -> Sdk.dialog() != null);
        AlertDialog dialog = Sdk.dialog();
        assertTrue(Shadows.shadowOf(dialog).getMessage().toString().contains("安全参数"));
        assertTrue(events.isEmpty());
        // behind the gate: what init does once crypt has succeeded
        ApiMain.onCryptReady(activity, (ok, code, message) -> events.add(ok + ":" + code));
        Sdk.await(() -> !events.isEmpty());
        assertEquals("true:0", events.get(0));
        // 3600 is domain_restore_secs from the config conf-init answers, so this shows the server
        // config was fetched and applied after the gate.
        assertEquals(3600, OperateProvider.getInstance().config().domainRestoreSecs);
    }

    @Test
    public void initWithoutChannelIdFails() {
        initThroughSplash(null);
        // Without NorsaDexChannelId in the manifest meta-data, init reports only a failure with
        // code -2000, and no success follows.
        assertEquals("[fail:-2000]", events.toString());
    }

    @Test
    public void roleReportReachesTheBackend() {
        initThroughSplash("1001");
        module.sdkReportRoleInfo(new NorsaDexRoleInfo("s1", "一区", "r9", "阿明", "12", "3000"));
        // The report travels over HTTP off the main thread, so the test waits until
        // user-reportRole has stored the form fields under role id r9.
        Sdk.await(() -> Routes.roles.containsKey("r9"));
        assertEquals("3000", Routes.roles.get("r9").get("role_ce"));
        assertEquals("-1", Routes.roles.get("r9").get("role_guild"));
        // game_id carries the channel id 1001 that initThroughSplash put in the meta-data.
        assertEquals("1001", Routes.roles.get("r9").get("game_id"));
    }

    @Test
    public void exitConfirmDestroysFirstAndCancelKeepsPlaying() {
        initThroughSplash("1001");
        // the crypt gate's dialog comes first
        Sdk.await(() -> Sdk.dialog() != null);
        // A fresh config is set so the confirm callback can show whether it was cleared; "config
        // null" proves the SDK was torn down before onExitConfirm ran.
        OperateProvider.getInstance().setConfig(new com.mivaria.operate.provider.ConfigModel());
        NorsaDexExitCallback exit = new NorsaDexExitCallback() {
            @Override public void onExitConfirm() { events.add("confirm, config " + OperateProvider.getInstance().config()); }
            @Override public void onExitCancel() { events.add("cancel"); }
        };
        module.sdkExitGame(exit);
        // The negative button cancels and leaves the SDK alone; the positive one confirms, which
        // gives the order cancel, then confirm.
        Sdk.click(AlertDialog.BUTTON_NEGATIVE);
        module.sdkExitGame(exit);
        Sdk.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[cancel, confirm, config null]", events.toString());
    }

    @Test
    public void utilities() {
        // Pads to two decimals ("6" and "6." both give "6.00"), maps null to "0.00", and keeps
        // longer fractions untouched, as in "6.499".
        assertEquals("0.00", NorsaDexPlatformUtils.formatPrice(null));
        assertEquals("6.00", NorsaDexPlatformUtils.formatPrice("6"));
        assertEquals("6.00", NorsaDexPlatformUtils.formatPrice("6."));
        assertEquals("6.50", NorsaDexPlatformUtils.formatPrice("6.5"));
        assertEquals("6.499", NorsaDexPlatformUtils.formatPrice("6.499"));
        // Converts yuan to fen: 6.5 becomes 650, while 0.015 gives 1 rather than rounding the half
        // fen up to 2.
        assertEquals(650, NorsaDexPlatformUtils.getFenPrice("6.5"));
        assertEquals(1, NorsaDexPlatformUtils.getFenPrice("0.015"));

        Sdk.channelId("77");
        assertEquals("77", NorsaDexPlatformUtils.getAppMetaValue(activity.getApplication(), "NorsaDexChannelId", "d"));
        // A key absent from the application meta-data yields the default "d".
        assertEquals("d", NorsaDexPlatformUtils.getAppMetaValue(activity.getApplication(), "Other", "d"));
        ActivityInfo info = new ActivityInfo();
        info.name = Activity.class.getName();
        info.packageName = activity.getPackageName();
        info.metaData = new Bundle();
        info.metaData.putInt("Splash", 5);
        info.metaData.putString("Empty", "");
        Shadows.shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        // An int meta value comes back as text ("5"), and an empty string falls back to the
        // default.
        assertEquals("5", NorsaDexPlatformUtils.getActivityMetaValue(activity, "Splash", "d"));
        assertEquals("d", NorsaDexPlatformUtils.getActivityMetaValue(activity, "Empty", "d"));
    }

    @Test
    public void splashShowsThenDismissesOnTime() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        List<String> dismissed = new ArrayList<>();
        // The image is added as one child of the content view and removed when it times out; here
        // that happens after 1999 ms but within 2399 ms, and the callback fires then.
        NorsaDexScreenImageHelper.showFullScreenImage(activity, "tb_channel_splash_land", () -> dismissed.add("land"));
        assertEquals(before + 1, content.getChildCount());
        ShadowLooper.idleMainLooper(1999, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(dismissed.isEmpty());
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("[land]", dismissed.toString());
        assertEquals(before, content.getChildCount());

        // A name with no drawable resource calls the callback at once and shows nothing.
        NorsaDexScreenImageHelper.showFullScreenImage(activity, "no_such_image", () -> dismissed.add("none"));
        assertEquals("[land, none]", dismissed.toString());
        assertFalse(Res.drawable("tb_channel_splash_port") == 0);
        NorsaDexScreenImageHelper.showFullScreenImage(activity, "tb_channel_splash_port", () -> dismissed.add("port"));
        // An early dismiss removes the image without calling its callback, even once the 3000 ms
        // have run.
        NorsaDexScreenImageHelper.dismissFullScreenImage(activity);
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("[land, none]", dismissed.toString());
        assertNull(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("x"));
    }
}
