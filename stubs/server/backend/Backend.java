/*
 * Runs an HTTP server on a free loopback port, created once per JVM, that records every request
 * and answers it through the route registered under the last segment of its path. start creates
 * the server, sets the thee.api.host system property to its address and installs the routes from
 * Routes; host and url both call start, so either of them brings the server up. serve reads the
 * query and, for form-encoded bodies, the form fields into a Call and adds it to calls. It answers
 * 404 when no route matches and 500 with the exception text when a route throws.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's backend: a JDK HTTP server on 127.0.0.1 and an ephemeral port, one per
 * JVM. {@link #start()} points the system property thee.api.host at it before the SDK loads.
 * Each API path ("conf-tok", "pay-fetchOrder", ...) is answered by a route from what it is sent
 * and what the stand-in keeps in memory; every call is recorded for the tests to read.
 */
public class Backend {

    public static final String API_PREFIX = "/stk/pc/v1.0/";

    /** One request as the stand-in saw it. */
    public static class Call {
        public String method;
        public String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> form = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body;

        /** A form field, else a query parameter. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }
    }

    /** A reply: status, content type and body. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    public static final Map<String, Route> routes = new ConcurrentHashMap<>();
    public static final List<Call> calls = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static String host;

    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", Backend::serve);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
            host = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("thee.api.host", host);
            Routes.install();
        }
        return host;
    }

    public static String host() {
        return start();
    }

    /** The full url of an API path. */
    public static String url(String api) {
        return start() + API_PREFIX + api;
    }

    /** The calls made to a path ending with name. */
    public static List<Call> callsTo(String name) {
        List<Call> out = new CopyOnWriteArrayList<>();
        for (Call call : calls) {
            if (call.path.endsWith("/" + name)) {
                out.add(call);
            }
        }
        return out;
    }

    public static Reply json(int status, JSONObject json) {
        return new Reply(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** {"code":0,"message":"","result":result} */
    public static Reply ok(Object result) throws Exception {
        return json(200, new JSONObject().put("code", 0).put("message", "").put("result", result));
    }

    public static Reply fail(int code, String message) throws Exception {
        return json(200, new JSONObject().put("code", code).put("message", message));
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getPath();
        parse(exchange.getRequestURI().getRawQuery(), call.query);
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            call.headers.put(e.getKey(), e.getValue().get(0));
        }
        call.body = exchange.getRequestBody().readAllBytes();
        String type = call.header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(call.body, StandardCharsets.UTF_8), call.form);
        }
        calls.add(call);
        String name = call.path.substring(call.path.lastIndexOf('/') + 1);
        Route route = routes.get(name);
        Reply reply;
        try {
            reply = route == null ? new Reply(404, "text/plain", "no such path".getBytes()) : route.handle(call);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
