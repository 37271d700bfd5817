package com.mivaria.operate.im.port.component;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.mivaria.operate.support.AlLog;

/**
 * Reaches the other side of the port: sends a message (broadcast), wakes a provider or starts a
 * service.
 */
public class ServiceLauncher {

    public static void sendMessage(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * Asking the provider wakes its process, and the provider starts the daemon.
     */
    public static void wakeProvider(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.close();
        }
    }

    public static void startService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Exception e) {
            AlLog.e(e, "start service %s failed", intent.getComponent());
        }
    }
}
