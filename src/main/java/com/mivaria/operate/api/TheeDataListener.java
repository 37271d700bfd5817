/*
 * Result of a call that returns data: success flag, code, message and data, which Login passes as
 * null on failure.
 */
package com.mivaria.operate.api;

public interface TheeDataListener<T> {
    void onResult(boolean isSuc, int code, String message, T data);
}
