package com.mivaria.operate.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the cloud client is asked to pay with.
 */
public class CloudCallParams {

    final JSONObject json = new JSONObject();

    public CloudCallParams put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
