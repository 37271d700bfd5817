/*
 * Activity helpers: immersive full-screen flags, and short toasts posted to the main thread
 * through AlContext.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

public class ActivityExt {

    /**
     * Immersive full screen: the navigation bar hides until swiped in.
     */
    public static void hideVirtualNavigation(Activity activity) {
        // A null activity or window is skipped instead of throwing.
        if (activity != null && activity.getWindow() != null) {
            // IMMERSIVE_STICKY lets a swipe show the bars briefly, and the LAYOUT flags keep the
            // content laid out as if the bars were absent.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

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
