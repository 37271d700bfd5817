/*
 * Reads and writes string and boolean values in one private shared-preferences file of the
 * application context.
 */
package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * The SDK's own key-value store.
 */
public class SdkPreference {

    public static SharedPreferences preferences() {
        return AlContext.appContext().getSharedPreferences("thee_operate_sdk", Context.MODE_PRIVATE);
    }

    public static String get(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static boolean get(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static void set(String key, String value) {
        // apply writes to disk in the background, so a value is visible to get at once but may be
        // lost if the process dies first.
        preferences().edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
