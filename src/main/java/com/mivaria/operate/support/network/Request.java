/*
 * Describes one HTTP call: a verb fixed at construction, a header set, and separate query and body
 * parameter maps that stay null until the first value is added. The execute overloads either run
 * synchronously through URLExecutor or hand the request to Volley-backed request classes; commit
 * sends it and ignores the result. Every executor reads url(), which can rewrite the base URL
 * through NetworkContext's domain recovery and then appends the query string.
 */
package com.mivaria.operate.support.network;

import android.text.TextUtils;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Request {

    /**
     * In milliseconds (45 s each); Method.openConnection applies both to every connection.
     */
    public static final int TIMEOUT_CONNECTION = 45000;
    public static final int TIMEOUT_READ_STREAM = 45000;

    public String url;

    public final Method httpMethod;
    public final Headers requestHeaders;

    public Map<String, String> queryParams; // url请求参数
    public Map<String, String> bodyParams;  // 消息体数据

    /**
     * Defaults to true, so url() runs domain-recovery lookup unless recoverable(false) is called.
     */
    public boolean urlRecoverable = true;

    public static Request get() {
        return new Request(Method.GET);
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    public static Request head() {
        return new Request(Method.HEAD);
    }

    public Request(Method method) {
        httpMethod = method;
        requestHeaders = Headers.create();
    }

    public Request recoverable(boolean enableRecovery) {
        urlRecoverable = enableRecovery;
        return this;
    }

    public Request api(String url) {
        this.url = url;
        return this;
    }

    public Request header(String key, String value) {
        requestHeaders.add(key, value);
        return this;
    }

    public Request header(Map<String, String> headers) {
        requestHeaders.addAll(headers);
        return this;
    }

    public Request header(Headers headers) {
        requestHeaders.addAll(headers.toMap());
        return this;
    }

    /**
     * An empty name is ignored but the map is still created; a null or empty value is stored as
     * "".
     */
    public Request params(String name, String value) {
        queryParams = putIfNotEmpty(queryParams, name, value);
        return this;
    }

    public Request params(Map<String, String> params) {
        queryParams = mergeMaps(queryParams, params);
        return this;
    }

    /**
     * A null value is dropped here, while an empty one is stored as "".
     */
    public Request body(String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            bodyParams = putIfNotEmpty(bodyParams, key, value);
        }
        return this;
    }

    public Request body(Map<String, String> params) {
        // Later values overwrite earlier ones that have the same key.
        bodyParams = mergeMaps(bodyParams, params);
        return this;
    }

    public <T extends ResponseModel> AlResult<T> execute(Class<T> type) {
        // Runs on the calling thread and converts the raw Response into the model type.
        return new URLExecutor().execute(this).interpret(type);
    }

    public <T extends ResponseModel> void execute(Class<T> type, AlListener<T> listener) {
        new VolleyModelRequest().request(this, type, listener);
    }

    /**
     * 异步执行, 返回原始 Response
     *
     * @param listener AlListener
     */
    public void execute(AlListener<Response> listener) {
        new VolleyRawRequest().request(this, listener);
    }

    /**
     * 同步执行
     *
     * @return Response
     */
    public Response execute() {
        return new URLExecutor().execute(this);
    }

    /**
     * just launch the url request, commit and forget it.
     */
    public void commit() {
        execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
            }
        });
    }

    public Map<String, String> headers() {
        return requestHeaders.toMap();
    }

    public Map<String, String> body() {
        return bodyParams;
    }

    public int method() {
        return httpMethod.value();
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public String url() {
        if (urlRecoverable) {
            // The recovered URL is written back into the field, so getUrl() and later calls see
            // the rewritten base.
            url = NetworkContext.recovery().lookup(url);
        }
        // The query string is appended to the returned value only, never to the field, so repeated
        // calls do not duplicate parameters.
        return Method.joinParams(url, queryParams);
    }

    public String getUrl() {
        return url;
    }

    public void print() {
        final HashMap<String, String> headers = requestHeaders.toMap();
        // Only POST also logs its body, rendered by toJsonBody.
        if (httpMethod.equals(Method.POST)) {
            AlLog.v("\n%s %s\n \tHeaders:%s\n \tBody: %s", httpMethod.name, url(), headers, Request.toJsonBody(this));
        } else {
            AlLog.v("\n%s %s\n \tHeaders:%s", httpMethod.name, url(), headers);
        }
    }

    /**
     * Fills and returns old when it is not null. A null old yields a new map, which is why callers
     * assign the result back.
     */
    public static Map<String, String> mergeMaps(Map<String, String> old, Map<String, String> extra) {
        Map<String, String> merged = old;
        if (merged == null) {
            merged = new HashMap<>();
        }
        if (extra != null) {
            merged.putAll(extra);
        }
        return merged;
    }

    public static Map<String, String> putIfNotEmpty(Map<String, String> map, String key, String value) {
        Map<String, String> merged = map;
        if (merged == null) {
            merged = new HashMap<>();
        }
        if (!TextUtils.isEmpty(key)) {
            merged.put(key, TextUtils.isEmpty(value) ? "" : value);
        }
        return merged;
    }

    /**
     * Renders the body parameters as JSON-like text in map order. Digit-only values are left
     * unquoted and empty values become "". For example {"id":"42","name":"bob"} gives {"id":42,
     * "name":"bob"}, and a null or empty map gives "{}".
     */
    public static String toJsonBody(Request request) {
        Map<String, String> parms = request.bodyParams;
        if (parms == null) {
            return "{}";
        }
        Iterator<Map.Entry<String, String>> iter = parms.entrySet().iterator();
        if (!iter.hasNext()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // The check above guarantees at least one entry, and the loop ends only through the return
        // after the last one.
        for (; ; ) {
            Map.Entry<String, String> e = iter.next();
            String val = e.getValue();
            if (TextUtils.isEmpty(val)) {
                val = "\"\"";
            } else {
                if (!TextUtils.isDigitsOnly(val)) {
                    val = "\"" + val + "\"";
                }
            }
            sb.append('\"').append(e.getKey()).append("\":").append(val);
            if (!iter.hasNext()) {
                return sb.append('}').toString();
            }
            sb.append(',').append(' ');
        }
    }
}
