/*
 * Collects string key-value parameters for one timed login-flow event and sends them as a single
 * report. The report's "tc" field holds the milliseconds elapsed since markStart(). Builder
 * methods return the same instance for chaining.
 */
package com.mivaria.operate.account.onekey.report;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	public static final String PRE_LOGIN = "pre_login";
	public static final String LOGIN = "login";
	public final JSONObject params = new JSONObject();
	public long startTime;

	{
		// The initializer runs before any constructor body, so every event carries traceKey
		// "onekey".
		addParam("traceKey", "onekey");
	}

	public void send() {
		try {
			JSONObject[] reports = new JSONObject[1];
			JSONObject report = new JSONObject();
			// If markStart() was never called, startTime is 0 and tc holds the full current epoch
			// time in milliseconds.
			report.put("tc", String.valueOf(System.currentTimeMillis() - startTime));
			report.put("kv", params);
			reports[0] = report;
			EventReport.report(reports);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public Event addParam(String key, String value) {
		try {
			// Empty or null keys and null values are dropped silently. A repeated key replaces the
			// earlier value.
			if (!TextUtils.isEmpty(key) && value != null) {
				params.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return this;
	}

	public Event withAction(String action) {
		return addParam("action", action);
	}

	public Event withThirdPartyInfo(String p3rdName, String mnType, String appId) {
		return addParam("p3rdName", p3rdName).addParam("mnType", mnType).addParam("appId", appId);
	}

	public Event markStart() {
		startTime = System.currentTimeMillis();
		return this;
	}
}
