package com.norsadex.gamesdk.core.open.listener;

/**
 * Stand-in for the NorsaDex host's result callback.
 */
public interface NorsaDexCallback<T> {

    void onSuccess(T result);

    void onFail(int code, String message);
}
