/*
 * Starts this package's own services and sends intents that stay inside the package. A service
 * start returns early if the service already runs, then goes straight through ServiceLauncher or
 * wakes a content provider whose URI is built from the package name. startServiceFromProvider
 * skips the system and creates the service object itself. Each message helper sends one intent
 * with an "action" extra, on either the daemon action or the host action. loadOptions and
 * saveOptions share one set of PrefPersist keys, so renaming a key in one of them needs the same
 * change in the other.
 */
package com.mivaria.operate.im.port.model.remote;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.component.PrefPersist;
import com.mivaria.operate.im.port.component.ProcessHelper;
import com.mivaria.operate.im.port.component.ServiceLauncher;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;

/**
 * 辅助服务启动工具
 */
public final class ServiceHelper {

    public static void warmUp(Context c) {
    }

    /**
     * Starts the service unless it runs already. When direct is false the intent built here is
     * never sent, and the start goes through the content provider path instead.
     */
    public static void startService(Context c, Class<? extends Service> service, boolean direct, String providerPath) {
        // A null context returns silently: nothing is logged and nothing is started.
        if (c == null) return;
        // The running check comes before the log line, so a service that already runs produces no
        // output at all.
        if (ProcessHelper.isServiceRunning(c, service)) return;
        AlLog.d("startService: service=%s,direct=%s,providerPath=%s", service.getName(), direct, providerPath);
        Intent intent = new Intent();
        // Setting both the component and the package makes the intent explicit, so it can only
        // reach this service class inside this package.
        intent.setComponent(new ComponentName(c, service));
        intent.setPackage(c.getPackageName());
        if (direct) {
            ServiceLauncher.startService(c, intent);
        } else {
            // This path does nothing unless providerPath is a non-empty path.
            startProvider(c, providerPath);
        }
    }

    public static void cleanUp(Context c) {
    }

