/*
 * Receives the host's daemon-message broadcasts and forwards each intent to the delivery service's
 * RemoteInitializer. When there is no initializer, it first tries to start the service.
 */
package com.mivaria.operate.im.port.control.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;

/**
 * The daemon's receiver: the host's messages go to the running daemon; without one, they start it.
 */
public class DaemonBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_DAEMON_MESSAGE = "com.mivaria.im.push.action.DAEMON_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!ACTION_DAEMON_MESSAGE.equals(intent.getAction())) {
            return;
        }
        // The second check applies the intent only if starting the service set the initializer
        // during that call. Otherwise this intent is not applied.
        if (DeliverService.remoteInitializer == null) {
            ServiceHelper.startServiceFromProvider(context, DeliverService.class);
        }
        if (DeliverService.remoteInitializer != null) {
            DeliverService.remoteInitializer.apply(intent);
        }
    }
}
