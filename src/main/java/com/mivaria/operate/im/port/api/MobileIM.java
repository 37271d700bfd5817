package com.mivaria.operate.im.port.api;

import android.app.Activity;
import android.content.Context;

import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;

/**
 * The host's side of the IM port: the options go to the daemon, which runs the connection; its
 * messages and states come back to the listeners kept here.
 */
public class MobileIM {

    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void addMessageListener(OnMessageReceiverListener listener) {
        if (!IMContext.getInstance().getMessageListeners().contains(listener)) {
            IMContext.getInstance().getMessageListeners().add(listener);
        }
    }

    public static void removeMessageListener(OnMessageReceiverListener listener) {
        IMContext.getInstance().getMessageListeners().remove(listener);
    }

    public static void setSocketStateListener(OnSocketStateListener listener) {
        IMContext.getInstance().setSocketStateListener(listener);
    }

    /**
     * The user the daemon connects as; "" signs out.
     */
    public static void setUser(String uid, String token) {
        ServiceHelper.notifyUidChanged(ImProvider.getContext(), uid, token);
    }

    /**
     * The host is back: the daemon reconnects when it lost the connection.
     */
    public static void resume() {
        ServiceHelper.sendRestoreMessage(ImProvider.getContext());
    }

    public static void release() {
        ServiceHelper.sendReleaseMessage(ImProvider.getContext());
        initialized = false;
    }

    public static class Initializer {

        private final Context context;
        private IMOptions options = new IMOptions();
        private IMMedia media = new IMMedia();

        public Initializer(Activity activity) {
            this.context = activity.getApplicationContext();
        }

        public Initializer options(IMOptions options) {
            this.options = options;
            return this;
        }

        public Initializer media(IMMedia media) {
            this.media = media;
            return this;
        }

        /**
         * Saves the options for the daemon, wakes it, hands a running daemon the user and token,
         * and asks it for its state.
         */
        public void init() {
            ImProvider.init(context);
            ImProvider.Options saved = new ImProvider.Options(context);
            saved.setDebuggable(options.debug);
            saved.setAppId(media.appKey);
            saved.setAppSecret(media.appSecret);
            saved.setUser(media.uid, media.token);
            saved.setClientId(media.channel);
            saved.setEnv(options.env.name());
            ServiceHelper.saveOptions(saved);
            ServiceHelper.startService(context, DeliverService.class, false, ".TheePushProvider");
            ServiceHelper.notifyUidChanged(context, media.uid, media.token);
            ServiceHelper.sendTrackStateMessage(context);
            initialized = true;
        }
    }
}
