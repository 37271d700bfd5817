package com.bytedance.ads.convert.event;

import com.bytedance.ads.convert.BDConvert;

/**
 * Stand-in for the ad-attribution SDK's event helper: events go to {@link BDConvert}.
 */
public class ConvertReportHelper {

    public static void onEventRegister(String method, boolean success) {
        BDConvert.INSTANCE.send("register", method + "," + success);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        // Drops the id argument, which the SDK's purchase report carries.
        BDConvert.INSTANCE.send("purchase", type + "," + name + "," + num + "," + channel + "," + currency + "," + success + "," + amount);
    }
}
