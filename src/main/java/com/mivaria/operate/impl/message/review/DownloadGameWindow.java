/*
 * Keeps at most one download window on screen in the static window field, which show sets and
 * close clears. The window's button opens the game's detail page through ImplVendingAppAction.
 */
package com.mivaria.operate.impl.message.review;

import com.mivaria.operate.impl.provider.ImplConfigModel;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.GameWindow;
import com.mivaria.operate.impl.vending.action.ImplVendingAppAction;
import com.mivaria.operate.support.Res;

/**
 * A small window over the game offering the game's download, when the config asks for it.
 */
public class DownloadGameWindow {

    static GameWindow window;

    public static void show() {
        ImplConfigModel config = ImplOpeProvider.instance().config();
        // Nothing shows before the config has been fetched, or when the config leaves
        // downloadWindow false. If GameWindow.show finds no game activity it returns null, so the
        // field stays null and a later show tries again.
        if (window == null && config != null && config.downloadWindow) {
            window = GameWindow.show(Res.string("thee_ope_impl_download_window"),
                    Res.string("thee_ope_impl_download_game"), false, v -> onDownload());
        }
    }

    public static void close() {
        if (window != null) {
            window.close();
            window = null;
        }
    }

    public static boolean isShowing() {
        return window != null;
    }

    static void onDownload() {
        new ImplVendingAppAction().openGameDetail(ImplOpeProvider.instance().gameInfo().gameId,
                Res.getString(Res.string("thee_ope_impl_download_window")));
    }
}
