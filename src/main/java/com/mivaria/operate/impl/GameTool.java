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

    public static GameTool instance() {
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
    public void init(Activity activity, IOperate.Callback callback) {
        floater = new Floater();
        if (config().gameTool().switches.optBoolean("float_window")) {
            floater.setEnabled(true);
        }
    }

    public void destroy(Activity activity) {
        if (floater != null) {
            floater.hide();
            floater = null;
        }
        if (config() != null) {
            speedup.stop(activity, null, null);
        }
        destroyClicker();
        GameToolPage.close();
    }

    public void destroyClicker() {
        clicker.exit(true, false, 0);
    }

    public Floater floater() {
        return floater;
    }

    /**
     * Which tools the config switches on.
     */
    public JSONObject switches() {
        return config() == null ? new JSONObject() : config().gameTool().switches;
    }

    /**
     * {"running", "minimal", "rate"} as text; "{}" before the config has arrived.
     */
    public Object speedupState() {
        if (config() == null) {
            return "{}";
        }
        GameToolConf conf = config().gameTool();
        try {
            return new JSONObject().put("running", conf.speedup.running).put("minimal", conf.speedup.minimal).put("rate", conf.speedup.rate).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public ImplConfigModel config() {
        return ImplOpeProvider.instance().config();
    }

    public SpeedupController speedup() {
        return speedup;
    }

    public Clicker clicker() {
        return clicker;
    }

    /**
     * A new bridge for a game-tool page.
     */
    public Object newImplNative(IOperate.Args args) {
        return new OperateImplNative(args.callback());
    }
}
