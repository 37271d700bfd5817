/*
 * Robolectric tests for the game tool loaded through DLLImplApk: its float button, the web page's
 * native bridge, speed-up, click schemes, touch recording and replay, screen capture, trial-play
 * interception and backend reports. setUp builds a game activity whose full-screen content view
 * logs every touch, initialises the SDK and waits for the tool's floater; tearDown destroys the
 * loaded implementation. Most checks go through call(), which opens the tool page on first use,
 * invokes the bridge from a worker thread as a web view would, and then runs the main looper.
 * Callback results are read back from the last script the page evaluated.
 */
package com.mivaria.operate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gearup.speed.SpeedEngine;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.clicker.Clicker;
import com.mivaria.operate.impl.clicker.ScreenshotManager;
import com.mivaria.operate.impl.intercept.TrialPlayInterceptController;
import com.mivaria.operate.impl.main.GameToolPage;
import com.mivaria.operate.impl.message.review.DownloadGameWindow;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.testing.Sdk;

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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.Routes;

@RunWith(RobolectricTestRunner.class)
public class GameToolTest {

    ActivityController<Activity> controller;
    Activity game;
    /**
     * Each entry is the masked action (0 down, 1 up) and the raw x,y cut to int, which shows that
     * injected or replayed taps reached the game's own view.
     */
    final List<String> touches = new ArrayList<>();
    /**
     * Set lazily by call() the first time a test opens the page; both stay null in tests that
     * never call it.
     */
    OperateImplNative bridge;
    ShadowWebView page;

    @Before
    public void setUp() {
        Sdk.app();
        controller = Robolectric.buildActivity(Activity.class).setup();
        game = controller.get();
        View screen = new View(game);
        // The view fills the content area, so a tap injected at any point of the screen reaches
        // it.
        screen.setOnTouchListener((v, e) -> touches.add(e.getActionMasked() + "@" + (int) e.getRawX() + "," + (int) e.getRawY()));
        ((ViewGroup) game.findViewById(android.R.id.content)).addView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Sdk.init(game);
        // The floater is created asynchronously after init, so tests must not touch it before this
        // wait.
        Sdk.await(() -> GameTool.instance().floater() != null);
    }

    @After
    public void tearDown() {
        DLLImplApk.singleton().destroy(game);
    }

    /**
     * The game tool's page, opened by its float button; calls a method from another thread, as
     * the web view does, and runs the looper.
     */
    String call(String name, String args, String callbacks) throws Exception {
        // The page only exists after the float button is clicked, so it opens once per test;
        // enabling the floater first makes the click take effect.
        if (GameToolPage.current() == null) {
            GameTool.instance().floater().setEnabled(true);
            GameTool.instance().floater().button.performClick();
            page = Shadows.shadowOf(GameToolPage.current().webView.webView);
            // The bridge object the page registered under the name its scripts use.
            bridge = (OperateImplNative) page.getJavascriptInterface("gameToolNativeApi");
        }
        // A request is {name, args?, callbacks?}; callbacks maps "success" and "fail" to script
        // function names, which js() later shows as calls like ok("2.0").
        JSONObject call = new JSONObject().put("name", name);
        if (args != null) {
            call.put("args", new JSONObject(args));
        }
        if (callbacks != null) {
            call.put("callbacks", new JSONObject(callbacks));
        }
        // invoke runs off the main thread as a web view's script calls do; waiting for it and then
        // idling the main looper lets work it posted, such as callbacks and view changes, finish
        // before the reply is returned.
        FutureTask<String> reply = new FutureTask<>(() -> bridge.invoke(call.toString()));
        new Thread(reply, "JavaBridge").start();
        Sdk.await(reply::isDone);
        ShadowLooper.idleMainLooper();
        return reply.get();
    }

    /**
     * The last script evaluated, e.g. "ok(\"1\")" or "bad(...)", holds the most recent callback's
     * name and arguments.
     */
    String js() {
        return page.getLastEvaluatedJavascript();
    }

