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
import com.mivaria.operate.support.network.Request;

/**
 * The SDK's init once crypt is ready, and quitting the game.
 */
public class ApiMain {

    /**
     * What init does once crypt has succeeded: fetch the server config, then report success.
     */
    public static void onCryptReady(Activity activity, TheeListener listener) {
        OperateProvider provider = OperateProvider.getInstance();
        Request.post().api(ApiProvider.buildUrl("conf-init")).body(provider.commonParams())
                .execute(ConfigModel.class, result -> {
                    if (!result.success()) {
                        listener.onResult(false, result.code(), result.message());
                        return;
                    }
                    ConfigModel config = result.data();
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
