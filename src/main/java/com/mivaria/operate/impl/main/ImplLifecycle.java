package com.mivaria.operate.impl.main;

import android.app.Activity;
import android.app.Application;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.component.ActivityLifecycle;

/**
 * Follows the game's activities: the one in front is the game tool's game activity, and gets the
 * tool's button back while the tool is enabled.
 */
public class ImplLifecycle {

    private final ActivityLifecycle tracker = new ActivityLifecycle() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (!(activity instanceof OperateActivity)) {
                DLLImplApk.singleton().getProvider().setGameActivity(activity);
                // the tool's button comes back with the ball while the tool is enabled
                Floater floater = GameTool.instance().floater();
                if (floater != null && floater.isEnabled() && !floater.isShowing()) {
                    floater.setEnabled(true);
                }
            }
        }
    };

    public void register() {
        Application app = (Application) AlContext.appContext();
        app.unregisterActivityLifecycleCallbacks(tracker);
        app.registerActivityLifecycleCallbacks(tracker);
    }

    public void unregister() {
        ((Application) AlContext.appContext()).unregisterActivityLifecycleCallbacks(tracker);
    }
}
