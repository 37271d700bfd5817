/*
 * Runs the SDK's instant messaging against a local ImServer and checks login state, daemon
 * broadcasts, re-initialization and the chat page's JavaScript bridge. setUp logs a fresh user
 * into the provider before Sdk.init so messaging starts with that user, then waits until MobileIM
 * reports initialized. daemonMessages() reads the application's broadcasts and turns each daemon
 * message into action:uid, which tests compare against. tearDown releases the provider and the
 * static DeliverService fields and nulls them so the next setUp starts without them.
 */
package com.mivaria.operate.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.MediaChooser;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.control.broadcast.HostBroadcastReceiver;
import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;
import com.mivaria.operate.provider.OperateProvider;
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
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.ImServer;
import backend.Routes;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    ActivityController<Activity> game;
    Routes.User user;

    @Before
    public void setUp() throws Exception {
        Sdk.app();
        ImServer.start();
        // Keeps the controller, not just the activity, so tests can pause and resume the game.
        game = Robolectric.buildActivity(Activity.class).setup();
        user = Routes.user("chat-" + System.nanoTime());
        Routes.addAccount(user);
        Routes.usersByToken.put(user.token, user);
        LoginEntity login = new LoginEntity();
        login.parse(user.login());
        // The login is stored before init, so init finds a signed-in user.
        OperateProvider.getInstance().getUserProvider().onLogin(login);
        Sdk.init(game.get());
        Sdk.await(MobileIM::isInitialized);
    }

    @After
    public void tearDown() {
        OperateProvider.getInstance().release(game.get());
        // remoteInitializer and serviceLock are static; both are released only when
        // remoteInitializer is set, then both are cleared.
        if (DeliverService.remoteInitializer != null) {
            DeliverService.remoteInitializer.release();
            DeliverService.serviceLock.release();
        }
        DeliverService.remoteInitializer = null;
        DeliverService.serviceLock = null;
    }

    List<String> daemonMessages() {
        List<String> out = new ArrayList<>();
        for (Intent intent : Shadows.shadowOf(game.get().getApplication()).getBroadcastIntents()) {
            if ("com.mivaria.im.push.action.DAEMON_MESSAGE".equals(intent.getAction())) {
                // A missing extra prints as null, so restore:null means no uid was sent.
                out.add(intent.getStringExtra("action") + ":" + intent.getStringExtra("uid"));
            }
        }
        return out;
    }

    @Test
    public void imStartsWithTheUserAndFollowsLoginAndResume() {
        String uid = user.accounts.get(0).optString("uid");
        // Options saved for the messaging service hold the account's uid, an imt- token and the
        // im-key app id.
        assertEquals(uid, ServiceHelper.loadOptions(game.get()).getUid());
        assertTrue(ServiceHelper.loadOptions(game.get()).getToken().startsWith("imt-"));
        assertEquals("im-key", ServiceHelper.loadOptions(game.get()).getAppId());

        OperateProvider.getInstance().notifyLoginStatus(UserProvider.LoginStatus.onLogin);
        // A login notice broadcasts uid_changed with the uid; a logout notice broadcasts it with
        // an empty uid.
        Sdk.await(() -> daemonMessages().contains("uid_changed:" + uid));
        OperateProvider.getInstance().notifyLoginStatus(UserProvider.LoginStatus.onLogout);
        assertTrue(daemonMessages().contains("uid_changed:"));

        int before = daemonMessages().size();
        // Starting an SDK activity sends no daemon message, while pausing and resuming the game
        // sends restore with no uid.
        Robolectric.buildActivity(OperateActivity.class).create().start().resume();
        assertEquals(before, daemonMessages().size());
        game.pause().resume();
        assertEquals("restore:null", daemonMessages().get(daemonMessages().size() - 1));
    }

    @Test
    public void initAgainAfterDestroyLogsInWithTheNewToken() {
        String uid = user.accounts.get(0).optString("uid");
        Sdk.await(() -> ImServer.isOnline(uid));
        // The first login token as the IM server received it.
        String first = ImServer.logins.get(uid).optString("token");
        // Destroy takes the user offline; a new init logs in again with a different token, the one
        // the backend issued last, which is also saved in the options.
        TheeOperate.destroy(game.get());
        Sdk.await(() -> !ImServer.isOnline(uid));
        Sdk.init(game.get());
        Sdk.await(() -> ImServer.isOnline(uid) && !first.equals(ImServer.logins.get(uid).optString("token")));
        assertEquals(Routes.imTokens.get(uid), ServiceHelper.loadOptions(game.get()).getToken());
    }

    @Test
    public void chatBridgeFromThePage() throws Exception {
        OperateProvider.getInstance().notifyLoginStatus(UserProvider.LoginStatus.onLogin);
        // The chat bridge sits on the user center's web view, opened by tapping the ball.
        OperateProvider.getInstance().getFloatWindowManager().ball.performClick();
        ShadowWebView web = Shadows.shadowOf(OperateProvider.getInstance().getUserCenterHandler().webView.webView);
        ChatJsInterface chat = (ChatJsInterface) web.getJavascriptInterface(ChatJsInterface.JS_BRIDGE_NAME);

        chat.registerEvent(ChatJsInterface.MSG_EVENT, "onMsg");
        // A push_message broadcast with one notify reaches the registered handler as the notify's
        // text.
        new HostBroadcastReceiver().onReceive(game.get(), new Intent(HostBroadcastReceiver.ACTION_HOST_MESSAGE).putExtra("action", "push_message")
                .putParcelableArrayListExtra("notifies", new ArrayList<>(Arrays.asList(new NotifyModel("1", "客服", "你好", 1, false)))));
        ShadowLooper.idleMainLooper();
        assertEquals("onMsg(\"你好\")", web.getLastEvaluatedJavascript());

        chat.registerEvent(ChatJsInterface.KEYBOARD_EVENT, "onKb");
        // Keyboard changes reach the page as JSON with keyboardVisible and keyboardHeight.
        chat.onKeyboardChanged(true, 320);
        ShadowLooper.idleMainLooper();
        assertEquals("onKb(\"{\\\"keyboardVisible\\\":true,\\\"keyboardHeight\\\":320}\")", web.getLastEvaluatedJavascript());

        chat.registerEvent(ChatJsInterface.ROTATE_EVENT, "onRotate");
        // toggleRotate opens a companion page whose url carries the tag; toggling from that page
        // finishes it and calls the rotate handler.
        chat.toggleRotate("c1");
        Intent companion = Shadows.shadowOf(game.get()).getNextStartedActivity();
        assertEquals("https://chat.example/index.html?tag=c1", companion.getStringExtra("HtmlFragment.KEY_URL"));
        OperateActivity portrait = Robolectric.buildActivity(OperateActivity.class, companion).setup().get();
        ImCompanionFragment.toggle(portrait, "c1");
        assertTrue(portrait.isFinishing());
        ShadowLooper.idleMainLooper();
        assertEquals("onRotate()", web.getLastEvaluatedJavascript());
    }

    @Test
    public void uploadAndPhotoAlbumAnswerThePage() throws Exception {
        // A bridge on a bare web view is enough for upload and album calls; no user center is
        // opened.
        ChatJsInterface chat = new ChatJsInterface(new com.mivaria.operate.support.component.webview.AlWebView(game.get()));
        ShadowWebView web = Shadows.shadowOf(chat.webView.webView);
        File file = new File(game.get().getCacheDir(), "a.txt");
        Files.write(file.toPath(), "hi".getBytes());
        // Upload success calls the success function with a JSON string that echoes ext; a missing
        // file calls the fail function.
        chat.uploadFile(new JSONObject().put("filePath", file.getPath()).put("ext", "l1").put("successFuncName", "ok").put("failFuncName", "bad").toString());
        Sdk.await(() -> String.valueOf(web.getLastEvaluatedJavascript()).startsWith("ok("));
        assertTrue(web.getLastEvaluatedJavascript().contains("\\\"ext\\\":\\\"l1\\\""));
        chat.uploadFile("{\"filePath\":\"/no/such\",\"ext\":\"l2\",\"successFuncName\":\"ok\",\"failFuncName\":\"bad\"}");
        Sdk.await(() -> String.valueOf(web.getLastEvaluatedJavascript()).startsWith("bad("));

        // openPhotoAlbum starts MediaChooser with photoMaxNum as its limit; the chooser's result
        // string is handed to the success function, quoted.
        chat.openPhotoAlbum("{\"photoMaxNum\":3,\"successFuncName\":\"picked\"}");
        Intent started = Shadows.shadowOf(game.get()).getNextStartedActivity();
        assertEquals(MediaChooser.class.getName(), started.getStringExtra("AbsActivity.KEY_FRAGMENT"));
        assertEquals(3, started.getIntExtra(MediaChooser.maxNumKey, 0));
        MediaChooser.chosenListener.onMediaChosen("[]");
        ShadowLooper.idleMainLooper();
        assertEquals("picked(\"[]\")", web.getLastEvaluatedJavascript());
    }
}
