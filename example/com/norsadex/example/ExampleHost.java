/*
 * Drives the channel module from a JUnit test under Robolectric, on one game activity, in this
 * order: init, login, role report, pay, exit and logout. After each call, run idles the main
 * looper so work posted to the main thread runs before the next call. Every callback, and any
 * dialog newly in front, is printed with the "[host] " prefix. The login step also needs
 * systemRunsTheSdkScreen, because Robolectric only records a started activity and never creates
 * it. The static shown field carries over between run calls, so each dialog prints once.
 */
package com.norsadex.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.mivaria.operate.testing.Sdk;
import com.norsadex.gamesdk.core.channel.NorsaDexPlatformModuleImpl;
import com.norsadex.gamesdk.core.open.entity.NorsaDexPayInfo;
import com.norsadex.gamesdk.core.open.entity.NorsaDexRoleInfo;
import com.norsadex.gamesdk.core.open.listener.NorsaDexCallback;
import com.norsadex.gamesdk.core.open.listener.NorsaDexExitCallback;
import com.norsadex.gamesdk.core.open.listener.NorsaDexLoginCallback;
import com.norsadex.gamesdk.core.platform.entity.NorsaDexPlatOrderInfo;
import com.norsadex.gamesdk.core.platform.entity.NorsaDexPlatUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backend.Backend;

/**
 * The NorsaDex host's part, under Robolectric: a game activity whose manifest carries
 * NorsaDexChannelId, the channel module created and driven through its calls, each callback
 * printed. The backend is the stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * The prefix keeps the host's own lines apart from other output on standard out.
     */
    static void print(String line) {
        System.out.println("[host] " + line);
    }

    /**
     * Shared by sdkInit and sdkPay: it prints the success value, or the fail code and message.
     */
    final NorsaDexCallback<String> printing = new NorsaDexCallback<String>() {
        @Override public void onSuccess(String result) { print("onSuccess(\"" + result + "\")"); }
        @Override public void onFail(int code, String message) { print("onFail(" + code + ", " + message + ")"); }
    };

    /**
     * The dialog printed last. run compares by identity, so a dialog that stays up across several
     * run calls is printed only once.
     */
    static AlertDialog shown;

    /** Lets the game run for a while, then shows a new dialog in front, if any. */
    static void run(long ms) {
        // Time moves in 50 ms slices. run(3000) makes 60 slices, each idling the looper clock 50
        // ms and sleeping 10 ms of real time, about 600 ms of wall time in all. An interrupt ends
        // the loop early and skips the dialog check.
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        // A null dialog, a hidden one or the one already printed is skipped.
        AlertDialog dialog = Sdk.dialog();
        if (dialog != null && dialog.isShowing() && dialog != shown) {
            shown = dialog;
            print("dialog: " + Shadows.shadowOf(dialog).getTitle() + " / " + Shadows.shadowOf(dialog).getMessage());
        }
    }

    /**
     * Plays Android's part: starts the screen the SDK asked for; the other app it then asks is not
     * installed, so its answer is "cancelled".
     */
    static void systemRunsTheSdkScreen(Activity game) {
        // Null means the game started no screen since the last check, so there is nothing to run.
        android.content.Intent screen = Shadows.shadowOf(game).getNextStartedActivity();
        if (screen == null) {
            return;
        }
        try {
            // Creates the recorded activity class with the same intent and takes it through setup,
            // so the screen's own start-up code runs.
            Activity sdk = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName())
                    .asSubclass(Activity.class), screen).setup().get();
            // The request the screen made in turn is answered with RESULT_CANCELED and null data,
            // delivered to that activity's onActivityResult.
            org.robolectric.shadows.ShadowActivity.IntentForResult asked = Shadows.shadowOf(sdk).getNextStartedActivityForResult();
            if (asked != null) {
                print("the SDK asks " + asked.intent.getAction() + "; no app answers");
                Shadows.shadowOf(sdk).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            }
        } catch (ClassNotFoundException e) {
            // A component class the test classpath cannot load fails the test at once.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void hostDrivesTheChannelModule() {
        print("backend stand-in at " + Backend.start());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk.channelId("1001");

        NorsaDexPlatformModuleImpl module = new NorsaDexPlatformModuleImpl();
        module.onCreate(game, new Bundle());
        print("sdkInit");
        module.sdkInit(game, printing);
        // Each run after a call lets the callbacks posted back to the main looper fire before the
        // next call starts.
        run(3000);

        print("sdkLogin");
        module.sdkLogin(new NorsaDexLoginCallback<NorsaDexPlatUserInfo>() {
            @Override public void onLoginSuccess(NorsaDexPlatUserInfo user) { print("onLoginSuccess(" + user + ")"); }
            @Override public void onLoginFail(int code, String message) { print("onLoginFail(" + code + ", " + message + ")"); }
            @Override public void onLogoutSuccess() { print("onLogoutSuccess()"); }
        });
        // Login only launches the SDK's screen, and the login result comes back through that
        // screen's activity result, which this step delivers.
        systemRunsTheSdkScreen(game);
        run(1000);

        // The same role object goes into the pay info below.
        NorsaDexRoleInfo role = new NorsaDexRoleInfo("s1", "一区", "r1", "阿明", "12", "3000");
        print("sdkReportRoleInfo");
        module.sdkReportRoleInfo(role);
        run(1000);
        // Reads the backend's role map directly, to show whether the report arrived.
        print("backend keeps roles: " + backend.Routes.roles.keySet());

        NorsaDexPlatOrderInfo order = new NorsaDexPlatOrderInfo();
        // The current time in the id gives each run a new order id.
        order.orderId = "cp-" + System.currentTimeMillis();
        print("sdkPay");
        module.sdkPay(new NorsaDexPayInfo("60 钻石", "6", role), order, printing);
        run(2000);

        print("sdkExitGame");
        module.sdkExitGame(new NorsaDexExitCallback() {
            @Override public void onExitConfirm() { print("onExitConfirm()"); }
            @Override public void onExitCancel() { print("onExitCancel()"); }
        });
        run(500);
        print("player presses cancel");
        // Presses the negative button of the dialog in front, the cancel choice of the quit
        // question.
        Sdk.click(AlertDialog.BUTTON_NEGATIVE);

        print("sdkLogout");
        module.sdkLogout();
        run(1000);
    }
}
