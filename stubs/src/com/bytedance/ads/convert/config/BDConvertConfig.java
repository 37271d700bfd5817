package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;

/**
 * Stand-in for the ad-attribution SDK's config: it keeps what it is given.
 */
public class BDConvertConfig {

    public interface OaidCallback {
        String getOaid();
    }

    public interface AndroidIdCallback {
        String getAndroidId();
    }

    public boolean autoSendLaunchEvent;
    public boolean enableLog;
    public boolean playSessionEnable;
    public boolean enableOAID;
    public OaidCallback customOaidCallback;
    public AndroidIdCallback customAndroidIDCallback;
    public BDConvertLifecycleCallback lifecycleCallback;

    public void setAutoSendLaunchEvent(boolean value) {
        autoSendLaunchEvent = value;
    }

    public void setEnableLog(boolean value) {
        enableLog = value;
    }

    public void setPlaySessionEnable(boolean value) {
        playSessionEnable = value;
    }

    public void setEnableOAID(boolean value) {
        enableOAID = value;
    }

    public void setCustomOaidCallback(OaidCallback callback) {
        customOaidCallback = callback;
    }

    public void setCustomAndroidIDCallback(AndroidIdCallback callback) {
        customAndroidIDCallback = callback;
    }

    public void setLifecycleCallback(BDConvertLifecycleCallback callback) {
        lifecycleCallback = callback;
    }
}
