package com.mivaria.operate.report.dist;

import com.mivaria.operate.recharge.order.OrderModel;

/**
 * The KS attribution events, sent through the tracker.
 */
public class KSReporter {

    public static final String CHANNEL = "快手";

    public static void initSdk() {
        TrackerReports.active(CHANNEL);
    }

    public static void reportLogin(boolean firstStart) {
        TrackerReports.login(CHANNEL, firstStart);
    }

    /**
     * The amount in yuan.
     */
    public static void reportPurchase(OrderModel order, int ret, double money) {
        TrackerReports.recharge(CHANNEL, order, ret, order.getPayType(), money);
    }
}
