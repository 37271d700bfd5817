/*
 * A process-wide singleton that holds the host's message listeners and its single socket-state
 * listener.
 */
package com.mivaria.operate.im.port.control;

import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's listeners, for the host receiver.
 */
public class IMContext {

    private static final IMContext INSTANCE = new IMContext();

    /**
     * A copy-on-write list lets listeners be added or removed while messages are dispatched over
     * it. MobileIM checks contains before it adds a listener.
     */
    private final List<OnMessageReceiverListener> messageListeners = new CopyOnWriteArrayList<>();
    /**
     * There is only one state listener: setting a new one replaces the old one, and null clears
     * it.
     */
    private OnSocketStateListener socketStateListener;

    public static IMContext getInstance() {
        return INSTANCE;
    }

    public List<OnMessageReceiverListener> getMessageListeners() {
        return messageListeners;
    }

    public OnSocketStateListener getSocketStateListener() {
        return socketStateListener;
    }

    public void setSocketStateListener(OnSocketStateListener listener) {
        socketStateListener = listener;
    }
}
