/*
 * Reads and writes string values in the SDK's preferences, and get returns "" for a key with no
 * value. KEY_LOGIN_DATA holds the encoded platform login.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.support.persist.SdkPreference;

/**
 * The stored login.
 */
public class StorageUtils {

    public static final String KEY_LOGIN_DATA = "StorageUtils.KEY_LOGIN_DATA";

    public static void save(String key, String value) {
        SdkPreference.set(key, value);
    }

    public static String get(String key) {
        return SdkPreference.get(key, "");
    }
}
