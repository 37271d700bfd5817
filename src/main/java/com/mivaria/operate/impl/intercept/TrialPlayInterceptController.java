package com.mivaria.operate.impl.intercept;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplConfigModel;
import com.mivaria.operate.impl.vending.action.ImplVendingAppAction;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.GameWindow;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.AlContext;

/**
 * A trial play ends when its time is up: a window over the whole game then stops play and offers
 * the full game. Only a new start of the game tool starts a new trial.
 */
public class TrialPlayInterceptController {

    static GameWindow window;
    static final Runnable timeUp = () -> window = GameWindow.show(Res.string("thee_ope_impl_trial_over"),
            Res.string("thee_ope_impl_download_full_game"), true, v -> TrialPlayInterceptController.onDownload());

    public static void start() {
        ImplConfigModel config = ImplOpeProvider.instance().config();
        if (config != null && config.trialSeconds > 0) {
            AlContext.mainHandler.postDelayed(timeUp, config.trialSeconds * 1000);
        }
    }

    public static void stop() {
        AlContext.mainHandler.removeCallbacks(timeUp);
        if (window != null) {
            window.close();
            window = null;
        }
    }

    public static boolean isIntercepting() {
        return window != null;
    }

    static void onDownload() {
        new ImplVendingAppAction().setFromPathRes(Res.string("thee_ope_impl_trial_over")).setGameDetailIntent()
                .launch(DLLImplApk.singleton().getProvider().gameActivity(), true);
    }
}
