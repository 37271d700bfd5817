package com.mivaria.operate.im.port.api;

/**
 * Who talks to the IM server: the app's key and secret, the channel and the user.
 */
public class IMMedia {

    String appKey = "";
    String appSecret = "";
    String channel = "";
    String uid = "";
    String token = "";

    public IMMedia appKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public IMMedia appSecret(String appSecret) {
        this.appSecret = appSecret;
        return this;
    }

    public IMMedia channel(String channel) {
        this.channel = channel;
        return this;
    }

    public IMMedia user(String uid, String token) {
        this.uid = uid;
        this.token = token;
        return this;
    }

    @Override
    public String toString() {
        return "IMMedia{appKey=" + appKey + ", channel=" + channel + ", uid=" + uid + '}';
    }
}
