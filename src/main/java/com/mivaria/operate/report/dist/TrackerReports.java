/*
 * Sends a channel's activation, register/login and recharge events to the tracker, tagging each
 * with the channel name in additional_information.
 */
package com.mivaria.operate.report.dist;

import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.track.Tracker;

/**
 * The attribution events a channel sends through the tracker, as BDReporter's tracker lines do.
 */
class TrackerReports {

    static void active(String channel) {
        Tracker.make("mailiang_active").put("additional_information", channel).commit();
    }

    static void login(String channel, boolean firstStart) {
        // A first start also counts as a registration, so the register event goes out before the
        // usual login event.
        if (firstStart) {
            Tracker.make("mailiang_register").put("additional_information", channel).commit();
        }
        Tracker.make("mailiang_login").put("additional_information", channel).commit();
    }

    static void recharge(String channel, OrderModel order, int ret, String payMethod, Object money) {
        // money passes through unconverted, so fen or yuan stays as the caller gave it; result is
        // true only for ret 0.
        Tracker.make("mailiang_recharge").put("total_money", money).put("result", ret == 0)
                .put("pay_method", payMethod).put("additional_information", channel)
                .put("additional_information_2", order.getOrderId()).commit();
    }
}