    @Test
    public void initImplStartsTheToolReportsAndSwitchesTheCommitter() throws Exception {
        assertTrue(GameTool.instance().floater().isShowing() && GameTool.instance().floater().isEnabled());
        // call() returns a non-empty reply here, so this opens the page first and then compares
        // the URL it loaded.
        assertEquals("https://tool.example/index.html", call("getGameToolSwitch", null, null).isEmpty() ? "" : page.getLastLoadedUrl());
        Sdk.await(() -> Backend.callsTo("event-track").stream().anyMatch(c -> "dynamic_loading_success".equals(c.query.get("event"))
                && DLLImplApk.VERSION_SYMBOL.equals(c.query.get("dll_version"))));
        assertEquals(DLLImplApk.VERSION_SYMBOL, Backend.callsTo("conf-dllReport").get(0).param("dll_version"));
        // An unknown method name answers "{}".
        assertEquals("{}", DLLImplApk.singleton().invoke("noSuchMethod", game));
        assertEquals("{\"running\":false,\"minimal\":false,\"rate\":1}", DLLImplApk.singleton().invoke("getSpeedupState", game));

        List<Object> results = new ArrayList<>();
        int reports = Backend.callsTo("conf-dllReport").size();
        // conf-dll is swapped for a 500 reply and restored afterwards; initImpl then reports code
        // 182 and still sends a dll report.
        Backend.Route config = Backend.routes.get("conf-dll");
        Backend.routes.put("conf-dll", c -> new Backend.Reply(500, "text/plain", "down".getBytes()));
        new OperateImpl().invoke(new IOperate.Args("initImpl", game, results::add));
        Sdk.await(() -> !results.isEmpty() && Backend.callsTo("conf-dllReport").size() > reports);
        Backend.routes.put("conf-dll", config);
        assertEquals(182, ((AlResult<?>) results.get(0)).code());

        // a trial play: the window over the game comes when its time is up, with the download window
        Routes.dllConfig.put("trial_seconds", 2).put("download_window", true);
        DLLImplApk.singleton().load(game);
        Sdk.await(() -> DownloadGameWindow.isShowing());
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertFalse(TrialPlayInterceptController.isIntercepting());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(TrialPlayInterceptController.isIntercepting());
        // Routes.dllConfig is shared, so the trial settings are turned back off for later tests.
        Routes.dllConfig.put("trial_seconds", 0).put("download_window", false);

        // destroyImpl removes the floater and page and ends both the interception and the download
        // window.
        DLLImplApk.singleton().invoke("destroyImpl", game);
        assertNull(GameTool.instance().floater());
        assertNull(GameToolPage.current());
        assertFalse(TrialPlayInterceptController.isIntercepting() || DownloadGameWindow.isShowing());
    }

    @Test
    public void toolMethodsFromThePage() throws Exception {
        assertEquals("{\"speedup\":true,\"clicker\":true,\"float_window\":true}", call("getGameToolSwitch", null, null));
        assertEquals("{\"rate\":1,\"rates\":[0.5,1,2,3]}", call("getSpeedupRate", null, null));
        assertEquals("{\"result\":\"UNITY\"}", call("getGameEngine", null, null));
        assertEquals("{}", call("noSuchMethod", null, null));
        // Without a scheme arg the answer is "{}", while an unresolvable scheme gives supported
        // false; registering an activity for the VIEW intent of that scheme makes it true.
        assertEquals("{}", call("isSchemeSupported", null, null));
        assertEquals("{\"supported\":false}", call("isSchemeSupported", "{\"scheme\":\"weixin\"}", null));
        ResolveInfo wechat = new ResolveInfo();
        wechat.activityInfo = new android.content.pm.ActivityInfo();
        wechat.activityInfo.packageName = "com.tencent.mm";
        Shadows.shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://")), wechat);
        assertEquals("{\"supported\":true}", call("isSchemeSupported", "{\"scheme\":\"weixin\"}", null));
        // The reply carries each flag under two key spellings with equal values.
        JSONObject device = new JSONObject(call("isEmulator", null, null));
        assertEquals(device.get("isEmulator"), device.get("is_emulator"));
        assertEquals(device.get("isArch64"), device.get("is_arch64"));

        // With overlays refused, the request answers false and starts the overlay permission
        // settings screen.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("{\"result\":false}", call("requestAlertPermission", null, null));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Shadows.shadowOf(game).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("{\"result\":true}", call("hasAlertPermission", null, null));

        // stop/startFloatWindow switch enabled, toggle hides the running button, and a pause and
        // resume of the game shows it again.
        call("stopFloatWindow", null, null);
        assertEquals("{\"result\":false}", call("isFloatWindowRunning", null, null));
        assertEquals("{\"result\":false}", call("isFloatWindowEnable", null, null));
        call("startFloatWindow", null, null);
        assertEquals("{\"result\":true}", call("isFloatWindowEnable", null, null));
        GameTool.instance().floater().toggle(game);
        assertEquals("{\"result\":false}", call("isFloatWindowRunning", null, null));
        controller.pause().resume();
        assertEquals("{\"result\":true}", call("isFloatWindowRunning", null, null));
    }

