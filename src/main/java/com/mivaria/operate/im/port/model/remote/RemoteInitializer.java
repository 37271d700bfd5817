/*
 * Runs the IM connection on one background thread. init loads the saved options, configures and
 * starts the report, and starts the loop. The loop opens a TCP connection to the env's host:port
 * and sends one JSON login line that carries the last seen message id. It then reads JSON lines
 * until the stream ends or fails, marking ONLINE on welcome and forwarding each message to the
 * host. After a drop it waits RETRY_MS and tries again, until it is released or the uid is empty.
 */
package com.mivaria.operate.im.port.model.remote;

import android.content.Context;
import android.content.Intent;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.api.Env;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.component.MultiPersist;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.Report;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The daemon: connects to the IM server with the saved options (one JSON line each way: a login,
 * then messages), hands messages to the host, tells it the state, and records receipts.
 */
public class RemoteInitializer {

    /**
     * Wait between connection attempts: after a drop at t=0, the next connect starts at about
     * t=3000 ms.
     */
    public static final long RETRY_MS = 3000;

    Context context;
    ImProvider.Options options;
    /**
     * Written by the loop thread and read by apply on the caller's thread; volatile makes each
     * side see the other's latest write.
     */
    volatile State state = State.OFFLINE;
    volatile boolean released;
    /**
     * Kept so that release and reconnect, on other threads, can close the loop's socket and
     * unblock its read.
     */
    volatile Socket socket;
    Thread thread;

    public void init(Context context) {
        this.context = context;
        options = ServiceHelper.loadOptions(context);
        // Debug keeps logs from level 0 up and other builds from level 1 up; message content is
        // left out of receipts.
        Report.configure(new Config(options.isDebuggable() ? 0 : 1, Collections.singletonList("content")));
        Report.start();
        connect();
    }

