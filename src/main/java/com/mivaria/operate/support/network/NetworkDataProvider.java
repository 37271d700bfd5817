/*
 * Keeps a concurrent map from URL string to NetworkData and serves registered data to callers.
 * register stores an entry and starts its load at once. provide then answers according to the
 * entry's state: state 0 returns the data immediately, state 2 queues the callback with waitFor,
 * and any other state starts fetch. The typed overloads convert fulfilled data with interpret, and
 * the synchronous one returns null when nothing usable is cached.
 */
package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.data.DataListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkDataProvider {

    public static final Map<String, NetworkData> registry;

    static {
        registry = new ConcurrentHashMap<>();
    }

    /**
     * 提供 NetworkData 数据
     *
     * @param url      对应 url字符串
     * @param callback 数据处理回调
     */
    public static void provide(String url, DataListener<NetworkData> callback) {
        // A null or unregistered URL gets code 3 with null data and never reaches a NetworkData.
        if (url == null || !registry.containsKey(url)) {
            callback.onFinished(3, "NetworkData object with that url not registered", null);
            return;
        }
        NetworkData data = registry.get(url);
        if (data == null) {
            callback.onFinished(3, "NetworkData object not exist", null);
        } else {
            int state = data.state();
            if (state == 0) {
                callback.onFinished(0, "SUCCESS", data);
            } else if (state == 2) {
                data.waitFor(callback);
            } else {
                data.fetch(callback);
            }
        }
    }

    public static <T> void provide(String url, final Class<T> tClass, final DataListener<T> callback) {
        provide(url, (code, errMsg, data) -> {
            // The code and message are passed through unchanged, but data that is not fulfilled
            // reaches the typed callback as null.
            if (data != null && data.fulfilled()) {
                callback.onFinished(code, errMsg, data.interpret(tClass));
            } else {
                callback.onFinished(code, errMsg, null);
            }
        });
    }

    /**
     * 获取同步数据, 有缓存就返回缓存结果, 无缓存返回null
     *
     * @param url    对应 url字符串
     * @param tClass 类型
     * @param <T>    泛型
     * @return T 结果集
     */
    public static <T> T provide(String url, Class<T> tClass) {
        if (url != null && registry.containsKey(url)) {
            NetworkData networkData = registry.get(url);
            if (networkData != null && networkData.fulfilled()) {
                return networkData.interpret(tClass);
            }
        }
        return null;
    }

    /**
     * Replaces any entry already stored under the same URL. load runs after the put, so a provide
     * call made during loading can already find the entry.
     */
    public static void register(String url, NetworkData data) {
        registry.put(url, data);
        data.load();
    }

    public static void unregister(String url) {
        registry.remove(url);
    }

    public void inspect() {
        Set<Map.Entry<String, NetworkData>> set = registry.entrySet();
        for (Map.Entry<String, NetworkData> en : set) {
            AlLog.v("url: %s, state: %s", en.getKey(), en.getValue().state());
        }
    }

}
