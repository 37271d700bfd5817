/*
 * Collects request headers in a map through chained adds, where a later value for a key replaces
 * the earlier one, and hands out a copy.
 */
package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlContext;

import java.util.HashMap;
import java.util.Map;

public class Headers {

    private final HashMap<String, String> headers = new HashMap<>();

    /**
     * Starts with the headers the SDK options give every request.
     */
    public static Headers create() {
        Headers headers = new Headers();
        // Without SDK options, the headers start empty.
        if (AlContext.options() != null) {
            headers.addAll(AlContext.options().headers);
        }
        return headers;
    }

    public Headers add(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public Headers addAll(Map<String, String> map) {
        if (map != null) {
            headers.putAll(map);
        }
        return this;
    }

    public HashMap<String, String> toMap() {
        // This returns a copy, so changing the returned map leaves the builder untouched.
        return new HashMap<>(headers);
    }
}
