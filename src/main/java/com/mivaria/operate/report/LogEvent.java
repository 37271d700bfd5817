/*
 * Collects key-value pairs into a JSON object and posts them to the report-log endpoint,
 * serialized as a single data field beside the common params.
 */
package com.mivaria.operate.report;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A runtime log event sent to the backend.
 */
public class LogEvent {

    final JSONObject data = new JSONObject();

    public static LogEvent create() {
        return new LogEvent();
    }

    public LogEvent put(String key, Object value) {
        try {
            // A value JSONObject rejects, such as a NaN or infinite number, is dropped silently
            // and the chain goes on.
            data.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public void send() {
        Request.post().api(ApiProvider.buildUrl("report-log"))
                .body(OperateProvider.getInstance().commonParams())
                .body("data", data.toString())
                .commit();
    }
}