    public static void startProvider(Context c, String providerPath) {
        if (c == null || TextUtils.isEmpty(providerPath)) return;
        try {
            AlLog.d("startProvider: providerPath=%s", providerPath);
            ServiceLauncher.wakeProvider(c, Uri.parse("content://" + c.getPackageName() + providerPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh Options from PrefPersist. When nothing was ever saved, the defaults apply:
     * not debuggable, empty appSecret, appId, uid, token and clientId, and env "ONLINE". uid and
     * token are set together through setUser.
     */
    public static ImProvider.Options loadOptions(Context c) {
        ImProvider.Options options = new ImProvider.Options(c);
        options.setDebuggable(PrefPersist.get("debuggable", false));
        options.setAppSecret(PrefPersist.get("appSecret", ""));
        options.setAppId(PrefPersist.get("appId", ""));
        options.setUser(PrefPersist.get("uid", ""), PrefPersist.get("token", ""));
        options.setClientId(PrefPersist.get("clientId", ""));
        options.setEnv(PrefPersist.get("env", "ONLINE"));
        AlLog.d("restore %s", options);
        return options;
    }

    /**
     * Tells the daemon to release. The receiver tells this message apart from the other daemon
     * messages only by its "action" extra.
     */
    public static void sendReleaseMessage(Context c) {
        if (c == null) return;
        Intent intent = new Intent();
        // Every daemon-bound helper in this class uses this same action string, so a receiver for
        // it must switch on the "action" extra.
        intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        intent.setPackage(c.getPackageName());
        intent.putExtra("action", "release");
        ServiceLauncher.sendMessage(c, intent);
    }

    /**
     * Same shape as sendReleaseMessage, but the "action" extra is "restore".
     */
    public static void sendRestoreMessage(Context c) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setPackage(c.getPackageName());
        intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        intent.putExtra("action", "restore");
        ServiceLauncher.sendMessage(c, intent);
    }

    /**
     * Daemon message whose "action" extra is "track_state". It carries no other extras.
     */
    public static void sendTrackStateMessage(Context c) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        intent.setPackage(c.getPackageName());
        intent.putExtra("action", "track_state");
        ServiceLauncher.sendMessage(c, intent);
    }

    /**
     * Creates the service through its no-argument constructor, and calls onStartCommand directly
     * after ImProvider.init. A class without an accessible no-argument constructor makes
     * newInstance throw. That exception, like any other here, is printed and swallowed.
     */
    public static void startServiceFromProvider(Context c, Class<? extends Service> service) {
        if (c == null) return;
        try {
            // The running state is only logged; unlike startService, this method goes on even when
            // the service already runs.
            AlLog.d("startServiceFromProvider: service=%s, alive?%s", service.getName(), ProcessHelper.isServiceRunning(c, service));
            ImProvider.init(c.getApplicationContext());
            // The service object is created here and never attached by the system, so it has no
            // lifecycle or base context, and onStartCommand must accept a null intent.
            // ImProvider.init runs first with the application context.
            service.newInstance().onStartCommand(null, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * uid and token travel together as two extras on one daemon message, and null values are put
     * in unchanged.
     */
    public static void notifyUidChanged(Context c, String uid, String token) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setPackage(c.getPackageName());
        intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        intent.putExtra("action", "uid_changed");
        intent.putExtra("uid", uid);
        intent.putExtra("token", token);
        ServiceLauncher.sendMessage(c, intent);
    }

    /**
     * Daemon message carrying the new client id under the "clientId" extra.
     */
    public static void notifyClientIdChanged(Context c, String clientId) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setPackage(c.getPackageName());
        intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        intent.putExtra("action", "client_id_changed");
        intent.putExtra("clientId", clientId);
        ServiceLauncher.sendMessage(c, intent);
    }

    /**
     * toDaemon picks the receiver: true sends to the daemon action, false sends to the host action.
     */
    public static void sendWakeUp(Context c, boolean toDaemon) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setPackage(c.getPackageName());
        intent.putExtra("action", "wake_up");
        // The "action" extra is "wake_up" in both branches; only the intent action differs.
        if (!toDaemon) {
            intent.setAction("com.mivaria.im.action.HOST_MESSAGE");
        } else {
            intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        }
        ServiceLauncher.sendMessage(c, intent);
    }

    /**
     * Sends the notifications to the host action as a parcelable list under "notifies". This
     * relies on NotifyModel being Parcelable, which putParcelableArrayListExtra requires.
     */
    public static void pushMessages(Context c, ArrayList<NotifyModel> notifies) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setAction("com.mivaria.im.action.HOST_MESSAGE");
        intent.setPackage(c.getPackageName());
        intent.putExtra("action", "push_message");
        intent.putParcelableArrayListExtra("notifies", notifies);
        ServiceLauncher.sendMessage(c, intent);
    }

    /**
     * The state goes as its enum name string, so the receiver has to map it back by name, for
     * example with State.valueOf.
     */
    public static void notifyStateChanged(Context c, State state) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setAction("com.mivaria.im.action.HOST_MESSAGE");
        intent.setPackage(c.getPackageName());
        intent.putExtra("action", "state_changed");
        // state must be non-null, because state.name() throws NullPointerException otherwise.
        intent.putExtra("state", state.name());
        ServiceLauncher.sendMessage(c, intent);
    }

    /**
     * Writes the same keys that loadOptions reads back. options must be non-null.
     */
    public static void saveOptions(ImProvider.Options options) {
        // Logs first, then writes every field. Each key matches the key loadOptions reads, so
        // values survive a restart.
        AlLog.d("save %s", options);
        PrefPersist.put("debuggable", options.isDebuggable());
        PrefPersist.put("appSecret", options.getAppSecret());
        PrefPersist.put("appId", options.getAppId());
        PrefPersist.put("uid", options.getUid());
        PrefPersist.put("token", options.getToken());
        PrefPersist.put("clientId", options.getClientId());
        // env is stored as a plain string. loadOptions falls back to "ONLINE" only when the key is
        // missing.
        PrefPersist.put("env", options.getEnv());
    }


}
