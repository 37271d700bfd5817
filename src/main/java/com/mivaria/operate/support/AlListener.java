/*
 * Callback that receives the outcome of an asynchronous SDK call.
 */
package com.mivaria.operate.support;

public interface AlListener<T> {
    void onFinished(AlResult<T> result);
}
