package com.mivaria.operate.report;

import com.mivaria.operate.support.track.Tracker;

/**
 * A user-center event, sent through the tracker with where the user came from.
 */
public class EventReport {

    public static void report(String event) {
        Tracker.make(event)
                .put("login_entrance", EventId.EventAttribute.loginEntrance)
                .put("account_entrance", EventId.EventAttribute.accountEntrance)
                .put("account_change_entrance", EventId.EventAttribute.accountChangeEntrance)
                .put("report_source", EventId.EventAttribute.reportSource)
                .commit();
    }
}
