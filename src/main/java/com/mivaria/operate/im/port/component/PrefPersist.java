package com.mivaria.operate.im.port.component;

/**
 * The IM port's own preferences: a reads, b writes.
 */
public class PrefPersist {

    private static final SimplePref PREF = new SimplePref("thee_im_port");

    public static boolean a(String key, boolean defValue) {
        return PREF.get(key, defValue);
    }

    public static String a(String key, String defValue) {
        return PREF.get(key, defValue);
    }

    public static void b(String key, boolean value) {
        PREF.put(key, value);
    }

    public static void b(String key, String value) {
        PREF.put(key, value);
    }
}