    @Test
    public void speedUpFromThePage() throws Exception {
        String answers = "{\"success\":\"ok\",\"fail\":\"bad\"}";
        // 5 is not among the offered rates 0.5, 1, 2 and 3, so the fail callback runs; 2 succeeds
        // and is passed back as "2.0".
        call("setSpeedupRate", "{\"rate\":5}", answers);
        assertTrue(js().startsWith("bad("));
        call("setSpeedupRate", "{\"rate\":2}", answers);
        assertEquals("ok(\"2.0\")", js());
        // Minimal mode needs running speed-up, so this first try fails; after startSpeedup the
        // same call succeeds.
        call("enterSpeedupMinimalMode", null, answers);
        assertTrue(js().startsWith("bad("));
        call("startSpeedup", "{}", answers);
        // startSpeedup takes the rate set earlier, 2.
        assertTrue(SpeedEngine.isRunning() && SpeedEngine.rate() == 2f);
        assertEquals("{\"isSpeedupRunning\":true}", call("isSpeedupRunning", null, null));
        call("enterSpeedupMinimalMode", null, answers);
        assertEquals("{\"isSpeedupMinimalMode\":true}", call("isSpeedupMinimalMode", null, null));
        call("exitSpeedupMinimalMode", null, answers);
        assertEquals("{\"isSpeedupMinimalMode\":false}", call("isSpeedupMinimalMode", null, null));
        call("stopSpeedup", null, answers);
        // Stopping calls the success callback with no arguments.
        assertEquals("ok()", js());
        assertFalse(SpeedEngine.isRunning());

        // before the tool's config has come
        java.lang.reflect.Field config = com.mivaria.operate.impl.provider.ImplOpeProvider.class.getDeclaredField("config");
        config.setAccessible(true);
        Object kept = config.get(com.mivaria.operate.impl.provider.ImplOpeProvider.instance());
        config.set(com.mivaria.operate.impl.provider.ImplOpeProvider.instance(), null);
        assertEquals("{}", call("getSpeedupRate", null, null));
        assertEquals("{\"isSpeedupRunning\":false}", call("isSpeedupRunning", null, null));
        config.set(com.mivaria.operate.impl.provider.ImplOpeProvider.instance(), kept);

        List<Object> sent = new ArrayList<>();
        // invokeCallBack sends {"methodName", "args"}; null varargs come out as an empty array.
        new OperateImplNative(sent::add).invokeCallBack("m", 1, "a");
        new OperateImplNative(sent::add).invokeCallBack("n", (Object[]) null);
        assertEquals("[{\"methodName\":\"m\",\"args\":[1,\"a\"]}, {\"methodName\":\"n\",\"args\":[]}]", sent.toString());
    }

