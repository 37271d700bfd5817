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
     * Starts service class n unless ProcessHelper.a(c, n) is true. When f is false the intent
     * built here is never sent, and the start goes through the content provider path r instead.
     */
    public static void startService(Context c, Class<? extends Service> n, boolean f, String r) {
        if (c == null) return;
        if (ProcessHelper.a(c, n)) return;
        AlLog.d("startService: n=%s,f=%s,r=%s", n.getName(), f, r);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(c, n));
        // Both the component and the package are set, so the intent resolves only inside this app.
        intent.setPackage(c.getPackageName());
        if (f) {
            ServiceLauncher.b(c, intent);
        } else {
            // This path does nothing unless r is a non-empty path.
            startProvider(c, r);
        }
    }

    public static void cleanUp(Context c) {
    }

    public static void startProvider(Context c, String r) {
        if (c == null || TextUtils.isEmpty(r)) return;
        try {
            AlLog.d("startProvider: r=%s", r);
            ServiceLauncher.a(c, Uri.parse("content://" + c.getPackageName() + r));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the keys written by saveOptions, so the key names must match there. A missing key
     * falls back to false, an empty string or "ONLINE".
     */
    public static ImProvider.Options loadOptions(Context c) {
        ImProvider.Options options = new ImProvider.Options(c);
        options.a(PrefPersist.a("debuggable", false));
        options.b(PrefPersist.a("appSecret", ""));
        options.a(PrefPersist.a("appId", ""));
        options.a(PrefPersist.a("uid", ""), PrefPersist.a("token", ""));
        options.c(PrefPersist.a("clientId", ""));
        options.d(PrefPersist.a("env", "ONLINE"));
        AlLog.d("restore %s", options);
        return options;
    }

    /**
     * All daemon messages share one action string, and the "action" extra tells the receiver which
     * operation to perform.
     */
    public static void sendReleaseMessage(Context c) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        intent.setPackage(c.getPackageName());
        intent.putExtra("action", "release");
        ServiceLauncher.a(c, intent);
    }

    public static void sendRestoreMessage(Context c) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setPackage(c.getPackageName());
        intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        intent.putExtra("action", "restore");
        ServiceLauncher.a(c, intent);
    }

    public static void sendTrackStateMessage(Context c) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        intent.setPackage(c.getPackageName());
        intent.putExtra("action", "track_state");
        ServiceLauncher.a(c, intent);
    }

    public static void startServiceFromProvider(Context c, Class<? extends Service> s) {
        if (c == null) return;
        try {
            AlLog.d("startServiceFromProvider: s=%s, alive?%s", s.getName(), ProcessHelper.a(c, s));
            ImProvider.init(c.getApplicationContext());
            // The service object is created here and never attached by the system, so it has no
            // lifecycle or base context, and onStartCommand must accept a null intent.
            // ImProvider.init runs first with the application context.
            s.newInstance().onStartCommand(null, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void notifyUidChanged(Context c, String uid, String token) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setPackage(c.getPackageName());
        intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        intent.putExtra("action", "uid_changed");
        intent.putExtra("uid", uid);
        intent.putExtra("token", token);
        ServiceLauncher.a(c, intent);
    }

    public static void notifyClientIdChanged(Context c, String clientId) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setPackage(c.getPackageName());
        intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        intent.putExtra("action", "client_id_changed");
        intent.putExtra("clientId", clientId);
        ServiceLauncher.a(c, intent);
    }

    /**
     * o picks the receiver: true sends to the daemon action, false sends to the host action.
     */
    public static void sendWakeUp(Context c, boolean o) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setPackage(c.getPackageName());
        intent.putExtra("action", "wake_up");
        if (!o) {
            intent.setAction("com.mivaria.im.action.HOST_MESSAGE");
        } else {
            intent.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        }
        ServiceLauncher.a(c, intent);
    }

    public static void pushMessages(Context c, ArrayList<NotifyModel> n) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setAction("com.mivaria.im.action.HOST_MESSAGE");
        intent.setPackage(c.getPackageName());
        intent.putExtra("action", "push_message");
        intent.putParcelableArrayListExtra("notifies", n);
        ServiceLauncher.a(c, intent);
    }

    public static void notifyStateChanged(Context c, State s) {
        if (c == null) return;
        Intent intent = new Intent();
        intent.setAction("com.mivaria.im.action.HOST_MESSAGE");
        intent.setPackage(c.getPackageName());
        intent.putExtra("action", "state_changed");
        // s must be non-null, because s.name() throws NullPointerException otherwise.
        intent.putExtra("state", s.name());
        ServiceLauncher.a(c, intent);
    }

    /**
     * Writes the same keys that loadOptions reads back. o must be non-null.
     */
    public static void saveOptions(ImProvider.Options o) {
        AlLog.d("save %s", o);
        PrefPersist.b("debuggable", o.i());
        PrefPersist.b("appSecret", o.c());
        PrefPersist.b("appId", o.b());
        PrefPersist.b("uid", o.h());
        PrefPersist.b("token", o.g());
        PrefPersist.b("clientId", o.d());
        PrefPersist.b("env", o.f());
    }


}
