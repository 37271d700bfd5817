package com.mivaria.operate.dll;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.OperateImpl;
import com.mivaria.operate.impl.main.GameToolPage;
import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The game tool's implementation, held by the SDK: made once init has succeeded, and driven
 * through {@link IOperate}. It is part of this jar; nothing is loaded from elsewhere.
 */
public class DLLImplApk {

    public static final String VERSION_SYMBOL = "impl-1.0.0";

    private static final DLLImplApk INSTANCE = new DLLImplApk();

    private final Provider provider = new Provider();
    private IOperate impl;

    /**
     * The implementation's answers: page calls run on the game-tool page; results are logged.
     */
    public final IOperate.Callback callback = result -> {
        if (result instanceof JSONObject && ((JSONObject) result).has("methodName")) {
            GameToolPage.run((JSONObject) result);
        } else {
            AlLog.v("[DLLImpl] result: %s", result);
        }
    };

    public static DLLImplApk singleton() {
        return INSTANCE;
    }

    public String getVersionSymbol() {
        return VERSION_SYMBOL;
    }

    public Provider getProvider() {
        return provider;
    }

    public IOperate impl() {
        return impl;
    }

    public Object invoke(String method, Activity activity) {
        return impl == null ? null : impl.invoke(new IOperate.Args(method, activity, callback));
    }

    /**
     * Makes the implementation and starts it on the game's activity.
     */
    public void load(Activity gameActivity) {
        provider.setGameActivity(gameActivity);
        if (impl == null) {
            impl = new OperateImpl();
        }
        invoke("initImpl", gameActivity);
    }

    public void destroy(Activity activity) {
        invoke("destroyImpl", activity);
    }

    /**
     * What the implementation asks of the SDK.
     */
    public static class Provider {

        private WeakReference<Activity> gameActivity = new WeakReference<>(null);

        public Activity gameActivity() {
            return gameActivity.get();
        }

        public void setGameActivity(Activity activity) {
            gameActivity = new WeakReference<>(activity);
        }
    }
}
