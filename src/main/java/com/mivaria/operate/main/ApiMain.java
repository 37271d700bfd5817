package com.mivaria.operate.main;

import android.app.Activity;

import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.NetworkData;
import com.mivaria.operate.support.network.NetworkDataProvider;
import com.mivaria.operate.support.network.Request;

/**
 * The SDK's init once crypt is ready, and quitting the game.
 */
public class ApiMain {

    /**
     * What init does once crypt has succeeded: the server config, registered as network data and
     * fetched, then the parts that need it; then success.
     */
    public static void onCryptReady(Activity activity, TheeListener listener) {
        OperateProvider provider = OperateProvider.getInstance();
        String url = ApiProvider.buildUrl("conf-init");
        NetworkDataProvider.register(url, new NetworkData(Request.post().api(url).body(provider.commonParams())));
        NetworkDataProvider.provide(url, ConfigModel.class, (code, message, config) -> {
            if (config == null) {
                listener.onResult(false, code == 0 ? 3 : code, code == 0 ? Res.getString(Res.string("thee_ope_init_config_error")) : message);
                return;
            }
            provider.setConfig(config);
            NetworkContext.updateRestoreMs(config.domainRestoreSecs);
            DistReporter.initWithConfig(activity);
            provider.instantMessage().init(activity);
            DLLImplApk.singleton().load(activity);
            listener.onResult(true, 0, "");
        });
    }

    /**
     * Leaves the game: tells why, then closes its activities and ends the process.
     */
    public static void quitGame(Activity activity, int traceRes, int fromRes, int promptRes) {
        AlLog.v("[QUIT] trace: %s, from: %s", Res.getString(traceRes), Res.getString(fromRes));
        ActivityExt.toast(promptRes);
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
