/*
 * Looks up resources by name in the host app's package through the application context, and turns
 * a string id into text.
 */
package com.mivaria.operate.support;

import android.content.Context;

/**
 * Finds the SDK's resources by name.
 */
public class Res {

    public static int identifier(String name, String type) {
        Context context = AlContext.appContext();
        // The resources must be present in the app's own package; getIdentifier returns 0 for an
        // unknown name.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int style(String name) {
        return identifier(name, "style");
    }

    /**
     * An id of 0 gives "".
     */
    public static String getString(int id, Object... args) {
        // A name that string() could not find therefore yields "" instead of a resource exception.
        if (id == 0) {
            return "";
        }
        Context context = AlContext.appContext();
        // The string is used as a format only when args are given.
        return args == null || args.length == 0 ? context.getString(id) : context.getString(id, args);
    }
}
