package com.mivaria.operate.support;

import android.widget.Toast;

public class ActivityExt {

    public static void toast(int messageRes) {
        toast(Res.getString(messageRes));
    }

    /**
     * Shown on the main thread, whatever thread asks.
     */
    public static void toast(String message) {
        AlContext.mainHandler.post(() -> Toast.makeText(AlContext.appContext(), message, Toast.LENGTH_SHORT).show());
    }
}
