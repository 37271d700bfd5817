package com.norsadex.gamesdk.core.open.listener;

/**
 * Stand-in for the NorsaDex host's login callback.
 */
public interface NorsaDexLoginCallback<T> {

    void onLoginSuccess(T user);

    void onLoginFail(int code, String message);

    void onLogoutSuccess();
}