    @Test
    public void clickSchemeIsSavedExecutedPausedAndDeleted() throws Exception {
        String answers = "{\"success\":\"ok\",\"fail\":\"bad\"}";
        // getClickerConfig hands the saved global config to the success callback as a JSON string.
        call("saveGlobalConfig", "{\"start_delay\":200}", answers);
        call("getClickerConfig", "{}", answers);
        assertEquals("ok(\"{\\\"start_delay\\\":200}\")", js());

        // In click edit, the float button is moved to the top child of the content view, and
        // clickerStatus reports 1.
        call("enterClickEdit", null, null);
        ViewGroup content = game.findViewById(android.R.id.content);
        assertEquals(GameTool.instance().floater().button, content.getChildAt(content.getChildCount() - 1));
        assertEquals("{\"result\":1}", call("clickerStatus", null, null));
        // A scheme with two points is saved and its new id, 1, goes to the success callback.
        call("saveScheme", "{\"name\":\"a\",\"points\":[{\"x\":10,\"y\":200,\"delay\":0},{\"x\":30,\"y\":40,\"delay\":100}]}", answers);
        assertEquals("ok(\"1\")", js());
        call("enterClickExecute", "{\"schemeId\":1}", null);
        // the game is in front while the clicker runs
        Clicker clicker = GameTool.instance().clicker();
        // Right after execute starts, the clicker is in its before-executing phase; within 260 ms,
        // which is past the 200 ms start_delay, that phase ends and the first point is tapped at
        // 10,200.
        assertTrue(clicker.isBeforeExecuting() && clicker.isExecuting() && clicker.executingId() == 1);
        ShadowLooper.idleMainLooper(260, TimeUnit.MILLISECONDS);
        assertFalse(clicker.isBeforeExecuting());
        assertEquals("[0@10,200, 1@10,200]", touches.toString());
        // Called straight on the main thread rather than through call(), so the paused status is
        // set before the next line checks it.
        bridge.invoke("{\"name\":\"pauseClicker\"}");
        assertEquals(Clicker.PAUSED, clicker.status());
        // While paused, a further second passes without the second point (delay 100) being tapped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, touches.size());
        // With exit true the clicker leaves execution and status returns to 0; preview then
        // reports 5.
        call("exitClicker", "{\"exit\":true}", null);
        assertEquals("{\"result\":0}", call("clickerStatus", null, null));

        call("enterPreview", "{\"schemeId\":1}", null);
        assertEquals("{\"result\":5}", call("clickerStatus", null, null));
        call("exitClicker", null, null);
        call("deleteScheme", "{\"schemeId\":1}", answers);
        assertEquals("ok(\"1\")", js());
        // The scheme was already deleted, so a second delete takes the fail callback.
        call("deleteScheme", "{\"schemeId\":1}", answers);
        assertTrue(js().startsWith("bad("));
    }

    @Test
    public void recordThenReplayAndCapture() throws Exception {
        call("enterRecordEdit", null, null);
        // the overlay lies under the tool's button
        ViewGroup content = game.findViewById(android.R.id.content);
        // The recording overlay is the child just below the float button, which stays on top.
        View overlay = content.getChildAt(content.getChildCount() - 2);
        long t = SystemClock.uptimeMillis();
        // A down at 5,206 and an up at 7,208 300 ms later; the overlay takes them, so the game
        // view logs nothing.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 206, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 7, 208, 0));
        // An unsaved recording counts as a modification until saveScheme stores it.
        assertEquals("{\"result\":true}", call("isModifyClicker", null, null));
        call("saveScheme", "{\"name\":\"r\"}", null);
        assertEquals("{\"result\":false}", call("isModifyClicker", null, null));
        call("saveScheme", "{\"name\":\"c\",\"points\":[]}", null);
        // The second scheme saved, "c", is listed with type "click".
        assertEquals("click", new JSONObject(call("getClickerScheme", null, null)).getJSONArray("result").getJSONObject(1).getString("type"));
        assertTrue(touches.isEmpty());
        call("enterRecordExecute", "{\"schemeId\":1}", null);
        // Replay gives the down at 1250 ms, and the up recorded 300 ms after it comes within the
        // next 100 ms; the clicker is then idle again.
        ShadowLooper.idleMainLooper(1250, TimeUnit.MILLISECONDS);
        assertEquals("[0@5,206]", touches.toString());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("[0@5,206, 1@7,208]", touches.toString());
        assertEquals(Clicker.IDLE, GameTool.instance().clicker().status());

        File shot = new File(game.getCacheDir(), "shots/a.png");
        // The success callback receives the saved path; the file's bytes 1 to 3 are "PNG" from the
        // PNG signature, and capture stays flagged until exitCapture.
        call("screenCapture", "{\"pathName\":\"" + shot.getPath() + "\"}", "{\"success\":\"ok\"}");
        assertEquals("ok(" + JSONObject.quote(shot.getPath()) + ")", js());
        byte[] png = Files.readAllBytes(shot.toPath());
        assertEquals("PNG", new String(png, 1, 3));
        assertTrue(new JSONObject(call("getClickerScheme", null, null)).getBoolean("capture"));
        call("exitCapture", null, null);
        assertFalse(ScreenshotManager.isCapturing());
        assertEquals(Clicker.IDLE, GameTool.instance().clicker().status());
    }
}
