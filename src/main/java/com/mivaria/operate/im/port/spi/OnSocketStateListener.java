/*
 * Callback that is told each new socket state.
 */
package com.mivaria.operate.im.port.spi;

import com.mivaria.operate.im.port.api.State;

public interface OnSocketStateListener {
    void onStateChanged(State state);
}
