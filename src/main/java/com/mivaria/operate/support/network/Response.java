package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A reply: code 0 when it arrived, 181-188 for the network errors that URLExecutor names.
 */
public class Response {

    private int code;
    private int status;
    private boolean success;
    private Map<String, String> headers = new HashMap<>();
    private byte[] body = new byte[0];
    private int contentLength;

    public Response code(int code) {
        this.code = code;
        return this;
    }

    public int code() {
        return code;
    }

    public Response status(int status) {
        this.status = status;
        return this;
    }

    public int status() {
        return status;
    }

    public Response success(boolean success) {
        this.success = success;
        return this;
    }

    public boolean success() {
        return success;
    }

    public Response headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public Response body(byte[] body, int contentLength) {
        this.body = body == null ? new byte[0] : body;
        this.contentLength = contentLength;
        return this;
    }

    public byte[] body() {
        return body;
    }

    public String string() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body as JSON; an empty object when it is not JSON.
     */
    public JSONObject json() {
        try {
            return new JSONObject(string());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public void print() {
        AlLog.v("\nResponse code: %s, status: %s, length: %s(%s)\n \tHeaders: %s\n \tBody: %s",
                code, status, body.length, contentLength, headers, string());
    }

    /**
     * Judges the reply through the model: isSuccess on the whole JSON, then parse on its "result"
     * object (the whole JSON when "result" is no object). A refused reply keeps the server's code
     * and message; a network error keeps its 18x code.
     */
    public <T> AlResult<T> interpret(Class<T> type) {
        if (code != 0) {
            return new AlResult<>(code, false, Res.string("thee_network_error_normal"));
        }
        JSONObject json = json();
        T data = Reflect.newInstance(type);
        ResponseModel model = (ResponseModel) data;
        if (model.isSuccess(status, json)) {
            JSONObject result = json.optJSONObject("result");
            model.parse(result == null ? json : result);
            return new AlResult<>(0, true, json.optString("message"), data);
        }
        int serverCode = json.optInt("code", 3);
        return new AlResult<>(serverCode == 0 ? 3 : serverCode, false, json.optString("message", "status " + status));
    }
}
