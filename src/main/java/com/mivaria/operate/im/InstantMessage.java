/*
 * Sets up the instant messaging client once per app and keeps its user in step with the login
 * state. init runs only in the main process, where the process name equals the package name, and
 * only while the client is not yet initialized. It reads the im config, requests a token for the
 * current uid, and on success initializes MobileIM, attaches the logging listeners and registers a
 * lifecycle callback. As an Observer, update switches the client user on login and clears it on
 * logout. The lifecycle callback resumes the client whenever the activity recorded by init returns
 * to the foreground.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.im.port.api.Env;
import com.mivaria.operate.im.port.api.IMMedia;
import com.mivaria.operate.im.port.api.IMOptions;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.component.ProcessHelper;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.persist.PublicSetting;

import java.util.Observable;
import java.util.Observer;

public class InstantMessage implements Observer {

    public static final String ENV_KEY = "im_api_env";

    /**
     * Holds the fully qualified class name of the activity passed to init; only resumes of that
     * class call MobileIM.resume.
     */
    public String currentActivityName;

    public final OnMessageReceiverListener messageListener = messages -> {
        for (PushResult msg : messages) {
            AlLog.v("[IMM] new message received >>>>>> %s", msg);
        }
    };

    public final OnSocketStateListener socketStateListener = state -> AlLog.v("[IMM] socket state changed ****** %s", state);

    public final ActivityLifecycle lifecycleListener = new ActivityLifecycle() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Resumes that arrive before the asynchronous initialization has finished are ignored.
            if (!MobileIM.isInitialized()) {
                return;
            }

            if (activity.getClass().getName().equals(currentActivityName)) {
                MobileIM.resume();
            }
        }
    };

    public void addMessageListener(OnMessageReceiverListener listener) {
        AlLog.v("[IMM] add message listener: %s", listener);
        MobileIM.addMessageListener(listener);
    }

    public void removeMessageListener(OnMessageReceiverListener listener) {
        AlLog.v("[IMM] remove message listener: %s", listener);
        MobileIM.removeMessageListener(listener);
    }

    public void recordActivity(Activity activity) {
        currentActivityName = activity.getClass().getName();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Other notification types are ignored, and nothing happens while the client is
        // uninitialized, so a login before init completes does not set the user through this path.
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            AlLog.v("[IMM] ############### %s", arg);
            if (MobileIM.isInitialized()) {
                if (status == UserProvider.LoginStatus.onLogin) {
                    String uid = getCurrentUid();
                    // The request uses the uid from getCurrentUid, but the client user is then set
                    // from the uid returned with the token.
                    TokenProvider.requestToken(uid, OperateProvider.getInstance().getUserProvider().currentUser().getToken(), result -> {
                        if (result.success()) {
                            TokenProvider.TokenModel token = result.data();
                            AlLog.v("[IMM] ######: get token success and update user: %s", token);

                            MobileIM.setUser(token.uid, token.token);
                        } else {
                            AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", result.message());
                        }
                    });

                } else if (status == UserProvider.LoginStatus.onLogout) {
                    // Logout clears the user by passing an empty uid and an empty token.
                    MobileIM.setUser("", "");
                }
            }
        }
    }

    public final String getCurrentUid() {
        UserProvider provider = OperateProvider.getInstance().getUserProvider();

        // When nobody is logged in the uid is an empty string, and callers still pass it to the
        // token request.
        return ApiAccount.isLoggedIn() ? provider.currentUser().getUid() : "";
    }

    public void unregisterListeners() {
        MobileIM.removeMessageListener(messageListener);
        // The cast fixes which setSocketStateListener signature receives null, which clears the
        // socket listener.
        MobileIM.setSocketStateListener((OnSocketStateListener) null);
    }

    public void init(Activity activity) {
        String processName = ProcessHelper.currentProcessName();
        Context context = AlContext.appContext();

        // Returns early when the client is already initialized, when the process name is unknown,
        // or in a secondary process whose name differs from the package name, such as one ending
        // in :push.
        if (MobileIM.isInitialized() || TextUtils.isEmpty(processName) || !context.getPackageName().equals(processName)) {
            return;
        }
        AlLog.v("[IMM] InstantMessage start init...");

        initIm(activity);

        recordActivity(activity);
    }

    public final void initMobileIM(Activity activity, String appKey, String appSecret, String uid, String token) {
        String channel = OperateProvider.getInstance().channel();

        // The environment is stored as an int under im_api_env, falls back to the ONLINE value and
        // is turned back into an Env with Env.valueOf.
        int env = PublicSetting.get(ENV_KEY, Env.ONLINE.value());

        IMOptions options = new IMOptions()
                .debug(AlLog.debuggable())
                .env(Env.valueOf(env));

        IMMedia media = new IMMedia()
                .appKey(appKey)
                .appSecret(appSecret)
                .channel(channel)
                .user(uid, token);

        new MobileIM.Initializer(activity)
                .options(options)
                .media(media)
                .init();

        AlLog.v("[IMM] init im use opts: %s, media: %s", options, media);
        MobileIM.addMessageListener(messageListener);
        MobileIM.setSocketStateListener(socketStateListener);

        // The callback is registered on the Application, so it sees resumes of every activity and
        // filters them by currentActivityName.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleListener);
    }

    public final void initIm(Activity activity) {
        ConfigModel.Im config = OperateProvider.getInstance().config().im;

        AlLog.v("[IMM] im config: %s", config);
        // When IM is disabled in the config the client is never initialized, so update and the
        // lifecycle callback stay inactive.
        if (config.isEnabled()) {
            String uid = getCurrentUid();
            TokenProvider.requestToken(uid, OperateProvider.getInstance().getUserProvider().currentUser().getToken(), result -> {
                if (result.success()) {
                    TokenProvider.TokenModel tm = result.data();
                    AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", result.message());

                    // The uid passed here is the one captured before the request, while the token
                    // comes from the response.
                    initMobileIM(activity, config.appKey, config.appSecret, uid, tm.token);
                } else {
                    AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", result.message());
                }
            });
        }
    }
}
