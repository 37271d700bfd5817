/*
 * Builder-style IM options: a debug flag that is off by default and a server env that is ONLINE by
 * default. Each setter returns this for chaining.
 */
package com.mivaria.operate.im.port.api;

public class IMOptions {

    boolean debug;
    Env env = Env.ONLINE;

    public IMOptions debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public IMOptions env(Env env) {
        this.env = env;
        return this;
    }

    @Override
    public String toString() {
        return "IMOptions{debug=" + debug + ", env=" + env + '}';
    }
}
