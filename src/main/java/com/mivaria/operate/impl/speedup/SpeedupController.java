/*
 * Handles the page's speed-up calls against the state in GameToolConf.speedup, read fresh through
 * conf() on every use. Each action answers through GameTool.answer with "success" or "fail". A
 * rate is applied only after setRate finds it among the offered rates. Minimal mode can be entered
 * only while the speed-up runs, and stop clears both flags.
 */
package com.mivaria.operate.impl.speedup;

import android.app.Activity;

import com.gearup.speed.SpeedEngine;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.GameToolConf;

import org.json.JSONObject;

/**
 * The speed-up: sets the engine's rate, starts and stops it, and its minimal mode; the state is
 * kept in the tool's config and the page hears through its success and fail functions.
 */
public class SpeedupController {

    GameToolConf conf() {
        return GameTool.instance().config().gameTool();
    }

    /**
     * A rate the config offers; answers false (and the page's fail) otherwise.
     */
    boolean setRate(JSONObject callbacks, double rate, IOperate.Callback callback) {
        // The offer check compares doubles exactly, so 1.5 matches an offered 1.5 but 1.50001 does
        // not. On failure the stored rate stays as it was.
        if (!conf().isRateOffered(rate)) {
            GameTool.answer(callback, callbacks, "fail", "rate not offered: " + rate);
            return false;
        }
        conf().speedup.rate = rate;
        SpeedEngine.setRate((float) rate);
        return true;
    }

    public void setSpeedupRate(Activity activity, JSONObject callbacks, JSONObject object, IOperate.Callback callback) {
        // A missing object or a missing rate key becomes 0, which fails unless 0 is among the
        // offered rates.
        if (setRate(callbacks, object == null ? 0 : object.optDouble("rate", 0), callback)) {
            GameTool.answer(callback, callbacks, "success", conf().speedup.rate);
        }
    }

    public void start(Activity activity, JSONObject callbacks, JSONObject object, IOperate.Callback callback) {
        // Without a rate key, start keeps the rate last set, 1.0 by default. A rejected rate
        // returns before the engine starts, with the fail already answered.
        if (object != null && object.has("rate") && !setRate(callbacks, object.optDouble("rate"), callback)) {
            return;
        }
        SpeedEngine.setRate((float) conf().speedup.rate);
        SpeedEngine.start();
        conf().speedup.running = true;
        GameTool.answer(callback, callbacks, "success", conf().speedup.rate);
    }

    public void stop(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        SpeedEngine.stop();
        conf().speedup.running = false;
        conf().speedup.minimal = false;
        GameTool.answer(callback, callbacks, "success");
    }

    public void enterMinimalMode(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        if (!conf().speedup.running) {
            GameTool.answer(callback, callbacks, "fail", "speed-up not running");
            return;
        }
        conf().speedup.minimal = true;
        GameTool.answer(callback, callbacks, "success");
    }

    public void exitMinimalMode(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        conf().speedup.minimal = false;
        GameTool.answer(callback, callbacks, "success");
    }
}
