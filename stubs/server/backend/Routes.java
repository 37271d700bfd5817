package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API paths the stand-in answers, with the state it keeps.
 */
public class Routes {

    /** The server config conf-init answers; tests may change it. */
    public static final JSONObject config = new JSONObject();
    /** The uris conf-uris lists as travelling encrypted. */
    public static final JSONArray cryptUris = new JSONArray();
    /** The attribution switch sem-config answers: 1 on, else off. */
    public static volatile int semSwitch = 1;
    /** Uploaded files by the name the stand-in gave them. */
    public static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** An order the stand-in made: unpaid until a test's own call marks it paid. */
    public static class Order {
        public final String id;
        public final Map<String, String> form;
        public volatile boolean paid;

        Order(String id, Map<String, String> form) {
            this.id = id;
            this.form = form;
        }
    }

    public static final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** IM report events as uploaded: each upload, its events length-delimited one after another. */
    public static final List<byte[]> imReports = new CopyOnWriteArrayList<>();
    /** When set (by a test), the reports are refused with code 500. */
    public static volatile boolean refuseImReports;
    /** The last IM token issued for each uid: the IM server stand-in takes no other. */
    public static final Map<String, String> imTokens = new ConcurrentHashMap<>();
    /** The game tool's config conf-dll answers; tests may change it. */
    public static final JSONObject dllConfig = new JSONObject();
    /** Reported roles by role id. */
    public static final Map<String, Map<String, String>> roles = new ConcurrentHashMap<>();

    /** A platform user: signed in by an auth code, holding game accounts. */
    public static class User {
        public final String uid;
        public final String token;
        public final List<JSONObject> accounts = new CopyOnWriteArrayList<>();

        User(String uid) {
            this.uid = uid;
            this.token = "pt-" + UUID.randomUUID();
        }

        public JSONObject login() throws Exception {
            return new JSONObject().put("token", token).put("uid", uid).put("nick", "玩家" + uid).put("user", accounts.get(0))
                    .put("profile", new JSONObject().put("show_phone", true).put("auth_key", "ak-" + uid).put("icon", Backend.host() + "/icon/" + uid));
        }
    }

    /** Users by the auth code that made them, and by their platform token. */
    public static final Map<String, User> usersByCode = new ConcurrentHashMap<>();
    public static final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger(1000);

    /** The user an auth code stands for, made on first use. */
    public static User user(String code) {
        return usersByCode.computeIfAbsent(code, c -> new User(String.valueOf(ids.incrementAndGet())));
    }

    /** A new game account of the user, with its own token. */
    public static JSONObject addAccount(User user) throws Exception {
        JSONObject account = new JSONObject().put("uid", user.uid)
                .put("account", "g" + user.uid + "-" + (user.accounts.size() + 1)).put("token", "gt-" + UUID.randomUUID());
        user.accounts.add(account);
        return account;
    }

