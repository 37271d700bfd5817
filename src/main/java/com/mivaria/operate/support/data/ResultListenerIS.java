/*
 * Receives the outcome of an operation as a code and a message.
 */
package com.mivaria.operate.support.data;

public interface ResultListenerIS {
    void onResult(int resultCode, String resultMsg);
}
