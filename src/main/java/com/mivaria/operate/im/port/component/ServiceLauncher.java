package com.mivaria.operate.im.port.component;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.mivaria.operate.support.AlLog;

/**
 * Reaches the other side of the port: a sends a message (broadcast) or wakes a provider, b starts
 * a service.
 */
public class ServiceLauncher {

    public static void a(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * Asking the provider wakes its process, and the provider starts the daemon.
     */
    public static void a(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.close();
        }
    }

    public static void b(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Exception e) {
            AlLog.e(e, "start service %s failed", intent.getComponent());
        }
    }
}
