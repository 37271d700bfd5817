package com.mivaria.operate.support.network;

import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * A reply that succeeds with HTTP 200, code 0 and a "result".
 */
public abstract class ResultModel implements ResponseModel {

    @Override
    public boolean isSuccess(int httpCode, JSONObject response) {
        return httpCode == 200 && new JSONLint().same(0, "code").exist("result").on(response);
    }
}
