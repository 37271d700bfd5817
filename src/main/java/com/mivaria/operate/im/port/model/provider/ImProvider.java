/*
 * Holds the IM port's application context in a static field, which init sets and the preferences
 * and service helpers read. It also gives the wall-clock time. The nested Options is the mutable
 * set of connection settings: MobileIM fills it, ServiceHelper saves and loads it, and
 * RemoteInitializer reads it to log in.
 */
package com.mivaria.operate.im.port.model.provider;

import android.content.Context;

/**
 * The IM port's process-wide context and clock, and its options.
 */
public class ImProvider {

    /**
     * Null until init is called, so getContext returns null before then.
     */
    private static Context context;

    public static void init(Context applicationContext) {
        // MobileIM passes the application context, so keeping it in a static field does not hold
        // on to an activity.
        context = applicationContext;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Now, in milliseconds.
     */
    public static long now() {
        // Wall-clock time, which jumps when the device clock is changed.
        return System.currentTimeMillis();
    }

    /**
     * What the daemon connects with: debuggable, app id and secret, user, client id, env name.
     */
    public static class Options {

        private boolean debuggable;
        private String appSecret = "";
        private String appId = "";
        /**
         * All strings default to empty. An empty uid makes the daemon's loop report OFFLINE and
         * stop.
         */
        private String uid = "";
        private String token = "";
        private String clientId = "";
        /**
         * Holds an Env constant's name. RemoteInitializer turns it back with the enum's
         * valueOf(String), which throws for a name that matches no constant.
         */
        private String env = "ONLINE";

        /**
         * The context argument is not used.
         */
        public Options(Context context) {
        }

        public void setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setUser(String uid, String token) {
            this.uid = uid;
            this.token = token;
        }

        public void setAppSecret(String appSecret) {
            this.appSecret = appSecret;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setEnv(String env) {
            this.env = env;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getClientId() {
            return clientId;
        }

        public String getEnv() {
            return env;
        }

        public String getToken() {
            return token;
        }

        public String getUid() {
            return uid;
        }

        public boolean isDebuggable() {
            return debuggable;
        }

        @Override
        public String toString() {
            return "Options{appId=" + appId + ", uid=" + uid + ", clientId=" + clientId + ", env=" + env + ", debuggable=" + debuggable + '}';
        }
    }
}
