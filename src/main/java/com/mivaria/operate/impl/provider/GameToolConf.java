package com.mivaria.operate.impl.provider;

import com.mivaria.operate.impl.floater.FloaterConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game tool's config and speed-up state: the game's engine; whether the speed-up runs and is
 * minimal; the rates offered and the one set.
 */
public class GameToolConf {

    public static class SpeedupState {
        public boolean running;
        public boolean minimal;
        public double rate = 1.0;
    }

    public final FloaterConfig floater;
    public final SpeedupState speedup = new SpeedupState();
    public final JSONArray rates;
    public final JSONObject switches;

    public GameToolConf(JSONObject json) {
        floater = new FloaterConfig(json.optString("engine"));
        rates = json.optJSONArray("rates") == null ? new JSONArray() : json.optJSONArray("rates");
        switches = json.optJSONObject("switch") == null ? new JSONObject() : json.optJSONObject("switch");
    }

    public boolean isRateOffered(double rate) {
        for (int i = 0; i < rates.length(); i++) {
            if (rates.optDouble(i) == rate) {
                return true;
            }
        }
        return false;
    }

    /**
     * The speed-up rates: {"rate": the one set, "rates": [...]}.
     */
    public JSONObject speedupRate() {
        try {
            return new JSONObject().put("rate", speedup.rate).put("rates", rates);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
