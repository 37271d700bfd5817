/*
 * Checks the user center that the floating ball opens for a signed-in user, by calling its
 * JavaScript bridge the way the page would. setUp creates a fresh backend user, logs it in through
 * the provider, records each logout the game's listener hears, taps the ball and keeps the bridge
 * and the shadow of the center's web view. Tests then cover placeholder, page and window control,
 * account switching, token refresh, coupons, opening pages and images, and logout. account() reads
 * the current account, giving the string null when signed out.
 */
package com.mivaria.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.coupon.couppop.CouponFloat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.testing.Sdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.Routes;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    Activity game;
    Routes.User user;
    UserCenterJsInterface bridge;
    ShadowWebView web;
    final List<String> logouts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Sdk.app();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk.init(game);
        // The nanoTime suffix gives each test its own backend user, since Routes keeps its tables
        // in static fields.
        user = Routes.user("uc-" + System.nanoTime());
        Routes.addAccount(user);
        // Registering the token lets the backend resolve it to this user.
        Routes.usersByToken.put(user.token, user);
        LoginEntity login = new LoginEntity();
        login.parse(user.login());
        OperateProvider provider = OperateProvider.getInstance();
        provider.getUserProvider().onLogin(login);
        provider.notifyLoginStatus(UserProvider.LoginStatus.onLogin);
        // Every logout the game is told about becomes one entry.
        TheeOperate.setUserListener(() -> logouts.add("logout"));
        // the ball shows on the game; a tap opens the user center
        provider.getFloatWindowManager().ball.performClick();
        UserCenterNewHandler handler = provider.getUserCenterHandler();
        web = Shadows.shadowOf(handler.webView.webView);
        // The bridge is the object the web view exposes under JS_BRIDGE_NAME.
        bridge = (UserCenterJsInterface) web.getJavascriptInterface(UserCenterNewHandler.JS_BRIDGE_NAME);
    }

    String account() {
        // String.valueOf of a null result gives the string "null", so callers can compare with
        // equals while signed out.
        return String.valueOf(OperateProvider.getInstance().getUserProvider().getUserInfo() == null ? null
                : OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount());
    }

    @Test
    public void pageLoadsThenClosesByBackOrHide() {
        UserCenterNewHandler handler = OperateProvider.getInstance().getUserCenterHandler();
        // Opening the center loads its index page, with the placeholder shown until the page hides
        // it.
        assertEquals("https://uc.example/index.html", web.getLastLoadedUrl());
        View placeholder = handler.window.findViewWithTag("placeholder");
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        bridge.hidePlaceholder();
        assertEquals(View.GONE, placeholder.getVisibility());
        // updatePage reloads the index with the page name as a page query parameter.
        bridge.updatePage("coupon");
        assertEquals("https://uc.example/index.html?page=coupon", web.getLastLoadedUrl());
        web.setCanGoBack(true);
        // goBack steps back through web history when there is any and closes the center when there
        // is none.
        bridge.goBack();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        bridge.goBack();
        assertFalse(handler.isOpen());
        // Reopens the center through the ball so hideWindow has an open window to close.
        OperateProvider.getInstance().getFloatWindowManager().ball.performClick();
        bridge.hideWindow();
        assertFalse(handler.isOpen());
        // An unknown method name answers an empty JSON object.
        assertEquals("{}", bridge.invoke("{\"name\":\"noSuchMethod\"}"));
    }

    @Test
    public void switchAccountPicksAnotherAccount() throws Exception {
        bridge.switchAccount();
        // The dialog need not show at once, so the test waits for it.
        Sdk.await(() -> ShadowDialog.getLatestDialog() instanceof com.mivaria.operate.account.accountslector.AccountChangeDialog);
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog lists the user's two accounts; choosing row 1 makes the second one current.
        assertEquals(2, list.getCount());
        Shadows.shadowOf(list).performItemClick(1);
        assertEquals(user.accounts.get(1).getString("account"), account());
        // The switch tells the game exactly one logout, the public API then returns the new
        // account, and the center is closed.
        assertEquals("[logout]", logouts.toString());
        assertEquals(account(), TheeOperate.getUser().getAccount());
        assertFalse(OperateProvider.getInstance().getUserCenterHandler().isOpen());
    }

    static ListView findList(View view) {
        // Depth-first, children in order: returns the first ListView found, or null when the tree
        // has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void switchAltAccountAndRefreshToken() throws Exception {
        // addAccount returns the new account's JSON, which the page passes to switchAltAccount.
        JSONObject alt = Routes.addAccount(user);
        bridge.switchAltAccount(alt.toString());
        Sdk.await(() -> account().equals(alt.optString("account")));
        assertEquals("[logout]", logouts.toString());
        // The alt account belongs to the same backend user, so the uid is unchanged.
        assertEquals(user.uid, OperateProvider.getInstance().getUserProvider().getUserInfo().getUid());

        // refreshToken with the user's current token logs out once more, writes login data to
        // storage and leaves the provider on that token.
        bridge.invoke("{\"name\":\"refreshToken\",\"args\":{\"token\":\"" + user.token + "\"}}");
        Sdk.await(() -> logouts.size() == 2);
        Sdk.await(() -> !StorageUtils.get(StorageUtils.KEY_LOGIN_DATA).isEmpty());
        assertEquals(user.token, OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken());

        // a failed login-data fetch keeps the stored login
        String stored = StorageUtils.get(StorageUtils.KEY_LOGIN_DATA);
        int fetched = Backend.callsTo("user-loginData").size();
        Backend.Route loginData = Backend.routes.get("user-loginData");
        // Swaps the login-data route for a 503 reply, keeping the original to restore afterwards.
        Backend.routes.put("user-loginData", call -> new Backend.Reply(503, "text/plain", "down".getBytes()));
        bridge.invoke("{\"name\":\"refreshToken\",\"args\":{\"token\":\"" + user.token + "\"}}");
        // Waits for the third logout and the failed fetch, then 300 more milliseconds so any late
        // storage write would have landed.
        Sdk.await(() -> logouts.size() == 3 && Backend.callsTo("user-loginData").size() > fetched);
        long settled = System.currentTimeMillis() + 300;
        Sdk.await(() -> System.currentTimeMillis() > settled);
        // Restoring the route before the assert keeps later tests off the failing route even if
        // the assert fails.
        Backend.routes.put("user-loginData", loginData);
        assertEquals(stored, StorageUtils.get(StorageUtils.KEY_LOGIN_DATA));

        // A token the backend doesn't know signs the user out and removes the floating ball.
        bridge.invoke("{\"name\":\"refreshToken\",\"args\":{\"token\":\"stale\"}}");
        Sdk.await(() -> !TheeOperate.isLogin());
        assertNull(OperateProvider.getInstance().getFloatWindowManager().ball);
    }

    @Test
    public void couponsAreKeptAndShown() {
        // A second coupon with an id already held replaces it: one coupon remains, shown with the
        // later name.
        bridge.invoke("{\"name\":\"addCoupon\",\"args\":{\"id\":\"c1\",\"name\":\"满10减2\"}}");
        bridge.invoke("{\"name\":\"addCoupon\",\"args\":{\"id\":\"c1\",\"name\":\"满10减3\"}}");
        assertEquals(1, CouponFloat.getInstance().coupons.size());
        bridge.invoke("{\"name\":\"openCoupPop\",\"args\":{}}");
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("满10减3", popup.getListView().getAdapter().getItem(0));
    }

    @Test
    public void openPageLogoutAndFullscreenImage() throws Exception {
        // Opening a page from the center removes the floating ball and starts an activity carrying
        // the url.
        bridge.openHtmlPage("{\"title\":\"反馈\",\"url\":\"https://uc.example/feedback\",\"orientation\":\"portrait\"}");
        assertNull(OperateProvider.getInstance().getFloatWindowManager().ball);
        assertEquals("https://uc.example/feedback", Shadows.shadowOf(game).getNextStartedActivity().getStringExtra("HtmlFragment.KEY_URL"));

        // A relative image path is resolved against the center page's base address.
        bridge.openFullscreenImg("img/a.png");
        assertEquals("https://uc.example/img/a.png", ((FullscreenImgDialog) ShadowDialog.getLatestDialog()).imageUrl);

        // Counts track calls first so only calls made after this point are searched.
        int tracked = Backend.callsTo("event-track").size();
        bridge.logoutClick();
        // logoutClick asks first; the positive button signs out, closes the center, tells the game
        // once and tracks minetab_quit.
        Sdk.click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(TheeOperate.isLogin());
        assertFalse(OperateProvider.getInstance().getUserCenterHandler().isOpen());
        assertEquals("[logout]", logouts.toString());
        Sdk.await(() -> Backend.callsTo("event-track").stream().skip(tracked)
                .anyMatch(call -> "minetab_quit".equals(call.query.get("event"))));
        // Drains remaining main-looper tasks before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
