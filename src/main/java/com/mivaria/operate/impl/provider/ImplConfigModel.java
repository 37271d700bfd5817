package com.mivaria.operate.impl.provider;

import com.mivaria.operate.support.network.ResultModel;

import org.json.JSONObject;

/**
 * The game tool's config from the backend: where events go; the tool's own config; the
 * trial-play limit and the download window.
 */
public class ImplConfigModel extends ResultModel {

    public static class EventConfig {
        /** The event endpoint; empty for the default. */
        public String url = "";
    }

    public final EventConfig event = new EventConfig();
    /** The game-tool page. */
    public String pageUrl;
    private GameToolConf gameTool = new GameToolConf(new JSONObject());
    /** Seconds a trial play lasts; 0 when the game is no trial. */
    public long trialSeconds;
    public boolean downloadWindow;
    /** The vending app: the lowest version the game works with, and where its APK is. */
    public long vendingMinVersion;
    public String vendingApkUrl;

    public GameToolConf gameTool() {
        return gameTool;
    }

    @Override
    public void parse(JSONObject result) {
        JSONObject event = result.optJSONObject("event");
        this.event.url = event == null ? "" : event.optString("url");
        gameTool = new GameToolConf(result.optJSONObject("game_tool") == null ? new JSONObject() : result.optJSONObject("game_tool"));
        trialSeconds = result.optLong("trial_seconds");
        pageUrl = result.optString("page_url");
        JSONObject vending = result.optJSONObject("vending");
        vendingMinVersion = vending == null ? 0 : vending.optLong("min_version");
        vendingApkUrl = vending == null ? "" : vending.optString("apk_url");
        downloadWindow = result.optBoolean("download_window");
    }

    @Override
    public String toString() {
        return "ImplConfigModel{event=" + event.url + ", trialSeconds=" + trialSeconds + ", downloadWindow=" + downloadWindow + '}';
    }
}
