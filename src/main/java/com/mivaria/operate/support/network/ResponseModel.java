package com.mivaria.operate.support.network;

import org.json.JSONObject;

/**
 * A server reply model: isSuccess judges the whole reply, parse reads its "result" object.
 */
public interface ResponseModel {

    boolean isSuccess(int httpCode, JSONObject response);

    void parse(JSONObject result);
}
