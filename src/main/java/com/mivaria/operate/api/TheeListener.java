/*
 * Result of a call with no data: success flag, code and message.
 */
package com.mivaria.operate.api;

public interface TheeListener {
    void onResult(boolean isSuc, int code, String message);
}
