package com.mivaria.operate.im.port.model.provider;

import android.content.Context;

/**
 * The IM port's process-wide context and clock, and its options.
 */
public class ImProvider {

    private static Context context;

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Now, in milliseconds.
     */
    public static long a() {
        return System.currentTimeMillis();
    }

    /**
     * What the daemon connects with: debuggable, app id and secret, user, client id, env name.
     */
    public static class Options {

        private boolean debuggable;
        private String appSecret = "";
        private String appId = "";
        private String uid = "";
        private String token = "";
        private String clientId = "";
        private String env = "ONLINE";

        public Options(Context context) {
        }

        public void a(boolean debuggable) {
            this.debuggable = debuggable;
        }

        public void a(String appId) {
            this.appId = appId;
        }

        public void a(String uid, String token) {
            this.uid = uid;
            this.token = token;
        }

        public void b(String appSecret) {
            this.appSecret = appSecret;
        }

        public void c(String clientId) {
            this.clientId = clientId;
        }

        public void d(String env) {
            this.env = env;
        }

        public String b() {
            return appId;
        }

        public String c() {
            return appSecret;
        }

        public String d() {
            return clientId;
        }

        public String f() {
            return env;
        }

        public String g() {
            return token;
        }

        public String h() {
            return uid;
        }

        public boolean i() {
            return debuggable;
        }

        @Override
        public String toString() {
            return "Options{appId=" + appId + ", uid=" + uid + ", clientId=" + clientId + ", env=" + env + ", debuggable=" + debuggable + '}';
        }
    }
}
