package com.mivaria.operate.cloud;

import org.json.JSONObject;

/**
 * The cloud game part of the server config. Pay access mode 1: through the cloud client's
 * channels, 2: the raw channels.
 */
public class CloudConfig {

    private final int accessMode;

    public CloudConfig(JSONObject json) {
        accessMode = json.optInt("access_mode");
    }

    public int getAccessMode() {
        return accessMode;
    }

    @Override
    public String toString() {
        return "CloudConfig{accessMode=" + accessMode + '}';
    }
}
