/*
 * Wraps one private SharedPreferences file, looked up by name, and reads and writes string and
 * boolean values in it.
 */
package com.mivaria.operate.im.port.component;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.im.port.model.provider.ImProvider;

/**
 * One named preference file of the IM port.
 */
public class SimplePref {

    public final String name;

    public SimplePref(String name) {
        this.name = name;
    }

    public SharedPreferences preferences() {
        // Fetched on every call from ImProvider's context, so ImProvider.init must have run before
        // any get or put.
        return ImProvider.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public boolean get(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public void put(String key, String value) {
        // apply writes to disk asynchronously, while later reads in this process see the new value
        // at once.
        preferences().edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
