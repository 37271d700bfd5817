package com.mivaria.operate.impl.floater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;

import com.mivaria.operate.component.FloatWindowManager;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.main.GameToolPage;
import com.mivaria.operate.support.Res;

/**
 * The game tool's float button on the game's activity; a tap opens the game-tool page.
 */
public class Floater {

    private boolean enabled;
    public View button;

    /**
     * The app may draw over other apps.
     */
    public static boolean hasAlertPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Asks for the overlay permission in Android's settings; answers whether it is there now.
     */
    public static boolean requestAlertPermission(Context context) {
        if (!hasAlertPermission(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        return hasAlertPermission(context);
    }

    /**
     * Enabled shows the button on the game's activity; disabled hides it.
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
        if (enable) {
            show(DLLImplApk.singleton().getProvider().gameActivity());
        } else {
            hide();
        }
    }

    public void hide() {
        FloatWindowManager.removeView(button);
        button = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isShowing() {
        return button != null;
    }

    /**
     * Hides the button when it shows on the activity, else shows it there.
     */
    public void toggle(Activity activity) {
        if (button != null && button.getContext() == activity) {
            hide();
        } else {
            show(activity);
        }
    }

    void show(Activity activity) {
        if (activity == null) {
            return;
        }
        hide();
        button = FloatWindowManager.addButton(activity, Res.string("thee_ope_impl_game_tool"), 0xCC43A047, Gravity.END,
                v -> GameToolPage.toggle(activity));
    }
}
