/*
 * Packs the given events into one JSON array and sends it as the text field "events", after the
 * common parameters, to report-onekey through commit, with no listener for the answer.
 */
package com.mivaria.operate.account.onekey.report;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.network.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one-key login events to the backend.
 */
public class EventReport {

    /**
     * An empty array still sends a request, with "[]" as the events.
     */
    public static void report(JSONObject[] reports) {
        JSONArray events = new JSONArray();
        for (JSONObject report : reports) {
            events.put(report);
        }
        Request.post().api(ApiProvider.buildUrl("report-onekey"))
                .body(OperateProvider.getInstance().commonParams())
                .body("events", events.toString())
                .commit();
    }
}
