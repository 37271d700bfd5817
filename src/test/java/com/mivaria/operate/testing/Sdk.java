package com.mivaria.operate.testing;

import android.app.Application;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.network.NetworkContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Test helpers: the stand-in backend started before the SDK loads, and waiting on the main looper.
 */
public class Sdk {

    public static Application app() {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        AlContext.init(app);
        NetworkContext.init(app);
        return app;
    }

    /**
     * Starts the SDK for the activity as init does, then runs what follows crypt's success (the
     * stand-in refuses crypt): the tests begin behind the gate.
     */
    public static void init(android.app.Activity activity) {
        com.mivaria.operate.provider.OperateProvider.getInstance().init(activity,
                new com.mivaria.operate.api.TheeOptions.Builder(activity).setGameId("1001").build());
        ready(activity);
    }

    /** What follows crypt's success, waited for. */
    public static void ready(android.app.Activity activity) {
        java.util.concurrent.atomic.AtomicBoolean ready = new java.util.concurrent.atomic.AtomicBoolean();
        com.mivaria.operate.main.ApiMain.onCryptReady(activity, (ok, code, message) -> ready.set(ok));
        await(ready::get);
    }

    /** The game's manifest meta-data NorsaDexChannelId; null removes it. */
    public static void channelId(String id) {
        Application app = RuntimeEnvironment.getApplication();
        android.os.Bundle meta = new android.os.Bundle();
        if (id != null) {
            meta.putString("NorsaDexChannelId", id);
        }
        org.robolectric.Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    }

    /** The dialog in front, after the main looper has run. */
    public static android.app.AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the dialog in front. */
    public static void click(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, or fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
