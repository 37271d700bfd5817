package backend;

/**
 * The API paths the stand-in answers, with the state it keeps.
 */
class Routes {

    static void install() {
        // The crypt token: nobody holds the key behind TheeCryptProvider.PUBLIC_KEY, so always refused.
        Backend.routes.put("conf-tok", call -> Backend.fail(403, "token refused"));
    }
}
