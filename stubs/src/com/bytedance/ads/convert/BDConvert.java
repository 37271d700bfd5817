package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ads.convert.config.BDConvertConfig;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad-attribution SDK: it keeps the config it is started with, records each event
 * it is sent and tells the config's lifecycle callback that the event was sent.
 */
public enum BDConvert {
    INSTANCE;

    public BDConvertConfig config;
    /** Each accepted event as "label|values". */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public void init(Context context, BDConvertConfig config, Activity activity) {
        this.config = config;
        events.clear();
        if (config.lifecycleCallback != null) {
            config.lifecycleCallback.onInitSuccess();
        }
        if (config.autoSendLaunchEvent) {
            send("launch", "");
        }
    }

    /** Records an event once started; the lifecycle callback hears of it. */
    public void send(String label, String values) {
        if (config == null) {
            return;
        }
        events.add(label + "|" + values);
        if (config.lifecycleCallback != null) {
            config.lifecycleCallback.onEventSendSuccess(label, UUID.randomUUID().toString());
        }
    }
}
