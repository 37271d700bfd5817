/*
 * Receives a finished load as a result code, an error text and the data.
 */
package com.mivaria.operate.support.data;

public interface DataListener<T> {
    void onFinished(int code, String errMsg, T data);
}
