/*
 * Reads the init config's JSON into its fields and nested holders through parse. The holders are
 * final and created empty, so parse fills them in place and readers never meet a null holder; only
 * cloud can be null. Missing keys mostly become "", false or 0.
 */
package com.mivaria.operate.provider;

import com.mivaria.operate.cloud.CloudConfig;
import com.mivaria.operate.support.network.ResultModel;

import org.json.JSONObject;

/**
 * The server config fetched at init.
 */
public class ConfigModel extends ResultModel {

    /**
     * Seconds before a switched API domain goes back to the first one.
     */
    public long domainRestoreSecs;
    public String gameKey;
    public String userCenterUrl;
    public final LoginOptions loginOptions = new LoginOptions();
    /**
     * Present for a cloud game.
     */
    public CloudConfig cloud;
    public final SemConfig semConfig = new SemConfig();
    public final Settings settings = new Settings();
    public final OrderInfo orderInfo = new OrderInfo();
    public final Im im = new Im();

    /**
     * Instant messaging: the app's key and secret, the chat page, and where chat files go.
     */
    public static class Im {
        /**
         * Package-private and set only by parse; read it through isEnabled.
         */
        boolean enabled;
        public String appKey;
        public String appSecret;
        public String chatUrl;
        public String uploadUrl;
        public String uploadClientId;
        public String uploadClientSecret;

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            // The secrets and upload settings are left out of the text.
            return "Im{enabled=" + enabled + ", appKey=" + appKey + ", chatUrl=" + chatUrl + '}';
        }
    }

    public static class OrderInfo {
        /** The order's body text for Alipay. */
        public String body;
        /** The pay channel orders go through, e.g. "77". */
        public String payType;
    }

    public static class Settings {
        /** The game's distribution channel. */
        public String channel;
    }

    /**
     * The attribution reports' switch.
     */
    public static class SemConfig {
        public boolean enabled;
        public boolean ttOAIDEnabled;
    }

    public static class LoginOptions {
        public boolean silentLoginEnabled;
    }

    @Override
    public void parse(JSONObject result) {
        // Defaults to 3600 seconds, one hour, when the key is absent.
        domainRestoreSecs = result.optLong("domain_restore_secs", 3600);
        gameKey = result.optString("game_key");
        userCenterUrl = result.optString("user_center_url");
        JSONObject login = result.optJSONObject("login");
        // A missing login object leaves silent login off.
        loginOptions.silentLoginEnabled = login != null && login.optBoolean("silent_login_enabled");
        settings.channel = result.optString("channel");
        JSONObject order = result.optJSONObject("order");
        orderInfo.body = order == null ? "" : order.optString("body");
        orderInfo.payType = order == null ? "" : order.optString("pay_type");
        JSONObject imJson = result.optJSONObject("im");
        // Without an im object the Im fields keep their earlier values: false and nulls on a fresh
        // model, not "" strings.
        if (imJson != null) {
            im.enabled = imJson.optBoolean("enabled");
            im.appKey = imJson.optString("app_key");
            im.appSecret = imJson.optString("app_secret");
            im.chatUrl = imJson.optString("chat_url");
            im.uploadUrl = imJson.optString("upload_url");
            im.uploadClientId = imJson.optString("upload_client_id");
            im.uploadClientSecret = imJson.optString("upload_client_secret");
        }
        JSONObject sem = result.optJSONObject("sem");
        // Both switches are false when the sem object is missing.
        semConfig.enabled = sem != null && sem.optBoolean("enabled");
        semConfig.ttOAIDEnabled = sem != null && sem.optBoolean("tt_oaid_enabled");
        JSONObject cloudJson = result.optJSONObject("cloud");
        // With no cloud object, cloud is set to null, which also clears a value from an earlier
        // parse.
        cloud = cloudJson == null ? null : new CloudConfig(cloudJson);
    }
}
