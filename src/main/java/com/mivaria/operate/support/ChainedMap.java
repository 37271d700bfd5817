package com.mivaria.operate.support;

import java.util.LinkedHashMap;

/**
 * A map filled in one expression: new ChainedMap&lt;K, V&gt;().chain(k1, v1).chain(k2, v2).
 */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }
}
