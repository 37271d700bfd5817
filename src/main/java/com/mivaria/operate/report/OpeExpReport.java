/*
 * Collects an operation's failure details as key/value pairs in one JSON object through chained
 * setters, then posts them with the common parameters to the report-exception endpoint. Every
 * setter goes through put, so a later call with the same key replaces the earlier value. report
 * sends the event name, and the object serialized as a single string under "data".
 */
package com.mivaria.operate.report;

import android.app.Activity;
import android.content.Intent;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An exception in an operation (pay, login ...) reported to the backend under its event name.
 */
public class OpeExpReport {

    /**
     * Sent as an empty name when event() is never called.
     */
    private String event = "";
    private final JSONObject data = new JSONObject();

    public OpeExpReport event(String event) {
        this.event = event;
        return this;
    }

    public OpeExpReport put(String key, Object value) {
        try {
            // Android's org.json removes the key when value is null, so a null activity or message
            // leaves that key out; a value put rejects, such as a non-finite double, is dropped
            // silently.
            data.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public OpeExpReport activity(Activity activity) {
        return put("activity", activity == null ? null : activity.getClass().getName());
    }

    public OpeExpReport intent(Intent intent) {
        return put("intent", Misc.toJSONObject(intent));
    }

    public OpeExpReport setCode(int code) {
        return put("code", code);
    }

    public OpeExpReport setMessage(String message) {
        return put("message", message);
    }

    public OpeExpReport setData(String value) {
        return put("data", value);
    }

    public OpeExpReport extra(Object extra) {
        return put("extra", extra);
    }

    public OpeExpReport error(String error) {
        return put("error", error);
    }

    public void report() {
        Request.post().api(ApiProvider.buildUrl("report-exception"))
                .body(OperateProvider.getInstance().commonParams())
                .body("event", event)
                .body("data", data.toString())
                .commit();
    }
}
