package com.mivaria.operate.provider;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The server config fetched at init.
 */
public class ConfigModel implements ResponseModel {

    /**
     * Seconds before a switched API domain goes back to the first one.
     */
    public long domainRestoreSecs;

    @Override
    public boolean isSuccess(int httpCode, JSONObject response) {
        return httpCode == 200 && new JSONLint().same(0, "code").exist("result").on(response);
    }

    @Override
    public void parse(JSONObject result) {
        domainRestoreSecs = result.optLong("domain_restore_secs", 3600);
    }
}
