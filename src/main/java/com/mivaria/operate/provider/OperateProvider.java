/*
 * Holds the SDK's process-wide state in one eagerly built instance: the game's options, the server
 * config, a weak reference to the resumed activity, the vending ids, and the user, cloud,
 * float-window and IM helpers. init must run first. It stores the options, starts the app context
 * and the network layer, tracks resumed activities, loads the vending ids and starts the OAID
 * lookup. Login changes go out through java.util.Observable: the float window manager and the
 * instant message helper subscribe at construction, and others can join through registerObserver.
 * commonParams merges the game, SDK and vending-id fields into the body that the backend posts
 * send.
 */
package com.mivaria.operate.provider;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.ViewTreeObserver;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.cloud.CloudProvider;
import com.mivaria.operate.component.FloatWindowManager;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.im.InstantMessage;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.report.dist.BDReporter;

import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeUserListener;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.network.NetworkContext;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * The SDK's state: options, server config, the activity in front, the vending ids.
 */
public class OperateProvider extends Observable {

    public static final String SDK_VERSION = "1.0.0";

    private static final OperateProvider INSTANCE = new OperateProvider();

    private TheeOptions options;
    private ConfigModel config;
    /**
     * Weak, so a finished activity can be collected. It starts empty, so currentActivity() returns
     * null before init and before the first resume.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Package-private so that DeviceInfo can read the ids map directly.
     */
    final VendingIdsProvider vendingIds = new VendingIdsProvider();
    public TheeUserListener userListener;
    private final UserProvider userProvider = new UserProvider();
    private final CloudProvider cloudProvider = new CloudProvider();
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final UserCenterNewHandler userCenterHandler = new UserCenterNewHandler();
    private final FloatWindowManager floatWindowManager = new FloatWindowManager();
    private final InstantMessage instantMessage = new InstantMessage();

    /**
     * Subscribing these two here means they hear every notifyLoginStatus without any caller
     * registering them.
     */
    private OperateProvider() {
        addObserver(floatWindowManager);
        addObserver(instantMessage);
    }

    public InstantMessage instantMessage() {
        return instantMessage;
    }

    /**
     * The game's distribution channel, from the server config.
     */
    public String channel() {
        // Falls back to empty before a config is set, and again after release clears it.
        return config == null ? "" : config.settings.channel;
    }

    public final ActivityLifecycle activityTracker = new ActivityLifecycle() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Each resumed activity replaces the tracked one, so currentActivity follows the
            // foreground screen; the float window manager is told of it too.
            currentActivity = new WeakReference<>(activity);
            floatWindowManager.onResumed(activity);
        }
    };

    public static OperateProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the options and starts the SDK's context, network and vending ids.
     */
    public void init(Activity activity, TheeOptions options) {
        this.options = options;
        AlContext.init(activity);
        currentActivity = new WeakReference<>(activity);
        // Unregistering first keeps a second init from adding the same callback twice, which would
        // deliver each resume twice.
        activity.getApplication().unregisterActivityLifecycleCallbacks(activityTracker);
        activity.getApplication().registerActivityLifecycleCallbacks(activityTracker);
        // Only the host name parsed from ApiProvider.API_HOST is passed to the network layer; the
        // domain-recovery callback just logs each switch from one domain to another.
        NetworkContext.init(activity, new String[][]{{Uri.parse(ApiProvider.API_HOST).getHost()}}, null, "api",
                (tag, from, to) -> AlLog.v("[DomainRecovery] %s: %s -> %s", tag, from, to));
        vendingIds.init();
        // Asynchronous: until the callback runs, the OAID reads as empty, and a failed lookup
        // leaves it empty.
        BDReporter.fetchOaId(activity, result -> deviceInfo.oaId = result.success() ? result.data() : "");
    }

    /**
     * Lets go of what init started.
     */
    public void release(Activity activity) {
        // Undoes the registration made in init, so a later init starts fresh.
        activity.getApplication().unregisterActivityLifecycleCallbacks(activityTracker);
        // IM teardown runs only when IM was started.
        if (MobileIM.isInitialized()) {
            instantMessage.unregisterListeners();
            activity.getApplication().unregisterActivityLifecycleCallbacks(instantMessage.lifecycleListener);
            MobileIM.release();
        }
        // Only the config is cleared; options and the tracked activity are kept.
        config = null;
    }

    public TheeOptions options() {
        return options;
    }

    public ConfigModel config() {
        return config;
    }

    public void setConfig(ConfigModel config) {
        this.config = config;
    }

    public Activity currentActivity() {
        return currentActivity.get();
    }

    public void registerObserver(Observer observer) {
        addObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        deleteObserver(observer);
    }

    /**
     * When the game's window has the focus again, its immersive mode comes back.
     */
    public ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener() {
        return hasFocus -> {
            // Only landscape games hide the navigation bar again when focus returns. Before init,
            // options is null and nothing happens.
            if (hasFocus && options != null && !options.isPortrait()) {
                ActivityExt.hideVirtualNavigation(currentActivity());
            }
        };
    }

    public UserCenterNewHandler getUserCenterHandler() {
        return userCenterHandler;
    }

    public FloatWindowManager getFloatWindowManager() {
        return floatWindowManager;
    }

    public DeviceInfo deviceInfo() {
        return deviceInfo;
    }

    public UserProvider getUserProvider() {
        return userProvider;
    }

    public CloudProvider getCloudProvider() {
        return cloudProvider;
    }

    public boolean isCloudGame() {
        return cloudProvider.getConfig() != null;
    }

    /**
     * A stored login to sign in with again.
     */
    public boolean canSilentLogin() {
        return !userProvider.storedToken().isEmpty();
    }

    /**
     * This device, as the vending app is told in a cloud game.
     */
    public String device() {
        // For brand B and model M this gives {"brand":"B","model":"M"}.
        return "{\"brand\":\"" + Build.BRAND + "\",\"model\":\"" + Build.MODEL + "\"}";
    }

    /**
     * Tells the observers of a login change.
     */
    public void notifyLoginStatus(UserProvider.LoginStatus status) {
        // Observable notifies only after setChanged, so without this call the observers would hear
        // nothing.
        setChanged();
        notifyObservers(status);
    }

    public void saveIds(String ids) {
        vendingIds.saveIds(ids);
    }

    /**
     * The parameters every backend call carries: the game, the SDK and the vending ids.
     */
    public ChainedMap<String, String> commonParams() {
        // game_id is sent empty before init instead of failing.
        ChainedMap<String, String> params = new ChainedMap<String, String>()
                .chain("game_id", options == null ? "" : options.getGameId())
                .chain("sdk_version", SDK_VERSION)
                .chain("os", "android")
                .chain("package", AlContext.appContext().getPackageName());
        // The vending ids go in last, so an id with the same key as one of the four fields above
        // replaces that field.
        params.putAll(vendingIds.getIdsMap());
        return params;
    }
}
