package com.norsadex.gamesdk.core.open.listener;

/**
 * Stand-in for the NorsaDex host's exit callback.
 */
public interface NorsaDexExitCallback {

    void onExitConfirm();

    void onExitCancel();
}
