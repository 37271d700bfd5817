/*
 * Wraps a JSONObject so puts can be chained; build hands out that same object.
 */
package com.mivaria.operate.impl.support;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object filled in one expression.
 */
public class DLLJson {

    private final JSONObject json = new JSONObject();

    public DLLJson put(String key, Object value) {
        try {
            // A put that throws JSONException is skipped silently, and the chain goes on.
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public JSONObject build() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
