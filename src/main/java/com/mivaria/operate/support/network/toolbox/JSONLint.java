package com.mivaria.operate.support.network.toolbox;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules a JSON object must all pass: new JSONLint().same(0, "code").exist("result").on(json).
 */
public class JSONLint {

    private interface Rule {
        boolean pass(JSONObject json);
    }

    private final List<Rule> rules = new ArrayList<>();

    /**
     * The key is there and its text is not empty.
     */
    public JSONLint notEmpty(String key) {
        rules.add(json -> !TextUtils.isEmpty(json.optString(key)));
        return this;
    }

    /**
     * The key holds the value, compared as text, so 0 matches 0 whether int or long.
     */
    public JSONLint same(Object value, String key) {
        rules.add(json -> json.has(key) && String.valueOf(value).equals(String.valueOf(json.opt(key))));
        return this;
    }

    public JSONLint exist(String key) {
        rules.add(json -> json.has(key));
        return this;
    }

    /**
     * A null object passes no rule.
     */
    public boolean on(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Rule rule : rules) {
            if (!rule.pass(json)) {
                return false;
            }
        }
        return true;
    }
}
