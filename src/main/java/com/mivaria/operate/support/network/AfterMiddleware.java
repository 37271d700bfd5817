/*
 * A hook given a request's url, its params and the reply bytes.
 */
package com.mivaria.operate.support.network;

import java.util.Map;

public interface AfterMiddleware {

    void handle(String url, Map<String, String> params, byte[] bytes);
}
