/*
 * Logging wrapper: each log method formats its message through format and writes it under TAG.
 * Verbose and debug lines depend on the debuggable flag, while info, error and warning lines are
 * always written.
 */
package com.mivaria.operate.support;

import android.util.Log;

import java.util.Locale;

/**
 * SDK log: printf-style messages under one tag.
 */
public class AlLog {

    public static final String TAG = "TheeOperate";

    public static boolean debuggable = true;

    public static boolean debuggable() {
        return debuggable;
    }

    public static String format(String format, Object... args) {
        // Without args the text is returned unformatted, so a lone % needs no escaping; a null
        // format becomes "null".
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.getDefault(), format, args);
        } catch (Exception e) {
            return format;
        }
    }

    public static void v(String format, Object... args) {
        if (debuggable) {
            Log.v(TAG, format(format, args));
        }
    }

    public static void d(String format, Object... args) {
        if (debuggable) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void e(Throwable e, String format, Object... args) {
        Log.e(TAG, format(format, args), e);
    }

    public static void wtf(String format, Object... args) {
        // Written at warning level, not through Log.wtf.
        Log.w(TAG, format(format, args));
    }

    public static void wtf(Throwable e, String format, Object... args) {
        Log.w(TAG, format(format, args), e);
    }
}
