package com.mivaria.operate.im.port.api;

/**
 * The IM connection's state.
 */
public enum State {
    OFFLINE, CONNECTING, ONLINE
}
