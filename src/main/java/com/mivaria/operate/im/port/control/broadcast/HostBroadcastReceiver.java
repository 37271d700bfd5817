/*
 * Receives one broadcast action and dispatches on its "action" string extra to wake the delivery
 * service, hand pushed messages to listeners, or report a socket state change. ImProvider is
 * initialised with the application context before any branch runs, because the branches read
 * ImProvider.getContext(). Pushed Parcelables are converted to PushResult objects, and the same
 * list goes to every non-null message listener from IMContext. State strings become State values
 * for the single socket state listener. Anything thrown inside the switch is caught and dropped,
 * so onReceive never fails.
 */
package com.mivaria.operate.im.port.control.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 主程式的廣播接收器.
 */
public class HostBroadcastReceiver extends BroadcastReceiver {

    /**
     * 廣播過來的事件名.
     */
    public static final String ACTION_HOST_MESSAGE = "com.mivaria.im.action.HOST_MESSAGE";
    /**
     * 從廣播接獲取的動作.
     */
    public static final String INTENT_ACTION = "action";

    /**
     * wake up 事件.
     */
    public static final String ACTION_WAKE_UP = "wake_up";
    /**
     * 推送訊息事件.
     */
    public static final String ACTION_PUSH_MESSAGE = "push_message";
    /**
     * IM Socket狀態變動事件.
     */
    public static final String ACTION_STATE_CHANGED = "state_changed";

    /**
     * 廣播隨著狀態帶的 state 欄位.
     */
    public static final String INTENT_STATE = "state";
    /**
     * 收到廣播隨著 message 帶的欄位.
     */
    public static final String INTENT_MESSAGE = "notifies";

    /**
     * BroadcastReceiver.
     *
     * @param context context
     * @param intent  intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored.
        if (!ACTION_HOST_MESSAGE.equals(intent.getAction())) return;
        String action = intent.getStringExtra(INTENT_ACTION);
        // A null extra becomes "", because a switch on a null String throws NullPointerException.
        // "" then matches no case and falls to default.
        if (TextUtils.isEmpty(action)) action = "";
        AlLog.d("host receiver, action = %s", action);
        // Lazy init: reached when the receiver runs before anything else in the process has set
        // the provider context.
        if (ImProvider.getContext() == null) ImProvider.init(context.getApplicationContext());
        // Any Throwable from the branches below, such as an unknown state name, is swallowed by
        // the catch and ends handling silently.
        try {
            switch (action) {
                case ACTION_WAKE_UP:
                    // Only starts DeliverService; that service's onStartCommand decides whether
                    // this process initialises the remote side.
                    ServiceHelper.startService(ImProvider.getContext(), DeliverService.class, false, ".TheePushProvider");
                    break;
                case ACTION_PUSH_MESSAGE:
                    List<PushResult> results = new ArrayList<>();

                    // If the extra is absent the result is null, and no listener is called at all.
                    // An empty list still reaches each listener.
                    ArrayList<Parcelable> parcelables = intent.getParcelableArrayListExtra(INTENT_MESSAGE);
                    if (parcelables != null) {
                        for (Parcelable parcelable : parcelables) {
                            PushResult result = new PushResult();
                            result.readFrom(parcelable);
                            results.add(result);
                        }

                        // Null entries are removed through iterator.remove(). For standard
                        // collections, removing through the list itself during this loop would
                        // throw ConcurrentModificationException.
                        for (Iterator<OnMessageReceiverListener> iterator = IMContext.getInstance().getMessageListeners().iterator(); iterator.hasNext(); ) {
                            OnMessageReceiverListener listener = iterator.next();
                            if (listener != null) {
                                listener.onMessages(results);
                            } else {
                                iterator.remove();
                            }
                        }

                        AlLog.d("get message = %s", results);
                    }
                    break;
                case ACTION_STATE_CHANGED:
                    String state = intent.getStringExtra(INTENT_STATE);
                    // A missing or empty state defaults to OFFLINE. A non-empty name must match a
                    // State constant exactly, e.g. "OFFLINE". Otherwise valueOf throws
                    // IllegalArgumentException, which the catch swallows, and the listener is not
                    // told.
                    State resultState = State.OFFLINE;
                    if (!TextUtils.isEmpty(state))
                        resultState = State.valueOf(state);

                    // Only one socket state listener exists; when it is null the change is
                    // dropped.
                    OnSocketStateListener listener = IMContext.getInstance().getSocketStateListener();
                    if (null != listener) {
                        listener.onStateChanged(resultState);
                    }

                    break;
                default:
                    break;
            }
        } catch (Throwable ignore) {
        }
    }
}
