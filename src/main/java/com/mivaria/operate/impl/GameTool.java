package com.mivaria.operate.impl;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.clicker.Clicker;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.main.GameToolPage;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.provider.ImplConfigModel;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.speedup.SpeedupController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game tool: its float button, speed-up and clicker on the game's activity.
 */
public class GameTool {

    private static final GameTool INSTANCE = new GameTool();

    private final SpeedupController speedup = new SpeedupController();
    private final Clicker clicker = new Clicker();
    private Floater floater;

    public static GameTool i() {
        return INSTANCE;
    }

    /**
     * Answers the page through the host: the function the page named under key, with the args.
     */
    public static void answer(IOperate.Callback callback, JSONObject callbacks, String key, Object... args) {
        if (callbacks != null && callbacks.has(key)) {
            new OperateImplNative(callback).invokeCallBack(callbacks.optString(key), args);
        }
    }

    /**
     * Starts on the game's activity; the float button shows when the config switches it on.
     */
    public void a(Activity activity, IOperate.Callback callback) {
        floater = new Floater();
        if (h().a().switches.optBoolean("float_window")) {
            floater.b(true);
        }
    }

    public void a(Activity activity) {
        if (floater != null) {
            floater.a();
            floater = null;
        }
        if (h() != null) {
            speedup.c(activity, null, null);
        }
        b();
        GameToolPage.close();
    }

    public void b() {
        clicker.a(true, false, 0);
    }

    public Floater c() {
        return floater;
    }

    /**
     * Which tools the config switches on.
     */
    public JSONObject d() {
        return h() == null ? new JSONObject() : h().a().switches;
    }

    /**
     * {"running", "minimal", "rate"} as text; "{}" before the config has arrived.
     */
    public Object e() {
        if (h() == null) {
            return "{}";
        }
        GameToolConf conf = h().a();
        try {
            return new JSONObject().put("running", conf.c.d).put("minimal", conf.c.e).put("rate", conf.c.rate).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public ImplConfigModel h() {
        return ImplOpeProvider.instance().a();
    }

    public SpeedupController j() {
        return speedup;
    }

    public Clicker a() {
        return clicker;
    }

    /**
     * A new bridge for a game-tool page.
     */
    public Object a(IOperate.Args args) {
        return new OperateImplNative(args.callback());
    }
}
