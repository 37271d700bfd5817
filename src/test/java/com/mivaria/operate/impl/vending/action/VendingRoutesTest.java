/*
 * Tests for ImplVendingAppAction, which sends route intents to a separate vending app: the JSON
 * payload each route setter builds, launches that pass user info and a platform code, download and
 * install when the app is missing, refusal of an old version in cloud mode, refusal of multi-app
 * on restricted devices, and download progress text. setUp creates a fresh backend user, logs it
 * in through the user provider, initialises the SDK and waits for the tool's floater. tearDown
 * removes the "cloud" config that some tests add to the shared routes.
 */
package com.mivaria.operate.impl.vending.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.download.AbsDownloadProgress;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.Routes;

@RunWith(RobolectricTestRunner.class)
public class VendingRoutesTest {

    Activity game;
    Routes.User user;

    @Before
    public void setUp() throws Exception {
        Sdk.app();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // nanoTime gives each test its own backend user, so uid-dependent values such as "ak-" +
        // uid match only this run.
        user = Routes.user("vending-" + System.nanoTime());
        Routes.addAccount(user);
        LoginEntity login = new LoginEntity();
        login.parse(user.login());
        OperateProvider.getInstance().getUserProvider().onLogin(login);
        Sdk.init(game);
        Sdk.await(() -> GameTool.instance().floater() != null);
    }

    @After
    public void tearDown() {
        Routes.config.remove("cloud");
    }

    /**
     * Every route intent uses ACTION_ROUTE and carries its payload as a JSON string in the "data"
     * extra; this checks the action and parses that payload.
     */
    static JSONObject data(Intent intent) throws Exception {
        assertEquals(ImplVendingAppAction.ACTION_ROUTE, intent.getAction());
        return new JSONObject(intent.getStringExtra("data"));
    }

