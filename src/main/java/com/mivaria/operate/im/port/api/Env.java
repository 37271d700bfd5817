/*
 * Lists the two IM servers, each with an int code, and resolves a code back to a server.
 */
package com.mivaria.operate.im.port.api;

/**
 * Which IM server: the system property thee.im.host (host:port) points either one elsewhere.
 */
public enum Env {
    ONLINE(0, "im.sdk.example:9300"),
    TEST(1, "im-test.sdk.example:9300");

    private final int value;
    private final String address;

    Env(int value, String address) {
        this.value = value;
        this.address = address;
    }

    public int value() {
        return value;
    }

    public String address() {
        // The property is read on each call, so setting it later still takes effect. Its value
        // must be host:port, because RemoteInitializer splits it on the colon.
        return System.getProperty("thee.im.host", address);
    }

    public static Env valueOf(int value) {
        for (Env env : values()) {
            if (env.value == value) {
                return env;
            }
        }
        // Unknown codes fall back to ONLINE; for example, 5 gives ONLINE.
        return ONLINE;
    }
}
