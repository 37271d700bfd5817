/*
 * Drives the game platform module's login through a simulated vending app answer under Robolectric
 * and checks what the game's login callback receives. Each test calls login(), which starts the
 * SDK's screen and returns it with the route intent it sent for a result. The test then feeds an
 * answer to that screen and waits for the callback to record a line in events. setUp clears any
 * stored user, and tearDown removes the cloud and login config that tests put into the shared
 * route table. The last test checks the carrier table and the one-key report event without logging
 * in.
 */
package com.mivaria.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.account.onekey.cm.CmLoginImpl;
import com.mivaria.operate.account.onekey.ct.CtLoginImpl;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.account.onekey.report.Event;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.testing.Sdk;
import com.norsadex.gamesdk.core.channel.NorsaDexPlatformModuleImpl;
import com.norsadex.gamesdk.core.open.listener.NorsaDexLoginCallback;
import com.norsadex.gamesdk.core.platform.entity.NorsaDexPlatUserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.Routes;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    Activity game;
    NorsaDexPlatformModuleImpl module;
    final List<String> events = new ArrayList<>();
    /**
     * Records each callback as one line, so tests compare the order and text of what the game was
     * told; a success line carries the user id and token.
     */
    final NorsaDexLoginCallback<NorsaDexPlatUserInfo> callback = new NorsaDexLoginCallback<NorsaDexPlatUserInfo>() {
        @Override public void onLoginSuccess(NorsaDexPlatUserInfo user) { events.add("login " + user.userId + " " + user.token); }
        @Override public void onLoginFail(int code, String message) { events.add("fail " + code); }
        @Override public void onLogoutSuccess() { events.add("logout"); }
    };

    @Before
    public void setUp() {
        Sdk.app();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        module = new NorsaDexPlatformModuleImpl();
        module.onCreate(game, null);
        Sdk.channelId("1001");
        module.sdkInit(game, null);
        // Runs two seconds of main-looper time so work posted by sdkInit has run before ready is
        // called.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Sdk.ready(game);
        // Drops any login left in the user provider so each test starts signed out.
        OperateProvider.getInstance().getUserProvider().clear();
    }

    @After
    public void tearDown() throws Exception {
        // Removing these keeps later tests on the default config, since the route table is shared
        // across tests.
        Routes.config.remove("cloud");
        Routes.config.remove("login");
    }

    /** sdkLogin, then the SDK's screen asks the vending app; returns that screen and the route intent. */
    Object[] login() {
        // Starting login opens the SDK's screen; building that activity makes it ask for the
        // route, so both intents are taken in this order: index 0 of the result is the screen,
        // index 1 the intent it started for a result.
        module.sdkLogin(callback);
        Intent screen = Shadows.shadowOf(game).getNextStartedActivity();
        OperateActivity activity = Robolectric.buildActivity(OperateActivity.class, screen).setup().get();
        return new Object[]{activity, Shadows.shadowOf(activity).getNextStartedActivityForResult().intent};
    }

    @Test
    public void vendingAppAnswerSignsInThenLogoutTellsTheGame() throws Exception {
        Object[] started = login();
        Intent route = (Intent) started[1];
        assertEquals("com.ssbq.vending.action.ROUTE", route.getAction());
        // The route carries its request as JSON in the data extra; this one asks for silent auth.
        assertEquals("login/silent_auth", new JSONObject(route.getStringExtra("data")).getString("router"));
        // Code 0 with an auth code is a success answer; the ids JSON gives the vid that later
        // shows up in the common params.
        Shadows.shadowOf((Activity) started[0]).receiveResult(route, Activity.RESULT_OK,
                new Intent().putExtra("code", 0).putExtra("auth_code", "ac-1").putExtra("ids", "{\"vid\":\"v9\"}"));
        // The callback may arrive off this thread, so the test waits until the first line is
        // recorded.
        Sdk.await(() -> !events.isEmpty());
        // The expected account is the first one the backend holds for the auth code ac-1.
        JSONObject account = Routes.user("ac-1").accounts.get(0);
        assertEquals("login " + account.getString("account") + " " + account.getString("token"), events.get(0));
        assertTrue(((Activity) started[0]).isFinishing());
        assertEquals("v9", OperateProvider.getInstance().commonParams().get("vid"));

        // A second login while signed in answers with the same user line, without any answer being
        // fed in.
        module.sdkLogin(callback);
        assertEquals(events.get(0), events.get(1));
        module.sdkLogout();
        assertEquals("logout", events.get(2));
        assertNull(com.mivaria.operate.api.TheeOperate.getUser());
    }

    @Test
    public void noAnswerAndNoStoredLoginFails() {
        Object[] started = login();
        // A cancelled result with no data means the vending app gave no answer.
        Shadows.shadowOf((Activity) started[0]).receiveResult((Intent) started[1], Activity.RESULT_CANCELED, null);
        Sdk.await(() -> !events.isEmpty());
        // Exactly one line, the fail with code 3: with no stored login there is no fallback
        // success.
        assertEquals("[fail 3]", events.toString());
        // The failure is also reported; reportsBefore was read when JUnit built this test
        // instance, before setUp, so any report from this test raises the count.
        Sdk.await(() -> Backend.callsTo("report-exception").size() > reportsBefore);
    }

    /**
     * A field initializer, so it is captured once per test instance, ahead of setUp.
     */
    int reportsBefore = Backend.callsTo("report-exception").size();

    @Test
    public void noAnswerFallsBackToTheStoredLogin() throws Exception {
        // Enables silent login, then re-runs ready so the SDK has the new config before login.
        Routes.config.put("login", new JSONObject().put("silent_login_enabled", true));
        Sdk.ready(game);
        Routes.User user = Routes.user("stored");
        Routes.addAccount(user);
        // Registering the token lets the backend resolve the stored login back to this user.
        Routes.usersByToken.put(user.token, user);
        // Stores the user's login encoded the way the SDK keeps it, so the fallback has a login to
        // use.
        StorageUtils.save(StorageUtils.KEY_LOGIN_DATA, XBoxUtils.encode(user.login().toString()));
        Object[] started = login();
        // Code 5 carries no auth code; with silent login enabled the SDK signs in with the stored
        // login instead of failing.
        Shadows.shadowOf((Activity) started[0]).receiveResult((Intent) started[1], Activity.RESULT_OK,
                new Intent().putExtra("code", 5));
        Sdk.await(() -> !events.isEmpty());
        assertEquals("login " + user.accounts.get(0).getString("account") + " " + user.accounts.get(0).getString("token"), events.get(0));
    }

    @Test
    public void cloudGameSendsItsExtrasAndTellsTheClient() throws Exception {
        // access_mode 1 in the cloud config makes the route carry the cloud extras checked below.
        Routes.config.put("cloud", new JSONObject().put("access_mode", 1));
        Sdk.ready(game);
        Object[] started = login();
        Intent route = (Intent) started[1];
        assertTrue(route.getBooleanExtra("from_cloud", false));
        assertTrue(route.getStringExtra("device").contains("model"));
        assertTrue(route.getLongExtra("send_at", 0) > 0);
        // The answer names the cloud client package; the SDK keeps it and addresses its last
        // broadcast to that package.
        Shadows.shadowOf((Activity) started[0]).receiveResult(route, Activity.RESULT_OK,
                new Intent().putExtra("code", 0).putExtra("auth_code", "ac-cloud").putExtra("client", "com.cloud.client"));
        Sdk.await(() -> !events.isEmpty());
        assertEquals("com.cloud.client", OperateProvider.getInstance().getCloudProvider().getClient());
        List<Intent> sent = Shadows.shadowOf(game.getApplication()).getBroadcastIntents();
        assertEquals("com.cloud.client", sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void carrierTableAndOneKeyEvent() throws Exception {
        // mnType maps a SIM operator string to a type name and null to unknown; these are checked
        // as plain table entries.
        assertEquals("cmcc", MNC.mnType("46007"));
        assertEquals("wo", MNC.mnType("46009"));
        assertEquals("tianyi", MNC.mnType("46011"));
        assertEquals("unknown", MNC.mnType(null));
        TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // current() reads the SIM operator from the telephony service; a value missing from the
        // table gives Other.
        Shadows.shadowOf(phone).setSimOperator("46001");
        assertEquals(MNC.Unicom, MNC.current());
        Shadows.shadowOf(phone).setSimOperator("99999");
        assertEquals(MNC.Other, MNC.current());
        assertEquals(0, MNC.Other.displayName());
        assertTrue(MNC.Telecom.defaultAppLogo() != 0);
        // The returned class follows the name passed in rather than the value it is called on:
        // Mobile with CtUnicom gives CtLoginImpl, Telecom with CmTelecom gives CmLoginImpl holding
        // the key; an unknown name gives null, and Other gives null even for a known name.
        assertTrue(MNC.Mobile.loginImpl("CtUnicom", "k") instanceof CtLoginImpl);
        assertEquals("k", ((CmLoginImpl) MNC.Telecom.loginImpl("CmTelecom", "k")).appKey);
        assertNull(MNC.Mobile.loginImpl("Sms", "k"));
        assertNull(MNC.Other.loginImpl("CmMobile", "k"));

        int before = Backend.callsTo("report-onekey").size();
        // The empty key and the null value are passed to show that both are left out of kv.
        new Event().markStart().withAction(Event.LOGIN).withThirdPartyInfo("Cm", MNC.mnType("46000"), "app1")
                .addParam("", "x").addParam("skip", null).send();
        Sdk.await(() -> Backend.callsTo("report-onekey").size() > before);
        // The report posts its events as a JSON array in the events parameter; the first entry is
        // this event.
        JSONObject report = new JSONArray(Backend.callsTo("report-onekey").get(before).param("events")).getJSONObject(0);
        // kv holds only the fixed fields, in this order, with neither added param.
        assertEquals("{\"traceKey\":\"onekey\",\"action\":\"login\",\"p3rdName\":\"Cm\",\"mnType\":\"cmcc\",\"appId\":\"app1\"}",
                report.getJSONObject("kv").toString());
        // tc comes back as a string holding a number that must stay under 5000.
        assertTrue(Long.parseLong(report.getString("tc")) < 5000);
    }
}