    /**
     * Installs the vending package with the given version code; when resolvable, an activity in
     * that package also handles ACTION_ROUTE, so a launch can find it.
     */
    void vendingApp(long version, boolean resolvable) {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.ssbq.vending";
        vending.setLongVersionCode(version);
        Shadows.shadowOf(game.getPackageManager()).installPackage(vending);
        if (resolvable) {
            ResolveInfo route = new ResolveInfo();
            route.activityInfo = new android.content.pm.ActivityInfo();
            route.activityInfo.packageName = "com.ssbq.vending";
            route.activityInfo.name = "Route";
            Shadows.shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(ImplVendingAppAction.ACTION_ROUTE), route);
        }
    }

    @Test
    public void eachRouteBuildsItsIntent() throws Exception {
        String pkg = game.getPackageName();
        // JSONObject.toString escapes "/", hence router values like "post\/detail".
        assertEquals("{\"router\":\"post\\/detail\",\"params\":{\"id\":7}}", data(new ImplVendingAppAction().setPostDetailIntent(7).intent).toString());
        assertEquals("{\"router\":\"double\\/opening\",\"game_pkg\":\"" + pkg + "\",\"from_type\":1}", data(new ImplVendingAppAction().setDoubleOpeningIntent().intent).toString());
        assertEquals(pkg, data(new ImplVendingAppAction().setMultiAppStartIntent().intent).getJSONObject("params").getString("package"));
        assertEquals("1001", data(new ImplVendingAppAction().setGameDetailIntent().intent).getJSONObject("params").getString("id"));
        assertEquals("{\"router\":\"yhq\\/center\"}", data(new ImplVendingAppAction().setCouponCenterIntent().intent).toString());
        JSONObject home = data(new ImplVendingAppAction().setHomeIntent().intent).getJSONObject("params");
        assertEquals("main-indexRecommend 1001 3", home.getString("tab_keys") + " " + home.getString("big_r_game_id") + " " + home.getInt("big_r_style_index"));
        // The resource string is formatted with the two arguments, and setFromPath later replaces
        // the result.
        ImplVendingAppAction traced = new ImplVendingAppAction().setFromPathWithArgs(Res.string("thee_login_3rd_info"), "x", "y");
        assertEquals("运营商：x，一键登录：y", traced.fromPath);
        assertEquals("a-b", traced.setFromPath("a-b").fromPath);

        // These helpers start the activity themselves; the trace extra joins the game id, the
        // passed tag and a download mode, and "window" also adds auto_download true with a
        // different mode suffix.
        new ImplVendingAppAction().openHomeClassify("rpg");
        Intent classify = Shadows.shadowOf(game).getNextStartedActivity();
        assertEquals("home main-indexClassify " + pkg, data(classify).getString("router") + " " + data(classify).getJSONObject("params").getString("tab_keys")
                + " " + data(classify).getJSONObject("sdk_back_info").getString("pkg"));
        assertEquals("游戏1001-rpg-普通下载", classify.getStringExtra("intent_external_trace"));
        new ImplVendingAppAction().openGameDetail("12", "window");
        Intent detail = Shadows.shadowOf(game).getNextStartedActivity();
        assertEquals("{\"id\":12,\"auto_download\":true}", data(detail).getJSONObject("params").toString());
        assertEquals("游戏12-window-高速下载", detail.getStringExtra("intent_external_trace"));
    }

    @Test
    public void launchSignsTheVendingAppInWithAPlatformCode() throws Exception {
        vendingApp(120, true);
        // Cloud access_mode 1 becomes active after Sdk.ready; the launch runs asynchronously, so
        // the test waits for the started intent.
        Routes.config.put("cloud", new JSONObject().put("access_mode", 1));
        Sdk.ready(game);
        new ImplVendingAppAction().setFromPath("trial").setGameDetailIntent().launch(game, true);
        Sdk.await(() -> Shadows.shadowOf(game).peekNextStartedActivity() != null);
        Intent started = Shadows.shadowOf(game).getNextStartedActivity();
        assertEquals("com.ssbq.vending", started.getPackage());
        JSONObject userInfo = data(started).getJSONObject("user_info");
        assertEquals(user.uid, userInfo.getString("uid"));
        // The user info passes the platform code, which starts with "pc-", and the nick and auth
        // key are added as separate extras.
        assertTrue(userInfo.getString("a_code").startsWith("pc-"));
        assertEquals("trial", started.getStringExtra("intent_external_trace"));
        assertEquals("ak-" + user.uid, started.getStringExtra("auth_key"));
        assertEquals("玩家" + user.uid, started.getStringExtra("user_nick"));
        assertTrue(started.getBooleanExtra("from_cloud", false) && started.getBooleanExtra("show_phone", false));
    }

    @Test
    public void missingOrOldVendingAppIsDownloadedUnlessCloud() throws Exception {
        // With no vending app installed, launching fetches the APK once and opens an install
        // session, and starts no activity.
        int fetched = Backend.callsTo("vending-apk").size();
        new ImplVendingAppAction().setGameDetailIntent().launch(game, true);
        Sdk.await(() -> !game.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertEquals(fetched + 1, Backend.callsTo("vending-apk").size());
        assertTrue(Shadows.shadowOf(game).peekNextStartedActivity() == null);
        // the installer answers that it waits for the user: its confirm screen is started
        int session = game.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        PendingIntent.getBroadcast(game, session, new Intent(VendingAppDownload.ACTION_INSTALL_RESULT).setPackage(game.getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE).send(game, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        ShadowLooper.idleMainLooper();
        assertEquals(confirm.getAction(), Shadows.shadowOf(game).getNextStartedActivity().getAction());

        // Version 50 counts as too old here; in cloud mode the launch only shows the update toast
        // and no second APK is fetched.
        vendingApp(50, true);
        Routes.config.put("cloud", new JSONObject().put("access_mode", 1));
        Sdk.ready(game);
        new ImplVendingAppAction().setGameDetailIntent().launch(game, true);
        ShadowLooper.idleMainLooper();
        assertEquals("请更新应用商店后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(fetched + 1, Backend.callsTo("vending-apk").size());
    }

    @Test
    public void multiAppOnARestrictedDeviceOnlyTells() throws Exception {
        // An emulator-like fingerprint with x86_64 gets the emulator toast, and armeabi-v7a alone
        // gets the unsupported-device toast, so no launch happens in either case.
        ShadowBuild.setFingerprint("generic/sdk/emu");
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        ImplVendingAppAction.launchMultiApp("tool");
        ShadowLooper.idleMainLooper();
        assertEquals("模拟器暂不支持多开", ShadowToast.getTextOfLatestToast());
        ShadowBuild.setSupportedAbis(new String[]{"armeabi-v7a"});
        ImplVendingAppAction.launchMultiApp("tool");
        ShadowLooper.idleMainLooper();
        assertEquals("当前设备暂不支持多开", ShadowToast.getTextOfLatestToast());

        ShadowBuild.setFingerprint("brand/phone/real");
        vendingApp(120, true);
        // On a real fingerprint with the vending app present, the referrer is set at once, while
        // the multi_app_start intent is started asynchronously.
        ImplVendingAppAction.launchMultiApp("tool");
        assertEquals("游戏工具-多开", ImplEventId.EventAttribute.referrer);
        Sdk.await(() -> Shadows.shadowOf(game).peekNextStartedActivity() != null);
        assertEquals("multi_app_start", new JSONObject(Shadows.shadowOf(game).getNextStartedActivity().getStringExtra("data")).getString("router"));
    }

    @Test
    public void downloadProgressText() {
        List<String> shown = new ArrayList<>();
        AbsDownloadProgress progress = new AbsDownloadProgress() {
            @Override
            public void updateProgress(int percent, String desc, boolean complete) {
                shown.add(percent + " " + desc + " " + complete);
            }
        };
        // 5242880 of 10485760 bytes is 50% shown as "5.0M / 10.0M", not complete; equal values
        // give 100 and complete true.
        progress.onProgress(5242880, 10485760);
        progress.onProgress(10485760, 10485760);
        assertEquals("[50 5.0M / 10.0M false, 100 10.0M / 10.0M true]", shown.toString());
    }
}
