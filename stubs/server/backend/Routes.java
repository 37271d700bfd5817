package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API paths the stand-in answers, with the state it keeps.
 */
public class Routes {

    /** The server config conf-init answers; tests may change it. */
    public static final JSONObject config = new JSONObject();
    /** The uris conf-uris lists as travelling encrypted. */
    public static final JSONArray cryptUris = new JSONArray();
    /** Reported roles by role id. */
    public static final Map<String, Map<String, String>> roles = new ConcurrentHashMap<>();

    static void install() {
        try {
            config.put("domain_restore_secs", 3600);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Map<String, Backend.Route> routes = Backend.routes;
        // The crypt token: nobody holds the key behind TheeCryptProvider.PUBLIC_KEY, so always refused.
        routes.put("conf-tok", call -> Backend.fail(403, "token refused"));
        routes.put("conf-uris", call -> Backend.ok(new JSONObject().put("encrypt", cryptUris).put("decrypt", cryptUris)));
        routes.put("conf-init", call -> call.param("game_id") == null || call.param("game_id").isEmpty()
                ? Backend.fail(400, "game_id missing") : Backend.ok(config));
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
