/*
 * Host-facing entry point that dispatches calls by method name through invoke. initImpl waits for
 * ImplOpeProvider's init callback. On success it registers components, initializes GameTool with
 * the activity and callback, shows the download window, starts the trial-play intercept and
 * registers the lifecycle. On failure it hands the result to the host callback. Either way
 * reportImpl then posts a report, installs the Tracker committer used for later events and tracks
 * one event. destroyImpl undoes the success-path steps.
 */
package com.mivaria.operate.impl;

import android.text.TextUtils;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.intercept.TrialPlayInterceptController;
import com.mivaria.operate.impl.main.ImplLifecycle;
import com.mivaria.operate.impl.message.review.DownloadGameWindow;
import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplConfigModel;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import java.util.Map;

public class OperateImpl implements IOperate {

    /**
     * Registered in the success path of initImpl and unregistered in destroyImpl, so one instance
     * carries both steps.
     */
    private final ImplLifecycle mImplLifecycle = new ImplLifecycle();

    @Override
    public Object invoke(Args args) {
        AlLog.v("[DLLImpl %s] invoke method: %s, game activity: %s",
                DLLImplApk.singleton().getVersionSymbol(), args, DLLImplApk.singleton().getProvider().gameActivity());
        // Only getSpeedupState and newImplNative return their own values. Every other method,
        // including unknown names, falls through to "{}".
        switch (args.method()) {
            case "destroyClicker":
                GameTool.instance().destroyClicker();
                break;
            case "getSpeedupState":
                return GameTool.instance().speedupState();
            case "newImplNative":
                return GameTool.instance().newImplNative(args);
            case "initImpl":
                initImpl(args);
                break;
            case "destroyImpl":
                destroyImpl(args);
                break;
            case "forceShowHideFloatWindow":
                // The floater is checked for null here, so a toggle before GameTool has a floater
                // is a no-op.
                if (GameTool.instance().floater() != null) {
                    GameTool.instance().floater().toggle(args.activity());
                }
                break;
            default:
                // 打印日志
                AlLog.v("[DLLImpl] method '%s' not support", args.method());
                break;
        }
        return "{}";
    }

    /**
     * Posts the provider's params to the conf-dllReport endpoint, then installs a committer that
     * every later Tracker commit goes through.
     */
    private void reportImpl() {
        Map<String, String> eventParams = ImplOpeProvider.instance().api().params();
        Request
                .post()
                .api(ImplApiProvider.url("conf-dllReport"))
                .body(eventParams)
                .commit();

        // Each call replaces the Tracker's committer, so the latest install wins.
        Tracker.setCommitter(new TrackEvent.Committer() {
            @Override
            public void commit(Map<String, String> extra) {
                    Map<String, String> params = ImplOpeProvider.instance().api().params();
                    // Values from extra overwrite the provider params that have the same key.
                    params.putAll(extra);

                    ImplConfigModel configModel = ImplOpeProvider.instance().config();

                    String common = "https://sdk-event.example/c.jpg";
                    // Chooses the endpoint. With no config it uses the common URL, and with a
                    // config whose event.url is empty it uses the common URL too. Only a non-empty
                    // event.url is used instead. event must be non-null whenever configModel is.
                    String api = configModel == null ? common : !TextUtils.isEmpty(configModel.event.url) ? configModel.event.url : common;

                    Request
                            .get()
                            .api(api)
                            .params(params)
                            .commit();
                }
        });
        // Tracked on both the success and the failure path, because initImpl calls reportImpl
        // either way.
        Tracker.make("dynamic_loading_success").commit();
    }

    private void initImpl(IOperate.Args args) {
        ImplOpeProvider provider = ImplOpeProvider.instance();
        // The work below runs in the init callback, so GameTool isn't ready until the provider
        // reports back.
        provider.init(result -> {
            // 打印日志
            AlLog.v("[DLL-%s] After DLLImplProvider init: %s, %s, %s",
                    DLLImplApk.singleton().getVersionSymbol(), provider.gameInfo(), provider.config(), provider.api());
            if (result.success()) {
                provider.components().register();

                // 初始化GameTool
                GameTool.instance().init(args.activity(), args.callback());
                DownloadGameWindow.show();
                TrialPlayInterceptController.start();
                mImplLifecycle.register();
            } else {
                // Only failures reach the host callback here; on success the callback goes to
                // GameTool.init instead.
                args.callback().onResult(result);
            }
            // Runs after either branch, so the report and the committer install happen even when
            // init failed.
            reportImpl();// 上报数据
        });
    }

    private void destroyImpl(IOperate.Args args) {
        // Tears down in the same order initImpl sets up: GameTool, the download window, the
        // trial-play intercept, then the lifecycle.
        GameTool.instance().destroy(args.activity());
        DownloadGameWindow.close();
        TrialPlayInterceptController.stop();
        mImplLifecycle.unregister();
    }
}
