/*
 * For urls it accepts, it encrypts request bytes, decrypts replies and reports expired params.
 */
package com.mivaria.operate.support.network;

public interface CryptMiddleware {

    boolean acceptable(String url);

    byte[] encrypt(byte[] bytes);

    byte[] decrypt(byte[] bytes);

    boolean isParamsExpired(byte[] bytes);

    void onParamsExpired();
}