    public synchronized void connect() {
        // Cleared first, so a loop that is still running keeps going after an earlier release.
        released = false;
        // A thread is started only when none is alive. synchronized stops two callers from both
        // seeing no thread and starting two loops.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this::run, "thee-im");
            thread.start();
        }
    }

    /**
     * Drops the connection; the loop makes a new one with the current options.
     */
    void reconnect() {
        // Closing the socket makes the loop's readLine fail. The loop waits RETRY_MS and logs in
        // again, reading the options anew, so a changed user connects as the new one.
        closeSocket();
        connect();
    }

    /**
     * Ends the connection; the events it records up to its end are uploaded, by the connection's
     * thread when it runs.
     */
    public synchronized void release() {
        released = true;
        closeSocket();
        // While the thread is alive, the loop uploads on its way out. Otherwise nothing else would
        // upload, so it happens here.
        if (thread == null || !thread.isAlive()) {
            Report.forceUpload();
        }
    }

    void closeSocket() {
        // Close errors are ignored; the loop's try-with-resources may already have closed the
        // socket.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
    }

    void setState(State newState) {
        // Only real changes reach the host, so OFFLINE after each failed attempt is sent once, not
        // every 3 s.
        if (state != newState) {
            state = newState;
            ServiceHelper.notifyStateChanged(context, newState);
        }
    }

    void run() {
        while (!released) {
            // With no user, the loop reports OFFLINE and ends. A later uid_changed starts a new
            // thread through connect.
            if (options.getUid().isEmpty()) {
                setState(State.OFFLINE);
                break;
            }
            setState(State.CONNECTING);
            // The env name goes through the enum's built-in valueOf(String), not the int overload;
            // split yields the host and the port text.
            String[] address = Env.valueOf(options.getEnv()).address().split(":");
            try (Socket s = new Socket()) {
                socket = s;
                // The connect times out after 5000 ms. The reads that follow have no timeout set,
                // so only the server or a close ends them.
                s.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 5000);
                // The storage is chosen by app id and uid. Its session pref holds last_id, which
                // is "" before any message is saved.
                MultiPersist persist = MultiPersist.fromParts(options.getAppId(), options.getUid());
                JSONObject login = new JSONObject().put("type", "login").put("app_id", options.getAppId()).put("uid", options.getUid())
                        .put("token", options.getToken()).put("client_id", options.getClientId())
                        .put("last_id", persist.getPref("session").get("last_id", ""));
                OutputStream out = s.getOutputStream();
                // The newline ends the login line the server reads; both directions use UTF-8.
                out.write((login + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                Report.info("im connecting as %s", options.getUid());
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // readLine returns null when the server closes the stream. A line that is not JSON
                // throws, which drops the connection like any other error.
                while ((line = in.readLine()) != null) {
                    onLine(new JSONObject(line), persist);
                }
            } catch (Exception e) {
                // Every failure, including the socket close caused by release or reconnect, is
                // logged and falls through to OFFLINE.
                Report.error("im connection to %s lost: %s", Env.valueOf(options.getEnv()).address(), e.getMessage());
            }
            setState(State.OFFLINE);
            // Checked before sleeping, so release ends the loop without the 3 s wait.
            if (released) {
                break;
            }
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the thread at once and skips the final upload.
                return;
            }
        }
        // A loop that ended because the uid was empty does not upload; only a released one does.
        if (released) {
            Report.forceUpload();
        }
    }

    void onLine(JSONObject json, MultiPersist persist) {
        // welcome is the only reply that sets ONLINE; before it the state stays CONNECTING.
        if ("welcome".equals(json.optString("type"))) {
            setState(State.ONLINE);
        } else if ("message".equals(json.optString("type"))) {
            boolean offline = json.optBoolean("offline");
            // The JSON fields are copied into a PBThee.Message. Its getters fill the NotifyModel,
            // and the whole message goes to the receipt report.
            PBThee.Message message = PBThee.Message.newBuilder().setId(json.optString("id")).setFrom(json.optString("from"))
                    .setContent(json.optString("content")).setTime(json.optLong("time")).build();
            // A list of one message, the form pushMessages takes.
            ArrayList<NotifyModel> notifies = new ArrayList<>();
            notifies.add(new NotifyModel(message.getId(), message.getFrom(), message.getContent(), message.getTime(), offline));
            ServiceHelper.pushMessages(context, notifies);
            // Saved after each message, so the next login's last_id is the id of the newest
            // message pushed.
            persist.getPref("session").put("last_id", message.getId());
            Report.reportMessageReceipt(message, offline);
        }
    }

    /**
     * What the host asks of the daemon.
     */
    public void apply(Intent intent) {
        // String.valueOf turns a missing extra into the text "null", which falls to default and
        // does nothing.
        String action = String.valueOf(intent.getStringExtra("action"));
        switch (action) {
            case "release":
                release();
                break;
            case "restore":
            // Both only make sure the loop runs; a loop that is already running is left as it is.
            case "wake_up":
                connect();
                break;
            case "track_state":
                // Sends the current state even if it has not changed, bypassing setState's check.
                // MobileIM's init asks for this so the host learns the state at start.
                ServiceHelper.notifyStateChanged(context, state);
                break;
            case "uid_changed":
                String uid = String.valueOf(intent.getStringExtra("uid"));
                String token = String.valueOf(intent.getStringExtra("token"));
                // Compared before setUser overwrites the values. For example, if the options hold
                // uid a and the intent brings uid a with a new token, changed is true and
                // reconnect logs in again. The same uid and token only make sure the loop runs.
                boolean changed = !uid.equals(options.getUid()) || !token.equals(options.getToken());
                options.setUser(uid, token);
                ServiceHelper.saveOptions(options);
                if (changed) {
                    reconnect();
                } else {
                    connect();
                }
                break;
            case "client_id_changed":
                // Saved for the next login; the current connection is not restarted.
                options.setClientId(intent.getStringExtra("clientId"));
                ServiceHelper.saveOptions(options);
                break;
            default:
                break;
        }
    }
}
