/*
 * Callback that receives a batch of push results as one list.
 */
package com.mivaria.operate.im.port.spi;

import com.mivaria.operate.im.port.api.PushResult;

import java.util.List;

public interface OnMessageReceiverListener {
    void onMessages(List<PushResult> messages);
}
