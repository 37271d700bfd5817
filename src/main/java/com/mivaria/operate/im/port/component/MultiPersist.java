/*
 * Builds a persist object from an id and caches named SimplePref objects under that id. fromParts
 * joins its strings, Base64-encodes them and replaces '/' with '_' to form the id, then passes it
 * to create. create stores the new object in PlaceHolder, replacing any earlier one, and
 * getInstance reads it back, returning null until create has run.
 */
package com.mivaria.operate.im.port.component;

import android.util.Base64;

import com.mivaria.operate.support.AlLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于持久化存储的辅助类.
 */
public final class MultiPersist {

    /**
     * Prefix placed before the id and name in every pref name that getPref builds.
     */
    public static final String SELECT_PREF_PREFIX = "multi_pref_select";

    public final String uniqueId;

    /**
     * Cache keyed by "uniqueId_name", so repeated getPref calls with one name return the same
     * SimplePref.
     */
    public final Map<String, SimplePref> prefs = new HashMap<>();

    public MultiPersist(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * 創建新的實例並設為目前的實例.
     *
     * @param uniqueId uniqueId
     * @return instance
     */
    public static synchronized MultiPersist create(final String uniqueId) {
        // Replaces any instance set earlier, so later getInstance calls see only the newest one.
        PlaceHolder.setInstance(new MultiPersist(uniqueId));
        return PlaceHolder.getInstance();
    }

    /**
     * 根據名字取出對應的 pref, 沒有時建立並快取.
     *
     * @param name pref name
     * @return pref
     */
    public SimplePref getPref(String name) {
        // With uniqueId "abc" and name "x", the cache key is "abc_x" and the new pref is named
        // "multi_pref_select_abc_x".
        final String key = String.format("%s_%s", uniqueId, name);
        if (prefs.containsKey(key)) {
            return prefs.get(key);
        }
        SimplePref simplePref = new SimplePref(String.format("%s_%s_%s", SELECT_PREF_PREFIX, this.uniqueId, name));
        prefs.put(key, simplePref);
        return prefs.get(key);
    }

    /**
     * 將多個參數串接後以 Base64 編碼作為 uniqueId 建立 persist.
     *
     * @param appKey 第一個參數
     * @param parts  其餘參數
     * @return multi persist
     */
    public static MultiPersist fromParts(String appKey, String... parts) {
        StringBuilder sb = new StringBuilder();
        sb.append(appKey);
        for (String part : parts) {
            sb.append(part);
        }
        // NO_WRAP keeps line breaks out of the id, and '/' becomes '_'. For example, appKey "a"
        // with part "b" gives "ab", which encodes to "YWI=". getBytes uses the platform default
        // charset.
        String id = Base64.encodeToString(sb.toString().getBytes(), Base64.NO_WRAP).replace('/', '_');
        AlLog.v("[IMM] persist uniqueId: %s", id);
        return MultiPersist.create(id);
    }

    public static synchronized MultiPersist getInstance() throws NullPointerException {
        return PlaceHolder.getInstance();
    }

    /**
     * instance holder.
     */
    public static class PlaceHolder {

        /**
         * Null until create or setInstance assigns it.
         */
        public static MultiPersist instance;

        public static MultiPersist getInstance() {
            return instance;
        }

        public static MultiPersist setInstance(MultiPersist persist) {
            instance = persist;
            return instance;
        }
    }

}
