package com.mivaria.operate.report.dist;

import com.mivaria.operate.recharge.order.OrderModel;

/**
 * The GDT attribution events, sent through the tracker.
 */
public class GDTReporter {

    public static final String CHANNEL = "广点通";

    public static void initSdk() {
        TrackerReports.active(CHANNEL);
    }

    public static void reportLogin(boolean firstStart) {
        TrackerReports.login(CHANNEL, firstStart);
    }

    /**
     * The amount in fen.
     */
    public static void reportPurchase(OrderModel order, int ret, String channel, int moneyFen) {
        TrackerReports.recharge(CHANNEL, order, ret, channel, moneyFen);
    }
}
