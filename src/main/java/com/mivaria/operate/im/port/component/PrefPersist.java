/*
 * Static getters and setters over one SimplePref file named thee_im_port. Each call goes through
 * SimplePref, so ImProvider must be initialized first.
 */
package com.mivaria.operate.im.port.component;

/**
 * The IM port's own preferences.
 */
public class PrefPersist {

    private static final SimplePref PREF = new SimplePref("thee_im_port");

    public static boolean get(String key, boolean defValue) {
        return PREF.get(key, defValue);
    }

    public static String get(String key, String defValue) {
        return PREF.get(key, defValue);
    }

    public static void put(String key, boolean value) {
        PREF.put(key, value);
    }

    public static void put(String key, String value) {
        PREF.put(key, value);
    }
}
