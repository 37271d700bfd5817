package backend;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the IM server on 127.0.0.1 and an ephemeral port; {@link #start()} points the
 * system property thee.im.host at it. One JSON line each way: a client logs in as a user with the
 * IM token the backend stand-in last issued for it and is welcomed (any other token is cut off);
 * {@link #push} sends that user a message, or keeps it until the user logs in, when it goes out
 * marked offline.
 */
public class ImServer {

    private static ServerSocket server;
    /** The last login line of each user. */
    public static final Map<String, JSONObject> logins = new ConcurrentHashMap<>();
    private static final Map<String, OutputStream> online = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> waiting = new ConcurrentHashMap<>();

    public static synchronized String start() {
        if (server == null) {
            try {
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket), "im-stand-in").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "im-stand-in-accept");
            accept.setDaemon(true);
            accept.start();
            System.setProperty("thee.im.host", "127.0.0.1:" + server.getLocalPort());
        }
        return System.getProperty("thee.im.host");
    }

    public static boolean isOnline(String uid) {
        return online.containsKey(uid);
    }

    public static void push(String uid, String id, String from, String content) throws Exception {
        JSONObject message = new JSONObject().put("type", "message").put("id", id).put("from", from)
                .put("content", content).put("time", System.currentTimeMillis()).put("offline", false);
        OutputStream out = online.get(uid);
        if (out == null || !send(out, message)) {
            waiting.computeIfAbsent(uid, u -> new CopyOnWriteArrayList<>()).add(message.put("offline", true));
        }
    }

    private static boolean send(OutputStream out, JSONObject line) {
        try {
            synchronized (out) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void serve(Socket socket) {
        String uid = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            JSONObject login = new JSONObject(in.readLine());
            if (!login.getString("token").equals(Routes.imTokens.get(login.getString("uid")))) {
                return;
            }
            uid = login.getString("uid");
            logins.put(uid, login);
            OutputStream out = s.getOutputStream();
            send(out, new JSONObject().put("type", "welcome").put("uid", uid));
            List<JSONObject> kept = waiting.remove(uid);
            for (JSONObject message : kept == null ? List.<JSONObject>of() : kept) {
                send(out, message);
            }
            online.put(uid, out);
            while (in.readLine() != null) {
                // the client only logs in; it says nothing more
            }
        } catch (Exception ignored) {
        } finally {
            if (uid != null) {
                online.remove(uid);
            }
        }
    }
}