    static void install() {
        try {
            config.put("domain_restore_secs", 3600);
            dllConfig.put("event", new JSONObject().put("url", Backend.url("event-track")))
                    .put("page_url", "https://tool.example/index.html")
                    .put("vending", new JSONObject().put("min_version", 100).put("apk_url", Backend.url("vending-apk"))).put("trial_seconds", 0).put("download_window", false)
                    .put("game_tool", new JSONObject().put("engine", "UNITY").put("rates", new JSONArray("[0.5,1,2,3]"))
                            .put("switch", new JSONObject().put("speedup", true).put("clicker", true).put("float_window", true)));
            config.put("sem", new JSONObject().put("enabled", true));
            config.put("user_center_url", "https://uc.example/index.html");
            config.put("im", new JSONObject().put("enabled", true).put("app_key", "im-key").put("app_secret", "im-secret")
                    .put("chat_url", "https://chat.example/index.html").put("upload_url", Backend.url("file-upload"))
                    .put("upload_client_id", "chat").put("upload_client_secret", "chat-secret"));
            config.put("order", new JSONObject().put("body", "游戏充值").put("pay_type", "77"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Map<String, Backend.Route> routes = Backend.routes;
        // The crypt token: nobody holds the key behind TheeCryptProvider.PUBLIC_KEY, so always refused.
        routes.put("conf-tok", call -> Backend.fail(403, "token refused"));
        routes.put("conf-uris", call -> Backend.ok(new JSONObject().put("encrypt", cryptUris).put("decrypt", cryptUris)));
        routes.put("conf-init", call -> call.param("game_id") == null || call.param("game_id").isEmpty()
                ? Backend.fail(400, "game_id missing") : Backend.ok(config));
        // Any non-empty auth code signs in: the vending app's word stands for the user.
        routes.put("user-login", call -> {
            String code = call.param("auth_code");
            if (code == null || code.isEmpty()) {
                return Backend.fail(400, "auth_code missing");
            }
            User user = user(code);
            if (user.accounts.isEmpty()) {
                addAccount(user);
            }
            usersByToken.put(user.token, user);
            return Backend.ok(user.login());
        });
        routes.put("user-tokenLogin", call -> {
            User user = usersByToken.get(String.valueOf(call.param("token")));
            return user == null ? Backend.fail(401, "login expired") : Backend.ok(user.login());
        });
        // Multipart: keeps the "file" part and answers the url it is kept under.
        routes.put("file-upload", call -> {
            String type = call.header("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String body = new String(call.body, java.nio.charset.StandardCharsets.ISO_8859_1);
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int start = part.indexOf("\r\n\r\n");
                if (part.contains("name=\"file\"") && start > 0) {
                    String name = UUID.randomUUID() + "-" + part.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                    uploads.put(name, part.substring(start + 4, part.length() - 2).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                    return Backend.ok(new JSONObject().put("url", Backend.host() + "/files/" + name));
                }
            }
            return Backend.fail(400, "no file");
        });
        // A new order on the money it is sent; nothing to pay makes it paid at once.
        routes.put("pay-order", call -> {
            int money = Integer.parseInt(call.param("money"));
            if (money < 0 || call.param("channel") == null) {
                return Backend.fail(400, "bad order");
            }
            Order order = new Order("o-" + ids.incrementAndGet(), call.form);
            order.paid = money == 0;
            orders.put(order.id, order);
            String link = "54".equals(call.param("channel")) ? "weixin://wap/pay?prepayid=" + order.id : Backend.host() + "/pay/" + order.id;
            return Backend.ok(new JSONObject().put("order_id", order.id).put("total_money", money)
                    .put("total_money_float", money / 100.0).put("url", link)
                    .put("params", "out_trade_no=" + order.id + "&total_amount=" + money / 100.0 + "&body=" + call.param("body")));
        });
        routes.put("pay-fetchOrder", call -> {
            Order order = orders.get(String.valueOf(call.param("order_id")));
            return order == null ? Backend.fail(3, "no such order") : order.paid ? Backend.ok(new JSONObject().put("order_id", order.id))
                    : Backend.fail(2, "等待支付");
        });
        // The cloud client's pay: Alipay's answer for the order's state (cancelled while unpaid).
        routes.put("cloud-pay", call -> {
            JSONObject params = new JSONObject(call.param("params"));
            Order order = orders.get(params.optString("order_id"));
            if (order == null) {
                return Backend.fail(3, "no such order");
            }
            return Backend.ok(new JSONObject().put("channel_result",
                    order.paid ? "resultStatus={9000};memo={};result={}" : "resultStatus={6001};memo={用户中途取消};result={}"));
        });
        // IM tokens: for a game account's own token, or a guest's (no user yet).
        routes.put("im-token", call -> {
            String uid = String.valueOf(call.param("uid"));
            String token = String.valueOf(call.param("token"));
            boolean guest = uid.isEmpty() && token.isEmpty();
            boolean known = usersByCode.values().stream().anyMatch(u -> u.accounts.stream()
                    .anyMatch(a -> a.optString("token").equals(token) && a.optString("uid").equals(uid)));
            if (!guest && !known) {
                return Backend.fail(401, "not signed in");
            }
            String imToken = "imt-" + UUID.randomUUID();
            imTokens.put(uid, imToken);
            return Backend.ok(new JSONObject().put("uid", uid).put("token", imToken));
        });
        routes.put("im-report", call -> {
            if (refuseImReports) {
                return Backend.fail(500, "refused");
            }
            imReports.add(java.util.Base64.getDecoder().decode(call.param("events")));
            return Backend.ok(new JSONObject());
        });
        routes.put("conf-dll", call -> Backend.ok(dllConfig));
        // A one-time code for the signed-in game account, and the vending app's APK (a zip it makes).
        routes.put("user-platformCode", call -> {
            String token = String.valueOf(call.param("token"));
            boolean known = usersByCode.values().stream().anyMatch(u -> u.accounts.stream().anyMatch(a -> a.optString("token").equals(token)));
            return known ? Backend.ok(new JSONObject().put("code", "pc-" + UUID.randomUUID())) : Backend.fail(401, "not signed in");
        });
        routes.put("vending-apk", call -> {
            java.io.ByteArrayOutputStream apk = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(apk)) {
                zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
                zip.write(new byte[64 * 1024]);
            }
            return new Backend.Reply(200, "application/vnd.android.package-archive", apk.toByteArray());
        });
        routes.put("conf-dllReport", call -> Backend.ok(new JSONObject()));
        routes.put("sem-config", call -> Backend.ok(new JSONObject().put("switch", semSwitch)));
        // The user's game accounts: a second (alt) account is made on the first listing.
        routes.put("user-accounts", call -> {
            User user = usersByToken.get(String.valueOf(call.param("token")));
            if (user == null) {
                return Backend.fail(401, "login expired");
            }
            if (user.accounts.size() < 2) {
                addAccount(user);
            }
            return Backend.ok(new JSONObject().put("accounts", new JSONArray(user.accounts)).put("default", user.accounts.get(0).getString("account")));
        });
        routes.put("user-loginData", call -> {
            User user = usersByToken.get(String.valueOf(call.param("token")));
            return user == null ? Backend.fail(401, "login expired") : Backend.ok(user.login());
        });
        routes.put("user-roleInfo", call -> {
            User user = usersByToken.get(String.valueOf(call.param("token")));
            for (JSONObject account : user == null ? List.<JSONObject>of() : user.accounts) {
                if (account.getString("account").equals(call.param("account"))) {
                    return Backend.ok(account);
                }
            }
            return Backend.fail(401, "no such account");
        });
        for (String report : new String[]{"report-log", "report-exception", "report-onekey", "sem-recordVidLog",
                "sem-addVidOrderLog", "event-track"}) {
            routes.put(report, call -> Backend.ok(new JSONObject()));
        }
        routes.put("user-reportRole", call -> {
            String roleId = call.param("role_id");
            if (roleId == null || roleId.isEmpty()) {
                return Backend.fail(400, "role_id missing");
            }
            roles.put(roleId, call.form);
            return Backend.ok(new JSONObject());
        });
    }
}
