/*
 * Process and service queries for the IM port: whether a service class is among the running
 * services, and the current process's name.
 */
package com.mivaria.operate.im.port.component;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;

import java.util.List;

public class ProcessHelper {

    /**
     * The service runs already.
     */
    public static boolean isServiceRunning(Context context, Class<? extends Service> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or a null list counts as not running. Matching compares the
        // running component's class name with the service's full class name.
        List<ActivityManager.RunningServiceInfo> running = manager == null ? null : manager.getRunningServices(Integer.MAX_VALUE);
        if (running != null) {
            for (ActivityManager.RunningServiceInfo info : running) {
                if (info.service.getClassName().equals(service.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String currentProcessName() {
        // Application.getProcessName is available only from API 28 on.
        return Application.getProcessName();
    }
}
