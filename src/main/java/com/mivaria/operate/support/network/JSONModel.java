package com.mivaria.operate.support.network;

import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * A reply judged by its code alone (0 is success), keeping its result as JSON.
 */
public class JSONModel implements ResponseModel {

    public JSONObject result;

    @Override
    public boolean isSuccess(int httpCode, JSONObject response) {
        return httpCode == 200 && new JSONLint().same(0, "code").on(response);
    }

    @Override
    public void parse(JSONObject result) {
        this.result = result;
    }
}
